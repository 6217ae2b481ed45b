/*
 * A header for a related-record list that shows a record count, an operation button, and an
 * embedded BatchOperationView. openBatchOperation and closeBatchOperation only toggle that child's
 * visibility. Taps on the operation button and on the batch cancel and confirm actions are passed
 * on to handlers stored here. The forwarding lambdas are attached once and read the stored fields
 * at tap time, so bind calls made at any point take effect.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class ShowRecordRelevantListHeaderView: ConstraintLayout {

    private var recordNumTextView: TextView? = null
    private var operationLayout: LinearLayout? = null
    /**
     * Used only through bindCancel, bindConfirm and setTitleText; its visibility is what marks
     * batch mode as open or closed.
     */
    private var batchOperationView: BatchOperationView? = null

    private var operationClickHandler: (() -> Unit)? = null
    private var batchCancelHandler: (() -> Unit)? = null
    private var batchConfirmHandler: (() -> Unit)? = null

    constructor(context: Context) : super(context) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { initLayout(context) }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_relevant_list_header_view, this)

        recordNumTextView = findViewById(R.id.record_num_text_view)
        operationLayout = findViewById(R.id.operation_layout)

        val operationTextView = findViewById<TextView>(R.id.operation_text_view)
        operationTextView.text = LanguagesHelper.operationOperation
        batchOperationView = findViewById(R.id.batch_operation_view)

        operationLayout?.setOnClickListener { operationClickHandler?.invoke() }
        // Wrapping the stored handler, instead of passing it straight to the child, lets
        // bindBatchCancel and bindBatchConfirm be called later without touching the child again.
        batchOperationView?.bindCancel { batchCancelHandler?.invoke() }
        batchOperationView?.bindConfirm { batchConfirmHandler?.invoke() }
    }

    fun setRecordNum(num: Int) {
        // For num 12 the text becomes the LanguagesHelper.uiListRecordNumber label followed by ":
        // 12".
        recordNumTextView?.text = "${LanguagesHelper.uiListRecordNumber}: $num"
    }

    fun openBatchOperation() {
        batchOperationView?.visibility = View.VISIBLE
    }

    /**
     * Closing only hides the child and does not call the cancel handler, so callers that need
     * cancel logic run it themselves.
     */
    fun closeBatchOperation() {
        batchOperationView?.visibility = View.GONE
    }

    fun setBatchOperationTitle(title: String) {
        batchOperationView?.setTitleText(title)
    }

    fun bindOperationClick(handler: () -> Unit) {
        operationClickHandler = handler
    }

    fun bindBatchCancel(handler: () -> Unit) {
        batchCancelHandler = handler
    }

    fun bindBatchConfirm(handler: () -> Unit) {
        batchConfirmHandler = handler
    }
}
