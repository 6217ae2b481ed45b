/*
 * Two-segment switch between a board label and a chart label that reports the chosen segment index
 * to a callback. initLayout inflates the layout, sets both labels from LanguagesHelper and
 * attaches a listener to each label. selectedIndex starts at 0, the board segment. A tap on the
 * segment not yet selected stores its index, swaps the styling of the two labels and calls the
 * handler stored by bindChange. A tap on the current segment returns without calling the handler.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * 工作台标题视图
 */
class WorkbenchTitleView : RelativeLayout {

    private var workbenchTextView: TextView? = null
    private var chartTextView: TextView? = null

    /**
     * 0 means the board segment and 1 the chart segment; only taps change it, and the labels'
     * starting look comes from the layout, since initLayout applies no colors.
     */
    private var selectedIndex: Int = 0

    private var changeHandle: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_title_view, this)

        workbenchTextView = findViewById<View>(R.id.workbench_text_view) as? TextView
        chartTextView = findViewById<View>(R.id.chart_text_view) as? TextView

        workbenchTextView?.text = LanguagesHelper.uiWorkbenchNavigationBarBoard
        chartTextView?.text = LanguagesHelper.uiWorkbenchNavigationBarChart

        workbenchTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Returning early makes repeated taps on the current segment a no-op, so the
                // handler fires only on a real change; the first board tap after creation does
                // nothing because the index is already 0.
                if (this@WorkbenchTitleView.selectedIndex == 0) return

                this@WorkbenchTitleView.selectedIndex = 0

                // The selected label gets the switch color as background with white text, and the
                // other gets a transparent background with that color as text, so the two always
                // appear inverted.
                workbenchTextView?.setBackgroundColor(this@WorkbenchTitleView.resources.getColor(R.color.workbench_title_switch_selected_color))
                workbenchTextView?.setTextColor(Color.WHITE)

                chartTextView?.setBackgroundColor(Color.TRANSPARENT)
                chartTextView?.setTextColor(this@WorkbenchTitleView.resources.getColor(R.color.workbench_title_switch_selected_color))

                val changeHandle = this@WorkbenchTitleView.changeHandle
                if (changeHandle != null) changeHandle(this@WorkbenchTitleView.selectedIndex)
            }
        })

        chartTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Mirrors the board branch: from index 0 a chart tap sets 1, restyles both labels
                // and passes 1 to the handler.
                if (this@WorkbenchTitleView.selectedIndex == 1) return

                this@WorkbenchTitleView.selectedIndex = 1

                chartTextView?.setBackgroundColor(this@WorkbenchTitleView.resources.getColor(R.color.workbench_title_switch_selected_color))
                chartTextView?.setTextColor(Color.WHITE)

                workbenchTextView?.setBackgroundColor(Color.TRANSPARENT)
                workbenchTextView?.setTextColor(this@WorkbenchTitleView.resources.getColor(R.color.workbench_title_switch_selected_color))

                val changeHandle = this@WorkbenchTitleView.changeHandle
                if (changeHandle != null) changeHandle(this@WorkbenchTitleView.selectedIndex)
            }
        })
    }

    fun getSelectedIndex(): Int {
        return this.selectedIndex
    }

    /**
     * Keeps a single handler, and a later call replaces it; taps before any binding still update
     * the index and the styling.
     */
    fun bindChange(handle: ((Int) -> Unit)) {
        this.changeHandle = handle
    }
}
