/*
 * Presents a date label and two labelled actions, forwarding each tap to a callback the host
 * registers. initLayout inflates the layout, sets the action labels from LanguagesHelper and
 * attaches the listeners. The listeners read the handler fields when tapped, so binding can happen
 * after construction, and a tap before a handler is bound does nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class EmpLocusOperationView : RelativeLayout {
    private var dateTextView: TextView? = null
    private var reportLocationHandle: (() -> Unit)? = null
    private var selectDateHandle: (() -> Unit)? = null
    private var lookDetailsHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }


    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.emp_locus_operation_view, this)

        dateTextView = findViewById<View>(R.id.date_text_view) as? TextView
        dateTextView?.setOnClickListener {
            selectDateHandle?.invoke()
        }
        (findViewById<View>(R.id.report_text_view) as? TextView)?.apply {
            text = LanguagesHelper.uiEmpLocusUploadLocation
        }?.setOnClickListener {
            reportLocationHandle?.invoke()
        }
        (findViewById<View>(R.id.details_text_view) as? TextView)?.apply {
            text = LanguagesHelper.uiEmpLocusDetailsList
        }?.setOnClickListener {
            lookDetailsHandle?.invoke()
        }
    }

    /**
     * Changes only the displayed text; taps on this label go to the handler from bindSelectDate.
     */
    fun setDateTitle(title: String) {
        dateTextView?.text = title
    }

    /**
     * 回调
     */
    fun bindReportLocation(handle: () -> Unit) {
        // Each bind call replaces the earlier handler for that action.
        reportLocationHandle = handle
    }

    fun bindSelectDate(handle: () -> Unit) {
        selectDateHandle = handle
    }

    fun bindLookDetails(handle: () -> Unit) {
        lookDetailsHandle = handle
    }
}
