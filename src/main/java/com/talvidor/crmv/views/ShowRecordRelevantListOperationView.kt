/*
 * An overlay that lists operations as rows inflated from an item layout, each with an icon and
 * text. Assigning modelList clears and rebuilds the rows. A row tap hides the overlay and then
 * gives its model to operationHandler. A tap on the background only hides the overlay, and unlike
 * the text-row overlay this one has no cancel button and no divider lines.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.OperationHelper

class ShowRecordRelevantListOperationView: RelativeLayout {

    private var contentLayout: LinearLayout? = null

    /**
     * Each assignment rebuilds the rows in list order; an empty list leaves no rows.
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
        LayoutInflater.from(context).inflate(R.layout.show_record_relevant_list_operation_view, this)

        contentLayout = findViewById(R.id.content_layout)

        setOnClickListener { visibility = View.GONE }
    }

    fun bindOperation(handler: (OperationModel) -> Unit) {
        operationHandler = handler
    }

    private fun createOperationItems(modelList: List<OperationModel>) {
        // 首先清空原layout内容
        contentLayout?.removeAllViews()

        // 逐个添加事件
        for (index in modelList.indices) {
            val model = modelList[index]

            // Passing this as the parent with attachToRoot false applies the item root's XML
            // layout size without adding the item here; it is added to contentLayout below.
            val childView = LayoutInflater.from(context).inflate(R.layout.operation_list_item, this, false)
            // The as? casts give null when an id is absent or has another type; the icon or text
            // is then skipped, but the row is still added and still clickable.
            val imageView = childView?.findViewById<View>(R.id.item_image_view) as? ImageView
            val textView = childView?.findViewById<View>(R.id.item_text_view) as? TextView

            // OperationHelper maps the operation's id to a drawable resource shown as the row
            // icon.
            imageView?.setImageResource(OperationHelper.getOperationIcon(model.operationId))
            textView?.text = model.text

            contentLayout?.addView(childView)

            // The view is hidden first, so a handler that shows it again keeps it visible.
            childView.setOnClickListener { visibility = View.GONE
                operationHandler?.invoke(model)
            }
        }
    }
}
