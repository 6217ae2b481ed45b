/*
 * Provides an audit question form with a question field, an answer field and a submit button.
 * Tapping the button hides the soft keyboard, checks the answer, and hands a parameter map plus
 * the button's label to the handler registered by bindSubmitQuestionAudit. The caller fills the
 * question with setQuestionStr and has to bind the handler, otherwise a valid submit does nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.talvidor.crmv.Global
import com.talvidor.crmv.R

class GGAuditTaskQuestionView : LinearLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    var questionTextView: EditText? = null
    var answerTextView: EditText? = null
    var summitBtn: Button? = null

    fun initLayout(context: Context) {
        // Inflating into this view has to come before the findViewById calls, because the three
        // fields only exist among the inflated children.
        LayoutInflater.from(context).inflate(R.layout.gg_audit_task_question_view, this)
        questionTextView = findViewById<EditText>(R.id.opinion_edit_text)
        answerTextView = findViewById<EditText>(R.id.opinion_answer_text)
        summitBtn = findViewById<Button>(R.id.summit_btn)
        summitBtn?.setOnClickListener {
            summitQuestion()
        }
    }

    private var submitAuditHandler: ((Map<String, Any>, String) -> Unit)? = null
    private fun summitQuestion() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        val text = answerTextView?.text
        // An empty answer stops the submit with a message, so the handler never receives a blank
        // answerComment.
        if (text==null||text.isEmpty()) {//未填写回复
            Global.showMessage("请填写回复内容")
            return
        }

        // Insertion order is kept as isPass, inquiryComment, answerComment. The text values are
        // the fields' editable text objects, not copied strings, and the question is an empty
        // string only when its field was not found.
        var para = linkedMapOf<String, Any>()
        para["isPass"] = "1"
        var question = questionTextView?.text ?: ""
        para["inquiryComment"] = question
        var answer = answerTextView!!.text
        para["answerComment"] = answer

        submitAuditHandler?.invoke(para, summitBtn?.text.toString())
    }

    fun setQuestionStr(question: String) {
        this.questionTextView?.setText(question)
    }

    fun bindSubmitQuestionAudit(handler: (Map<String, Any>, String) -> Unit) {
        this.submitAuditHandler = handler
    }

}
