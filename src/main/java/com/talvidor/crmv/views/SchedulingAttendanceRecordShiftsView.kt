/*
 * Shows one shift as its name above two SchedulingAttendanceRecordShiftsItemView rows, one for
 * going to work and one for going off work. setModel builds a separate item model for each row
 * from the same shift model, passing true for the work row and false for the off-work row. Each
 * row's taps are forwarded to this view's Boolean handlers with that same flag. A caller bound
 * through bindFillInRemark or bindShowLocation can therefore tell which row was tapped.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel

/**
 * 排班-班次详细view-已签到view
 */
class SchedulingAttendanceRecordShiftsView : RelativeLayout {
    // 班次名称
    private var titleTextView: TextView? = null
    // 上班
    private var goToWorkView: SchedulingAttendanceRecordShiftsItemView? = null
    // 下班
    private var goOffWorkView: SchedulingAttendanceRecordShiftsItemView? = null
    // 填写备注回调
    private var fillInRemarkHandle: ((Boolean) -> Unit)? = null
    // 显示位置回调
    private var showLocationHandle: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scheduling_attendance_record_shifts_view, this)

        titleTextView = findViewById(R.id.title_text_view) as? TextView

        goToWorkView = findViewById(R.id.go_to_work_view) as? SchedulingAttendanceRecordShiftsItemView
        // The rows are wired once here, but each wrapper reads fillInRemarkHandle or
        // showLocationHandle at tap time, so binding them later still takes effect.
        goToWorkView?.bindFillInRemark({
            fillInRemarkHandle?.invoke(true)
        })
        goToWorkView?.bindShowLocation({
            showLocationHandle?.invoke(true)
        })

        goOffWorkView = findViewById(R.id.go_off_work_view) as? SchedulingAttendanceRecordShiftsItemView
        goOffWorkView?.bindFillInRemark({
            fillInRemarkHandle?.invoke(false)
        })
        goOffWorkView?.bindShowLocation({
            showLocationHandle?.invoke(false)
        })
    }

    fun bindFillInRemark(handle: (Boolean) -> Unit) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: (Boolean) -> Unit) {
        showLocationHandle = handle
    }

    fun setModel(model: SchedulingAttendanceShiftsModel) {
        titleTextView?.text = model.shiftsName

        // The Boolean must match the flag the row's callbacks send in init: true for the
        // going-to-work row, false for the off-work row.
        val workModel = SchedulingAttendanceShiftsItemModel(model, true)
        goToWorkView?.setModel(workModel)
        val goOffWorkModel = SchedulingAttendanceShiftsItemModel(model, false)
        goOffWorkView?.setModel(goOffWorkModel)
    }
}
