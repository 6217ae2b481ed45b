/*
 * Shows a modal prompt with a title, message text and three tappable text options whose labels and
 * callbacks are attached after construction through the set…Action methods. The click listeners
 * are wired once in init and read the handler fields only when clicked, so a handler set later
 * still takes effect. Cancel and confirm dismiss the dialog before running their callback, while
 * the explain option leaves it open.
 */
package com.talvidor.crmv.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

class PopUpPromptDialog(context: Context, title: String, content: String)
    : Dialog(context, R.style.normal_dialog_style) {

    private var titleTextView: TextView? = null
    private var contentTextView: TextView? = null
    private var explain1TextView: TextView? = null
    private var cancelTextView: TextView? = null
    private var confirmTextView: TextView? = null
    /**
     * Each handler stays null until its set…Action call; a click before then runs nothing beyond
     * the listener's own steps.
     */
    private var explain1Handler: (() -> Unit)? = null
    private var cancelHandler: (() -> Unit)? = null
    private var confirmHandler: (() -> Unit)? = null

    init {
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.pop_up_prompt_dialog_layout, null)
        titleTextView = contentView.findViewById(R.id.title_text_view)
        contentTextView = contentView.findViewById(R.id.content_text_view)
        explain1TextView = contentView.findViewById(R.id.explain1_text_view)
        cancelTextView = contentView.findViewById(R.id.cancel_text_view)
        confirmTextView = contentView.findViewById(R.id.confirm_text_view)

        titleTextView?.text = title
        contentTextView?.text = content
        // Unlike cancel and confirm, this click does not dismiss, so its handler runs with the
        // dialog still showing.
        explain1TextView?.setOnClickListener { explain1Handler?.invoke() }
        cancelTextView?.setOnClickListener {
            dismiss()
            cancelHandler?.invoke()
        }
        confirmTextView?.setOnClickListener {
            dismiss()
            confirmHandler?.invoke()
        }

        // Width comes from DeviceHelper for this context and height fills the parent.
        setContentView(
            contentView,
            ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(context), ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    // The back key does not close this dialog
    override fun onBackPressed() {
    }

    fun setCancelAction(text: String, handler: () -> Unit) {
        cancelTextView?.text = text
        this.cancelHandler = handler
    }

    fun setConfirmAction(text: String, handler: () -> Unit) {
        confirmTextView?.text = text
        this.confirmHandler = handler
    }

    /**
     * Besides the text and handler, this forces the option to VISIBLE.
     */
    fun setExplain1Action(text: String, handler: () -> Unit) {
        explain1TextView?.text = text
        explain1TextView?.visibility = View.VISIBLE
        this.explain1Handler = handler
    }

    private fun getPxi(dpValue: Float) = DeviceHelper.getPixel(context, dpValue)
}
