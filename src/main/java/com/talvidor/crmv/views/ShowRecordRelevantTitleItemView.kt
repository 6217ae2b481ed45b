/*
 * A title item for a tab-like strip, showing a text label and an indicator below or beside it.
 * Setting isSelect to true switches the title to the selected color and shows the indicator;
 * setting it to false uses the normal color and removes the indicator. Callers set the label with
 * setTitle and drive the selection state from outside.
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

class ShowRecordRelevantTitleItemView : RelativeLayout {

    private var titleTextView: TextView? = null
    private var indicatorView: View? = null

    /**
     * The initial false is not passed through this setter, so the color and indicator come from
     * the layout XML until isSelect is first assigned.
     */
    var isSelect = false
        set(value) {
            field = value

            titleTextView?.setTextColor(resources.getColor(if (value) R.color.show_record_relevant_title_selected_color else R.color.show_record_relevant_title_normal_color))
            // GONE, so an unselected item gives up the indicator's space rather than leaving a
            // gap.
            indicatorView?.visibility = if (value) View.VISIBLE else View.GONE
        }

    constructor(context: Context) : super(context) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { initLayout(context) }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_relevant_title_item_view, this)

        titleTextView = findViewById(R.id.title_text_view)
        indicatorView = findViewById(R.id.indicator_view)
    }

    fun setTitle(title: String) {
        titleTextView?.text = title
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
