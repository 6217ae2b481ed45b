/*
 * A header bar for the scheduling attendance screen. It shows a title, the weekday and date, a
 * location line, and buttons for back, the clock-in record, location and a quick link. initLayout
 * inflates the layout, sets the fixed text and wires each tap to one of four handler fields. Each
 * handler is null until its bind method is called, so a tap before binding does nothing. setTitle
 * and setLocation update the two text views kept after inflation.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateWeekText
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.helper.LanguagesHelper

import java.util.Date

/**
 * Every view is looked up with a safe cast, so any view that is missing from the inflated layout
 * is skipped instead of causing a crash.
 */
class SchedulingAttendanceHeaderView : RelativeLayout {
    private var backHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null
    private var locationHandle: (() -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null

    /**
     * Only the title and location views are kept as fields, because these are the only texts
     * changed after setup.
     */
    private var titleTextView: TextView? = null
    private var locationTextView: TextView? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scheduling_attendance_header_view, this)

        //  点击返回
        this.findViewById<View?>(R.id.back_image_view)?.setOnClickListener {
            this.backHandle?.invoke()
        }
        this.titleTextView = this.findViewById<View?>(R.id.title_text_view) as? TextView

        //  右侧签到记录
        (this.findViewById<View?>(R.id.right_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.uiSchedulingAttendanceClockInRecord

            it.setOnClickListener {
                this.rightHandle?.invoke()
            }
        }

        //  当前日期
        val currDate = Date()
        (this.findViewById<View?>(R.id.week_text_view) as? TextView)?.setText(currDate.dateWeekText())
        (this.findViewById<View?>(R.id.date_text_view) as? TextView)?.setText(
            LanguagesHelper.uiAttendanceCurrentDate(
                currDate.dateYear().toString(),
                currDate.dateMonth().toString(),
                currDate.dateDay().toString()
            )
        )

        //  位置
        this.findViewById<View?>(R.id.location_image_view)?.setOnClickListener {
            this.locationHandle?.invoke()
        }
        // The location text starts with whatever the layout gives it and changes only when
        // setLocation is called.
        this.locationTextView = this.findViewById<View?>(R.id.location_text_view) as? TextView

        //  快捷进入
        this.findViewById<View?>(R.id.quick_layout)?.setOnClickListener {
            this.quickHandle?.invoke()
        }

        (this.findViewById<View?>(R.id.quick_text_view) as? TextView)?.text =
            LanguagesHelper.uiSchedulingAttendanceMyScheduling
    }

    /**
     * Calls before initLayout has run, or when the layout has no title view, leave the text
     * unchanged.
     */
    fun setTitle(title: String) {
        this.titleTextView?.text = title
    }

    fun setLocation(location: String) {
        this.locationTextView?.text = location
    }

    /**
     * Calling a bind method again replaces the handler already stored, since each field holds only
     * one.
     */
    fun bindBack(handle: () -> Unit) {
        this.backHandle = handle
    }

    fun bindRight(handle: () -> Unit) {
        this.rightHandle = handle
    }

    fun bindLocation(handle: () -> Unit) {
        this.locationHandle = handle
    }

    fun bindQuick(handle: () -> Unit) {
        this.quickHandle = handle
    }
}
