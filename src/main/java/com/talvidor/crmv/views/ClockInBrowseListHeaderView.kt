/*
 * Header bar for the clock-in browse list, with one tappable text for the chosen month and one for
 * the chosen branch. On creation it shows the current date through toStringOfYMPattern and the
 * "all" label from LanguagesHelper. Taps are passed to handlers that callers set with the bind
 * methods, and callers update the texts with the setters once a choice has been made.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfYMPattern
import com.talvidor.crmv.helper.LanguagesHelper
import java.util.Date

class ClockInBrowseListHeaderView : LinearLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context : Context, attr: AttributeSet) : super(context, attr) {
        initLayout(context)
    }

    constructor(context :Context, attr: AttributeSet, defStyle:Int) : super(context, attr, defStyle) {
        initLayout(context)
    }

    private var selectDateTextView:TextView? = null
    private var selectBranchTextView:TextView? = null

    /**
     * Both handlers are looked up at tap time, so a bind call after construction takes effect
     * immediately; while they are unbound, taps are ignored.
     */
    private var selectDateHandler:(()->Unit)? = null
    private var selectBranchHandler:(()->Unit)? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.clock_in_browse_list_header_view, this)

        this.selectDateTextView = findViewById(R.id.select_date_text_view)
        this.selectBranchTextView = findViewById(R.id.select_branch_text_view)

        // Starts with the current date, until a caller replaces it through setSelectDateText.
        this.selectDateTextView?.text = Date().toStringOfYMPattern()
        this.selectBranchTextView?.text = LanguagesHelper.uiClockInBrowseAll

        this.selectDateTextView?.setOnClickListener {
            this.selectDateHandler?.invoke()
        }

        this.selectBranchTextView?.setOnClickListener {
            this.selectBranchHandler?.invoke()
        }
    }

    fun setSelectDateText(text:String) {
        this.selectDateTextView?.text = text
    }

    fun setSelectBranchText(text: String) {
        this.selectBranchTextView?.text = text
    }

    fun bindSelectDate(handler:()->Unit) {
        this.selectDateHandler = handler
    }

    fun bindSelectBranch(handler:()->Unit) {
        this.selectBranchHandler = handler
    }

}
