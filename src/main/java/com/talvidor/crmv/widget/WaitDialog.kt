package com.talvidor.crmv.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/**
 * Progress dialog: a spinner with an optional message below it. An empty message shows the
 * spinner alone. It cannot be cancelled by the user; the caller dismisses it when its work ends.
 */
class WaitDialog(context: Context?, message: String) : Dialog(context, R.style.normal_dialog_style) {

    init {
        val padding = DeviceHelper.getPixel(this.context, 20f)
        val contentLayout = LinearLayout(this.context)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.gravity = Gravity.CENTER
        contentLayout.setPadding(padding, padding, padding, padding)
        contentLayout.addView(ProgressBar(this.context))
        val messageTextView = TextView(this.context)
        messageTextView.text = message
        messageTextView.gravity = Gravity.CENTER
        messageTextView.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        contentLayout.addView(messageTextView)
        setContentView(contentLayout)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    companion object {
        /**
         * Creates the dialog, shows it at once and returns it so the caller can dismiss it.
         */
        @JvmStatic
        fun showProgressDialog(context: Context?, message: String): WaitDialog {
            val dialog = WaitDialog(context, message)
            dialog.show()
            return dialog
        }
    }
}
