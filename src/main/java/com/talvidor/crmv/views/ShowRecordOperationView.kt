/*
 * An overlay that lists operations as tappable text rows with a cancel button. Assigning modelList
 * rebuilds all rows from the list. Tapping a row hides the overlay and then passes that row's
 * model to operationHandler. Tapping cancel or the overlay's own background only hides it and
 * calls no handler.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

class ShowRecordOperationView: RelativeLayout {

    private var contentLayout: LinearLayout? = null
    private var cancelTextView: TextView? = null

    /**
     * The setter rebuilds every time, even when the same list is assigned again; an empty list
     * leaves the content area empty.
     */
    var modelList = emptyList<OperationModel>()
        set(value) {
            field = value

            createOperationItems(value)
        }

    internal var operationHandler: ((OperationModel) -> Unit)? = null

    constructor(context: Context) : super(context) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { initLayout(context) }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_operation_view, this)

        contentLayout = findViewById(R.id.content_layout)
        cancelTextView = findViewById(R.id.cancel_text_view)

        cancelTextView?.text = LanguagesHelper.operationCancel
        cancelTextView?.setOnClickListener { visibility = View.GONE }
        // A tap outside the rows reaches this root listener, but a row's own listener takes a tap
        // on that row, so a row tap runs only the row's action.
        setOnClickListener { visibility = View.GONE }
    }

    fun bindOperation(handler: (OperationModel) -> Unit) {
        operationHandler = handler
    }

    /**
     * Rows are separated by 0.5dp lines placed before every row except the first. For three models
     * the children are text, line, text, line, text, which is five views in all.
     */
    private fun createOperationItems(modelList: List<OperationModel>) {
        // 首先清空原layout内容
        contentLayout?.removeAllViews()

        // 逐个添加事件
        for (index in modelList.indices) {
            // 先添加分割线，除第一个外，需要首先添加分割线
            if (index != 0) {

                val splitLineView = View(context)
                splitLineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val lineParams = LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, getPxi(0.5f))

                contentLayout?.addView(splitLineView, lineParams)
            }


            val model = modelList[index]

            val textView = TextView(context)
            textView.gravity = Gravity.CENTER
            textView.textSize = 15f
            textView.setTextColor(resources.getColor(R.color.show_record_relevant_title_selected_color))
            textView.text = model.text

            val params = LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, getPxi(50f))

            contentLayout?.addView(textView, params)

            // The view is hidden before the handler runs, so a handler that sets it back to
            // VISIBLE is not overridden.
            textView.setOnClickListener { visibility = View.GONE
                operationHandler?.invoke(model)
            }
        }
    }

    /**
     * Converts a dp value to whole pixels through DeviceHelper for the row and divider heights.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
