/*
 * Overlay panel with a date picker, a 24-hour time picker and cancel and confirm buttons. The
 * cancel button and the top space area both hide the panel and call the cancel handler. Confirm
 * hides the panel and then builds a Date from both pickers for the selected-date handler.
 * setSelectTime preloads the pickers from a LocalDateTime, and the hide methods choose which
 * pickers are shown.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import java.time.LocalDateTime
import java.util.Date
import java.util.GregorianCalendar

class CustomDatePickerView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context : Context, attr : AttributeSet) : super(context, attr) {
        initLayout(context)
    }

    private var datePicker:DatePicker? = null
    private var timePicker: TimePicker? = null

    private var cancelHandle:(()->Unit)? = null
    /**
     * Receives a Date in the default time zone with seconds set to zero, built in confirmEvent.
     */
    private var selectedDateHandle:((Date)->Unit)? = null

    private fun initLayout(context:Context) {
        LayoutInflater.from(context).inflate(R.layout.custom_date_picker_view, this)

        val cancelButton = findViewById<View>(R.id.cancel_text_view) as? TextView
        cancelButton?.setOnClickListener {
            // The panel hides itself before it calls the handler, so the handler can show it
            // again.
            this.visibility = View.GONE
            cancelHandle?.invoke()
        }

        val okButton = findViewById<View>(R.id.confirm_text_view) as? TextView
        okButton?.setOnClickListener {
            this.visibility = View.GONE
            confirmEvent()
        }

        cancelButton?.text = LanguagesHelper.operationCancel
        okButton?.text = LanguagesHelper.operationConfirm

        // Tapping the empty area above the pickers acts the same as cancel.
        val topSpaceView = findViewById<View>(R.id.top_space_view)
        topSpaceView?.setOnClickListener {
            this.visibility = View.GONE
            cancelHandle?.invoke()
        }

        datePicker = findViewById<View>(R.id.date_picker) as? DatePicker
        initDatePicker()

        timePicker = findViewById<View>(R.id.time_picker) as? TimePicker
        initTimePicker()
    }

    private fun initDatePicker() {
    }

    private fun initTimePicker() {
        this.timePicker?.setIs24HourView(true)
    }

    /**
     * Quietly returns without calling the handler when either picker is missing from the layout,
     * even though the panel is already hidden.
     */
    private fun confirmEvent() {
        val datePicker = this.datePicker ?: return
        val timePicker = this.timePicker ?: return

        // DatePicker.month and GregorianCalendar both count months from 0, so the month passes
        // through unchanged.
        val calendar = GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute)
        val date = calendar.time
        this.selectedDateHandle?.invoke(date)
    }

    /**
     * Hiding a picker changes only its visibility; confirmEvent still reads its current value.
     */
    fun hideDatePicker(isHidden:Boolean) {
        this.datePicker?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun hideTimePicker(isHidden:Boolean) {
        this.timePicker?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun bindCancel(handle:(()->Unit)) {
        this.cancelHandle = handle
    }

    fun bindSelectedDate(handle:((Date)->Unit)) {
        this.selectedDateHandle = handle
    }

    /**
     * Both pickers are updated in place; no selection handler is called here.
     */
    fun setSelectTime(date:LocalDateTime) {
        val selectDate = date
        val year = selectDate.year
        val month = selectDate.month.value
        val day = selectDate.dayOfMonth
        val datePicker = this.datePicker
        if (datePicker != null) {
            // LocalDateTime months start at 1 while DatePicker months start at 0. For example,
            // March has value 3 and is passed as 2.
            datePicker.updateDate(year, month - 1, day)
        }

        this.timePicker?.currentHour = selectDate.hour
        this.timePicker?.currentMinute = selectDate.minute
    }

}
