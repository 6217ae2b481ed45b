/*
 * Shows one clock-in or clock-out row of a shift: a title, the punch time with its result, a
 * location view, and either a fill-in-remark action or a remark-done label. The init block
 * inflates the layout and looks up the child views, and setModel fills them from a
 * SchedulingAttendanceShiftsItemModel. Taps on the location view and the remark text go to
 * handlers stored by bindShowLocation and bindFillInRemark. The listeners read those fields when
 * tapped, so a handler can be bound at any time after construction.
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
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel

/**
 * 排班-班次详细view-上班、下班记录
 */
class SchedulingAttendanceRecordShiftsItemView : RelativeLayout {
    // 标题
    private var titleTextView: TextView? = null
    // 显示上班、下班时间打卡位置
    private var showLocationView: View? = null
    // 上班、下班时间、打卡结果
    private var atdTimeTextView: TextView? = null
    // 填写备注
    private var fillInRemarkTextView: TextView? = null
    // 备注状态
    private var remarkStateTextView: TextView? = null
    // 填写备注回调
    private var fillInRemarkHandle: (() -> Unit)? = null
    // 显示位置回调
    private var showLocationHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scheduling_attendance_record_shifts_item_view, this)

        titleTextView = findViewById(R.id.title_text_view) as? TextView

        showLocationView = findViewById(R.id.show_location_view)
        // The listener reads showLocationHandle at tap time, so a tap before bindShowLocation is
        // called does nothing.
        showLocationView?.setOnClickListener({
            showLocationHandle?.invoke()
        })

        atdTimeTextView = findViewById(R.id.atd_time_text_view) as? TextView

        fillInRemarkTextView = findViewById(R.id.fill_in_remark_text_view) as? TextView
        fillInRemarkTextView?.setOnClickListener({ fillInRemarkHandle?.invoke() })

        remarkStateTextView = findViewById(R.id.remark_state_text_view) as? TextView

        // Both remark labels are set only here; setModel changes their visibility but never their
        // text.
        fillInRemarkTextView?.text = LanguagesHelper.uiSchedulingAttendanceFillInExplain
        remarkStateTextView?.text = LanguagesHelper.uiSchedulingAttendanceCompletedExplain
    }

    fun bindFillInRemark(handle: () -> Unit) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit) {
        showLocationHandle = handle
    }

    // 设置值
    fun setModel(model: SchedulingAttendanceShiftsItemModel) {
        titleTextView?.text = model.title

        // Without a punch, the text falls back to the no-clock-in label, but a non-empty
        // atdStateText is still appended below.
        val attText = if (model.isDidAtd) {
            model.atdTimeText
        } else LanguagesHelper.uiSchedulingAttendanceNoClockIn
        // An empty result text leaves the line gray. Any other result turns it red and appends the
        // result after a hyphen, so time 09:05 with result Late shows "09:05-Late".
        if (model.atdStateText.isEmpty()) {
            atdTimeTextView?.setTextColor(Color.GRAY)
            atdTimeTextView?.text = attText
        } else {
            atdTimeTextView?.setTextColor(Color.RED)
            atdTimeTextView?.text = "$attText-${model.atdStateText}"
        }

        // The location view only appears for a row that has a punch.
        showLocationView?.visibility = if (model.isDidAtd) View.VISIBLE
        else View.GONE

        // Exactly one of the two remark views is visible: the fill-in action before a remark
        // exists, and the done label after.
        fillInRemarkTextView?.visibility = if (model.isDidRemark) View.GONE
        else View.VISIBLE
        remarkStateTextView?.visibility = if (model.isDidRemark) View.VISIBLE
        else View.GONE
    }
}
