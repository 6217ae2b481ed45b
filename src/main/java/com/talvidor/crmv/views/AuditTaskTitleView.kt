/*
 * Inflates a title bar layout into this RelativeLayout and forwards taps on its back area, quick
 * icon and right icon to callbacks the host binds later. Every constructor runs initLayout once.
 * It looks up the child views and attaches click listeners that read the handle fields only at tap
 * time, so a bind made after construction still takes effect, and a tap before any bind does
 * nothing. The host sets the title text and the quick icon's visibility through the setters.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class AuditTaskTitleView: RelativeLayout {

    private var backLayout: LinearLayout? = null

    private var titleTextView: TextView? = null

    private var quickImageView: ImageView? = null

    private var rightImageView: ImageView? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.initLayout(context)
    }

    private var backHandle: (() -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.audit_task_title_view, this)

        // A missing id or a child of another type leaves the field null, and every later use goes
        // through a safe call, so that part then silently does nothing.
        this.backLayout = this.findViewById<View>(R.id.back_layout) as? LinearLayout
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.quickImageView = this.findViewById<View>(R.id.quick_image_view) as? ImageView
        this.rightImageView = this.findViewById<View>(R.id.right_image_view) as? ImageView

        val backTextView = this.findViewById<View>(R.id.back_text_view) as? TextView
        backTextView?.text = LanguagesHelper.operationBack

        this.backLayout?.setOnClickListener {
            this@AuditTaskTitleView.backHandle?.invoke()
        }
        this.quickImageView?.setOnClickListener {
            this@AuditTaskTitleView.quickHandle?.invoke()
        }
        this.rightImageView?.setOnClickListener {
            this@AuditTaskTitleView.rightHandle?.invoke()
        }
    }

    fun setTitle(title: String) {
        this.titleTextView?.text = title
    }

    fun openQuick(isOpen: Boolean) {
        // GONE rather than INVISIBLE, so the hidden icon also gives up its space in the layout.
        this.quickImageView?.visibility = if (isOpen) View.VISIBLE else View.GONE
    }

    fun bindBack(handle: () -> Unit) {
        this.backHandle = handle
    }
    fun bindQuick(handle: () -> Unit) {
        this.quickHandle = handle
    }
    fun bindRight(handle: () -> Unit) {
        this.rightHandle = handle
    }
}
