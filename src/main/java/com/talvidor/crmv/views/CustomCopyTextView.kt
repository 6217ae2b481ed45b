/*
 * A TextView that shows a small copy popup when it is long-pressed. The popup is built once per
 * view in the constructor. A long press opens it just below the view and tints the view's
 * background. Tapping the copy entry puts the view's current text on the clipboard and closes the
 * popup. Every dismissal, whichever way it happens, clears the tint through the dismiss listener.
 */
package com.talvidor.crmv.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.talvidor.crmv.R

class CustomCopyTextView : TextView {
    constructor(context: Context) : super(context) {
        this.initPopupWindow()
        this.initLongClickListener()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        this.initPopupWindow()
        this.initLongClickListener()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle:Int) : super(context, attributeSet, defStyle) {
        this.initPopupWindow()
        this.initLongClickListener()
    }

    private var popupWindow:PopupWindow? = null

    private fun initPopupWindow() {

        val contentView = LayoutInflater.from(this.context).inflate(R.layout.custom_copy_popup_view, null, false)
        val copyTextView = contentView.findViewById<View>(R.id.copy_text_view) as? TextView
        copyTextView?.setOnClickListener {
            val clipboard = this.context.getSystemService(Context.CLIPBOARD_SERVICE)
            if (clipboard is ClipboardManager) {
                // Copies the text at the moment of the tap, with a null label, as plain text.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, this.text))
            }
            this.popupWindow?.dismiss()
        }

        // The final true makes the popup focusable.
        this.popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        this.popupWindow?.isTouchable = true
        this.popupWindow?.isOutsideTouchable = true
        // A non-null background together with outside touchability lets a tap outside the popup
        // dismiss it.
        this.popupWindow?.setBackgroundDrawable(BitmapDrawable())
        // Sets the background back to transparent, which replaces whatever background the view had
        // before.
        this.popupWindow?.setOnDismissListener {
            this.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun initLongClickListener() {
        this.setOnLongClickListener {
            this.popupWindow?.showAsDropDown(it)
            this.setBackgroundColor(Color.rgb(171, 210, 254))
            // Returning true consumes the long press.
            true
        }
    }

}
