/*
 * A remark-entry panel with a title, a text box, a close button and a submit button. Close hides
 * the soft keyboard and then hides the panel. Submit passes the current text to the handler set
 * through bindSubmit and does not hide the panel or clear the text. The caller decides when to
 * hide it and when to call resetData.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class SchedulingAttendanceFillInRemarkView : RelativeLayout {
    /**
     * Stays null until bindSubmit is called, so a tap on submit before then is ignored.
     */
    private var submitHandle: ((String) -> Unit)? = null
    private var remarkEditText: EditText? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scheduling_attendance_fill_in_remark_view, this)

        this.findViewById<View?>(R.id.close_image_view)?.setOnClickListener {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The keyboard is dismissed using this view's window token before the panel becomes
            // GONE, so it does not stay open over the hidden panel.
            imm?.hideSoftInputFromWindow(this.windowToken, 0)


            this.visibility = View.GONE
        }

        (this.findViewById<View?>(R.id.remark_title_text_view) as? TextView)?.setText(LanguagesHelper.uiSchedulingAttendanceFillInExplain)
        // Each lookup uses a safe cast, so if a view is missing from the layout, that feature is
        // skipped and nothing crashes.
        this.remarkEditText = this.findViewById<View?>(R.id.remark_edit_text) as? EditText

        (this.findViewById<View?>(R.id.submit_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.operationSubmit
            it.setOnClickListener {
                // The text is read when the tap happens, so the handler gets what is typed at that
                // moment.
                val content = this.remarkEditText?.text.toString()
                this.submitHandle?.invoke(content)
            }
        }

    }

    /**
     * Only empties the text box, and it does not change visibility or the handler.
     */
    fun resetData() {
        this.remarkEditText?.setText("")
    }

    fun bindSubmit(handle: (String) -> Unit) {
        this.submitHandle = handle
    }
}
