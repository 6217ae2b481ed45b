/*
 * Runs a two-tab bar, with clock-in at index 0 and statistics at index 1. A tap swaps the icon and
 * text colour of both tabs between the selected and normal look, then passes the new index to a
 * bound handler. Selection lives in currentSelectedIndex, which starts at 0. A tap on the tab that
 * is already selected returns early, so the handler fires only on a real change. The tab labels
 * are set once from LanguagesHelper during inflation.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class WorkAttendanceTabBarView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_tab_bar_view, this)
        val clockInBtn = findViewById<View>(R.id.clock_in_layout)
        // This listener refers to clockInImageView and the statistics views, which are looked up
        // further down; it only runs on a tap, after initLayout has finished.
        clockInBtn?.setOnClickListener {
            // Repeated taps on the current tab neither restyle nor notify.
            if (currentSelectedIndex == 0){
                return@setOnClickListener
            }
            currentSelectedIndex = 0
            clockInImageView?.setImageResource(R.mipmap.attendance_tabbar_clock_in_selected)
            clockInTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_selected_text_color))

            statisticsImageView?.setImageResource(R.mipmap.attendance_tabbar_statistics_normal)
            statisticsTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_normal_text_color))

            // The visual switch happens even if no handler is bound; the handler is just skipped.
            tabBatSwitchHandle?.invoke(0)
        }
        clockInImageView = findViewById<View>(R.id.clock_in_image_view) as? ImageView
        clockInTextView = findViewById<View>(R.id.clock_in_text_view) as? TextView

        val statisticsBtn = findViewById<View>(R.id.statistics_layout)
        statisticsBtn?.setOnClickListener {
            if (currentSelectedIndex == 1){
                return@setOnClickListener
            }
            // Mirrors the clock-in branch with the selected and normal resources swapped.
            currentSelectedIndex = 1
            clockInImageView?.setImageResource(R.mipmap.attendance_tabbar_clock_in_normal)
            clockInTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_normal_text_color))

            statisticsImageView?.setImageResource(R.mipmap.attendance_tabbar_statistics_selected)
            statisticsTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_selected_text_color))

            tabBatSwitchHandle?.invoke(1)
        }
        statisticsImageView = findViewById<View>(R.id.statistics_image_view) as? ImageView
        statisticsTextView = findViewById<View>(R.id.statistics_text_view) as? TextView
        clockInTextView?.text = LanguagesHelper.uiAttendanceClockIn
        statisticsTextView?.text =  LanguagesHelper.uiAttendanceStatistics
    }

    /**
     * Starts at 0, but no image or colour is set in code at startup, so the first look of both
     * tabs comes from the layout itself.
     */
    private var currentSelectedIndex = 0
    private var clockInImageView: ImageView? = null
    private var clockInTextView: TextView? = null

    private var statisticsImageView: ImageView? = null
    private var statisticsTextView: TextView? = null

    private var tabBatSwitchHandle: ((index: Int) -> Unit)? = null
    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    fun bindTabBarSwitch(handle: (index: Int) -> Unit){
        tabBatSwitchHandle = handle
    }
}
