/*
 * A pop-up form that builds one PopupInputInfoItemView per entry of a PopupInputInfoModel and
 * forwards its file and submit actions to handlers set by the caller. setModel fills the title and
 * rebuilds the rows, keeping itemViewArray in the same order as model.itemArray. A row's file-add
 * tap stores that row's item model in curEditItemModel and calls fileAddHandler. The caller then
 * passes the chosen file to setFile, which updates the stored item and refreshes its row. Cancel
 * and submit both hide the pop-up, and only submit hands the model back.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.PopupInputInfoItemModel
import com.talvidor.crmv.viewModels.PopupInputInfoModel

import org.json.JSONObject

class PopupInputInfoView : ConstraintLayout {
    private var titleTextView: TextView? = null
    private var contentLayout: LinearLayout? = null

    private var model: PopupInputInfoModel? = null

    /**
     * Submit does nothing unless both this handler and a model are set.
     */
    private var submitHandler: ((PopupInputInfoModel) -> (Unit))? = null

    private var fileViewHandler: ((PopupInputInfoItemModel, String) -> (Unit))? = null
    private var fileAddHandler: (() -> (Unit))? = null

    private val itemViewArray = mutableListOf<PopupInputInfoItemView>()

    /**
     * The item that is waiting for a file. It is set by a row's file-add tap and cleared once
     * setFile uses it, so only the most recent tap gets the file.
     */
    private var curEditItemModel: PopupInputInfoItemModel? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.initLayout(context)
    }


    /**
     * Every constructor calls this, so the child views are found once, right after the layout is
     * inflated into this view.
     */
    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.popup_input_info_view, this)

        this.titleTextView = this.findViewById(R.id.title_text_view)
        this.contentLayout = this.findViewById(R.id.content_layout)

        val cancelTextView = this.findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView.text = LanguagesHelper.operationCancel
        cancelTextView.setOnClickListener {
            // Cancel only hides the pop-up and keeps the model and its rows, so showing it again
            // shows the same data.
            this.visibility = View.GONE
        }

        val submitTextView = this.findViewById<TextView>(R.id.submit_text_view)
        submitTextView.text = LanguagesHelper.operationSubmit
        submitTextView.setOnClickListener {
            this.visibility = View.GONE
            this.model?.let {
                this.submitHandler?.invoke(it)
            }
        }
    }

    fun setModel(model: PopupInputInfoModel) {
        this.model = model
        this.titleTextView?.text = model.title
        this.createItems(model.itemArray)
    }

    /**
     * Does nothing unless a file-add tap came first and a model is set, so a late or extra call is
     * dropped.
     */
    fun setFile(file: JSONObject) {
        this.curEditItemModel?.let { curItemMod ->
            this.model?.let { mod ->
                curItemMod.setFile(file)

                // The index into model.itemArray is also used for itemViewArray, because
                // createItems adds exactly one view per item in the same order. Each row whose
                // item has the same name is given the edited model.
                mod.itemArray.forEachIndexed { index, item ->
                    if (curItemMod.name == item.name) {
                        this.itemViewArray[index].setModel(curItemMod)
                    }
                }

                // Clearing it means a second setFile call without a new tap changes nothing.
                this.curEditItemModel = null
            }
        }
    }

    fun bindFileView(handler: (PopupInputInfoItemModel, String) -> (Unit)) {
        this.fileViewHandler = handler
    }

    fun bindFileAdd(handler: () -> (Unit)) {
        this.fileAddHandler = handler
    }

    fun bindSubmit(handler: (PopupInputInfoModel) -> (Unit)) {
        this.submitHandler = handler
    }

    /**
     * Removes all child views and row references first, so calling setModel again replaces the
     * rows and does not add to them.
     */
    private fun createItems(itemArray: List<PopupInputInfoItemModel>) {
        this.contentLayout?.let { layout ->
            layout.removeAllViews()
        }

        this.itemViewArray.clear()

        itemArray.forEachIndexed { index, item ->
            val view = PopupInputInfoItemView(context)
            view.setModel(item)
            view.bindFileView { mod, url ->
                this.fileViewHandler?.invoke(mod, url)
            }
            view.bindFileAdd { mod ->
                this.curEditItemModel = mod
                this.fileAddHandler?.invoke()
            }
            this.itemViewArray.add(view)
            val layout = LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, this.getPxi(120f))
            this.contentLayout?.let { layout2 ->
                layout2.addView(view, layout)
            }

            // Separators go only between rows. For example, three items give row, line, row, line,
            // row, which is two lines and none after the last row.
            if (index != itemArray.size - 1) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val lineLayout =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getPxi(0.5f))
                lineLayout.leftMargin = this.getPxi(10f)

                this.contentLayout?.let { layout ->
                    layout.addView(lineView, lineLayout)
                }
            }
        }
    }

    /**
     * Turns a dp value into a whole pixel count by passing it to DeviceHelper.getPixel with this
     * view's context.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(this.context, dpValue)
    }
}
