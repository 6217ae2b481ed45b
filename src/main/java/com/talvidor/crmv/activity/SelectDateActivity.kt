/*
 * Lets the user pick a date and returns it to the caller. The picker's cancel callback simply goes
 * back. Its selection callback puts the date as epoch milliseconds under "DATE_VALUE", sets
 * RESULT_OK and finishes. A caller expecting a result should therefore read a long extra with that
 * key only when the result code is RESULT_OK.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.talvidor.crmv.R
import com.talvidor.crmv.views.CustomDatePickerView

import java.util.Date

class SelectDateActivity : Activity() {

    private var datePickerView: CustomDatePickerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_date)
        initInjectViews()
        initEnterData()
        initDatePickerView()
    }

    /**
     * 初始化注入Views
     */
    private fun initInjectViews() {
        datePickerView = findViewById<android.view.View>(R.id.date_picker_view) as? CustomDatePickerView
    }

    /**
     * 初始化EnterData
     */
    private fun initEnterData() {

    }

    /**
     * 初始化DatePickerView
     */
    private fun initDatePickerView() {
        // Both handlers are bound before the user can interact. Cancelling through the picker goes
        // back without calling setResult.
        datePickerView?.bindCancel(datePickerViewCancelHandle)
        datePickerView?.bindSelectedDate(datePickerViewSelectedDateHandle)
    }

    // --------------------------------------------------------------------------------------------------------------- callback

    private val datePickerViewCancelHandle: () -> Unit = {
        onBackPressed()
    }

    /**
     * Date.time is milliseconds since the epoch, so the caller rebuilds the date from a long. The
     * key is a literal here, not a companion constant.
     */
    private val datePickerViewSelectedDateHandle: (Date) -> Unit = {
        val intent = Intent()
        intent.putExtra("DATE_VALUE", it.time)
        setResult(RESULT_OK, intent)
        finish()
    }

}
