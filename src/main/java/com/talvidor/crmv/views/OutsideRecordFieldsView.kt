/*
 * Shows a vertical list of label/value rows, one row per OutsideRecordFieldModel, inflated from a
 * layout and stacked by hand inside a RelativeLayout. setFields rebuilds every row and records
 * each row's text views in itemViewList, in the same order as itemModelList. updateField later
 * uses a model's index to rewrite one row's value in place, so it only works after setFields has
 * built the rows. A tap on a row passes that row's model to the handler set through
 * bindSelectField.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.OutsideRecordFieldModel

class OutsideRecordFieldsView : RelativeLayout {

    /**
     * One holder per row, in row order, so a list position here is the same row as that position
     * in itemModelList.
     */
    private val itemViewList = mutableListOf<ViewHolder>()

    private var selectFieldHandle: ((OutsideRecordFieldModel) -> Unit)? = null

    /**
     * 列表数据
     */
    var itemModelList: MutableList<OutsideRecordFieldModel> = mutableListOf()
        private set

    /***********************************************************************
     * 构造方法
     **********************************************************************/

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    /***********************************************************************
     * public 方法
     **********************************************************************/

    fun setFields(modelList: List<OutsideRecordFieldModel>) {
        // toMutableList makes a new list, so updateField replacing entries never changes the
        // caller's list.
        itemModelList = modelList.toMutableList()
        // Both the views and the holders are cleared before the rebuild, so a shorter new list
        // leaves no stale rows behind that updateField could still reach.
        removeAllViews()
        itemViewList.clear()
        modelList.forEachIndexed { index, model ->
            val view = LayoutInflater.from(context).inflate(R.layout.outside_record_field_item, null, false)
            val titleTextView = view?.findViewById<View>(R.id.title_text_view) as? TextView
            val valueTextView = view?.findViewById<View>(R.id.value_text_view) as? TextView
            titleTextView?.text = model.fieldModel.label
            valueTextView?.text = model.showString
            // Each row is 50 dp high, converted to pixels, and placed by its top margin, not by a
            // layout rule. For example, index 2 gets a top margin of 2 × 50 = 100 dp.
            val layout = LayoutParams(LayoutParams.MATCH_PARENT, getPxi(50f))
            layout.topMargin = index * getPxi(50f)
            addView(view, layout)

            // The click passes the model captured here when the rows are built, not a replacement
            // that updateField later stores.
            view.setOnClickListener {
                selectFieldHandle?.invoke(model)
            }

            // Holders are added in the same order as the rows, which keeps itemViewList[i] matched
            // to itemModelList[i].
            itemViewList.add(ViewHolder(titleTextView, valueTextView))
        }
    }


    fun updateField(model: OutsideRecordFieldModel) {
        // The row is found by model.index, so that index must be the model's position in the list
        // last given to setFields. An index outside either list is ignored and nothing changes.
        if (itemViewList.size > model.index && itemModelList.size > model.index) {
            val valueTextView = itemViewList[model.index].valueTextView
            valueTextView?.text = model.showString
            itemModelList[model.index] = model
        }
    }

    fun bindSelectField(handle: ((OutsideRecordFieldModel) -> Unit)) {
        // The handler is read when a row is tapped, so it can be bound before or after setFields.
        selectFieldHandle = handle
    }

    /***********************************************************************
     * private 方法
     **********************************************************************/

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

    /***********************************************************************
     * internal 数据
     **********************************************************************/

    private data class ViewHolder(val titleTextView: TextView?,
                                  val valueTextView: TextView?)
}
