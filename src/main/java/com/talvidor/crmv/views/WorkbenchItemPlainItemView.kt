/*
 * Shows a number and a title from an ItemModel, and hands that model to a bound handler when the
 * click area is tapped. setModel stores the model that the tap reads later. A tap before setModel,
 * or before bindSelect, does nothing.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel

class WorkbenchItemPlainItemView : RelativeLayout{
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_plain_item_view, this)
        numberTextView = findViewById<View>(R.id.number_text_view) as? TextView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        val onClickView = findViewById<View>(R.id.on_click_view)
        onClickView?.setOnClickListener {
            // Guards against taps that arrive before any model is set.
            if (model != null){
                selectHandel?.invoke(model!!)
            }
        }
    }

    private var numberTextView: TextView? = null
    private var titleTextView: TextView? = null

    private var model: WorkbenchItemPlainModel.ItemModel? = null

    /**
     * The number string is shown as it stands, with no formatting here.
     */
    @SuppressLint("SetTextI18n")
    fun setModel(model: WorkbenchItemPlainModel.ItemModel){
        this.model = model
        numberTextView?.text = model.number
        titleTextView?.text = model.title
    }

    private var selectHandel: ((model: WorkbenchItemPlainModel.ItemModel) -> Unit)? = null
    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    fun bindSelect(handle: (model: WorkbenchItemPlainModel.ItemModel) -> Unit){
        selectHandel = handle
    }
}
