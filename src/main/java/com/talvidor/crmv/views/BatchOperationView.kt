/*
 * Inflates a bar holding a title with cancel and confirm buttons and forwards button taps to
 * callbacks the host binds. The listeners read the handle fields at tap time, so binding after
 * construction works, and tapping an unbound button does nothing.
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

class BatchOperationView: RelativeLayout {
    private var cancelTextView: TextView? = null
    private var confirmTextView: TextView? = null
    private var titleTextView: TextView? = null

    private var cancelHandle: (() -> Unit)? = null
    private var confirmHandle: (() -> Unit)? = null

    /**
     * Becomes true on the first call to either bind method and is never reset here, so it only
     * shows that at least one callback was set, not which one.
     */
    var isBoundHandle = false
        private set

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_batch_operation_view, this)

        this.cancelTextView = this.findViewById<View>(R.id.cancel_text_view) as? TextView
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        // Each lookup uses a safe cast, so a missing or differently typed child leaves its field
        // null and every later use skips it.
        this.confirmTextView = this.findViewById<View>(R.id.confirm_text_view) as? TextView

        //国际化
        this.cancelTextView?.text = LanguagesHelper.operationCancel
        this.confirmTextView?.text = LanguagesHelper.operationConfirm

        this.cancelTextView?.setOnClickListener {
            this@BatchOperationView.cancelHandle?.invoke()
        }
        this.confirmTextView?.setOnClickListener {
            this@BatchOperationView.confirmHandle?.invoke()
        }
    }

    fun setTitleText(text: String) {
        this.titleTextView?.text = text
    }

    fun bindCancel(handle: () -> Unit) {
        this.isBoundHandle = true
        this.cancelHandle = handle
    }
    fun bindConfirm(handle: () -> Unit) {
        this.isBoundHandle = true
        this.confirmHandle = handle
    }
}
