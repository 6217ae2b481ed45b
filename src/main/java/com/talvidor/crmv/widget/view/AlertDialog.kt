/*
 * Builds an alert dialog in code. builder() creates the Dialog and a vertical layout of title,
 * message and a button row, then keeps those views in fields. The setters fill the fields and
 * return this for chaining. Every setter reaches the views through safe calls, so any call made
 * before builder() does nothing, and show() then shows nothing. The title and message start hidden
 * and appear only once they are set. The content is four fifths of the screen width wide.
 */
package com.talvidor.crmv.widget.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/**
 * Alert with a title, a message and up to two buttons, built in the order
 * AlertDialog(context).builder().setTitle(..).setMsg(..), then setNegativeButton / setPositiveButton
 * and show(). A button tap first dismisses the dialog, then calls its listener.
 */
class AlertDialog(private val context: Context?) {

    /**
     * These fields stay null until builder() runs; the two button fields stay null until their
     * setter first runs.
     */
    private var dialog: Dialog? = null
    private var titleTextView: TextView? = null
    private var msgTextView: TextView? = null
    private var buttonLayout: LinearLayout? = null
    private var negativeTextView: TextView? = null
    private var positiveTextView: TextView? = null

    fun builder(): AlertDialog {
        val dialog = Dialog(context, R.style.normal_dialog_style)
        val ctx = dialog.context
        val padding = DeviceHelper.getPixel(ctx, 15f)
        val rootLayout = LinearLayout(ctx)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.setBackgroundColor(Color.WHITE)

        val titleTextView = TextView(ctx)
        titleTextView.gravity = Gravity.CENTER
        titleTextView.textSize = 17f
        titleTextView.setPadding(padding, padding, padding, 0)
        titleTextView.visibility = View.GONE
        rootLayout.addView(titleTextView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val msgTextView = TextView(ctx)
        msgTextView.gravity = Gravity.CENTER
        msgTextView.setPadding(padding, padding, padding, padding)
        msgTextView.visibility = View.GONE
        rootLayout.addView(msgTextView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val buttonLayout = LinearLayout(ctx)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        // The button row is always 45 dp high, even when no button is ever added.
        rootLayout.addView(buttonLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(ctx, 45f)))

        // The width uses integer arithmetic: a 1080 px wide screen gives an 864 px wide dialog.
        dialog.setContentView(rootLayout, ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(ctx) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT))
        this.dialog = dialog
        this.titleTextView = titleTextView
        this.msgTextView = msgTextView
        this.buttonLayout = buttonLayout
        return this
    }

    fun setTitle(title: String): AlertDialog {
        titleTextView?.text = title
        titleTextView?.visibility = View.VISIBLE
        return this
    }

    fun setMsg(msg: String): AlertDialog {
        msgTextView?.text = msg
        msgTextView?.visibility = View.VISIBLE
        return this
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener): AlertDialog {
        // Index 0 places the negative button before a positive one that is already there, so it
        // ends up on the left whichever setter runs first.
        negativeTextView = addButton(negativeTextView, text, listener, 0)
        return this
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener): AlertDialog {
        // Inserting at the current child count appends the button, so the positive button follows
        // the negative one when that exists.
        positiveTextView = addButton(positiveTextView, text, listener, buttonLayout?.childCount ?: 0)
        return this
    }

    /**
     * The negative button sits on the left, the positive one on the right. Setting a button again
     * replaces its text and listener.
     */
    private fun addButton(current: TextView?, text: String, listener: View.OnClickListener, index: Int): TextView? {
        val layout = buttonLayout ?: return null
        // An existing button is reused and the index is ignored; only a new button is inserted,
        // and weight 1 with width 0 gives each button an equal share of the row.
        val button = current ?: TextView(layout.context).also {
            it.gravity = Gravity.CENTER
            it.setTextColor(layout.context.resources.getColor(R.color.normal_operation_color))
            layout.addView(it, index, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        button.text = text
        // Each call replaces the click handler, so only the latest listener runs; the dialog is
        // dismissed before that listener is called.
        button.setOnClickListener {
            dialog?.dismiss()
            listener.onClick(it)
        }
        return button
    }

    fun show() {
        dialog?.show()
    }
}
