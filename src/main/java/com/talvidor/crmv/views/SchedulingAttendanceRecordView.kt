/*
 * Shows one day's attendance record: a date line and, below it, one
 * SchedulingAttendanceRecordShiftsView per shift in the model. setModel clears the content layout
 * and rebuilds every shift view on each call. Each child's Boolean callbacks are wrapped so that
 * this view's handlers receive three things: the day model, the shift that was tapped, and the
 * work or off-work flag.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateWeekText
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel

/**
 * 排班-考勤模块-签到记录view
 */
class SchedulingAttendanceRecordView : RelativeLayout {
    // 时间文字
    private var titleTextView: TextView? = null

    // 布局
    private var contentLayout: LinearLayout? = null

    // 填写备注回调
    // first: 签到记录
    // two:   填写备注的班次
    // three: 上班还是下班
    private var fillInRemarkHandle: ((SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit)? = null

    // first: 签到记录
    // two:   打开地址的班次
    // three: 上班还是下班
    private var showLocationHandle: ((SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scheduling_attendance_record_view, this)

        titleTextView = findViewById(R.id.title_text_view) as? TextView
        contentLayout = findViewById(R.id.content_layout) as? LinearLayout
    }

    fun bindFillInRemark(handle: (SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: (SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit) {
        showLocationHandle = handle
    }

    fun setModel(model: SchedulingAttendanceAtdModel) {
        // The title joins the date's year-month-day text and its weekday text with a single space.
        titleTextView?.text = "${model.date.toStringOfYMDPattern()} ${model.date.dateWeekText()}"

        // Clearing first stops repeated setModel calls from stacking old shift views. An empty
        // shiftsList leaves the layout empty.
        contentLayout?.removeAllViews()

        for (shiftsModel in model.shiftsList) {
            val shiftsView = SchedulingAttendanceRecordShiftsView(context)
            shiftsView.setModel(shiftsModel)
            // The lambda captures this iteration's model and shiftsModel but reads
            // fillInRemarkHandle when tapped, so a handler bound after setModel still receives the
            // call.
            shiftsView.bindFillInRemark({
                flag ->
                fillInRemarkHandle?.invoke(model, shiftsModel, flag)
            })
            shiftsView.bindShowLocation({
                flag ->
                showLocationHandle?.invoke(model, shiftsModel, flag)
            })
            // Children are added in shiftsList order, so the on-screen order follows the model's
            // list.
            contentLayout?.addView(shiftsView)
        }
    }

    private fun getPxi(value: Float): Int {
        return DeviceHelper.getPixel(context, value)
    }
}
