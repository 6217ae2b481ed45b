/*
 * Builds a dialog pinned to the bottom of the screen whose content is a vertical white
 * LinearLayout of tappable text rows. The init block creates that layout and positions the window,
 * so rows can only be added after construction. Callers chain addAction calls; each call appends a
 * spacer and then a row that closes the dialog and runs its handler when tapped.
 */
package com.talvidor.crmv.dialogs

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

class ActionSheetDialog(context: Context) : Dialog(context, R.style.action_sheet_dialog_style) {

    private val contentView: LinearLayout
    /**
     * Counts the rows added so far; addAction uses it to choose the spacer style and to stop at 8
     * rows.
     */
    private var actionNum: Int = 0


    init {
        contentView = LinearLayout(context)
        contentView.orientation = LinearLayout.VERTICAL
        contentView.setBackgroundColor(Color.WHITE)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(contentView, params)
        val dialogWindow = window
        dialogWindow?.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow?.attributes
        // With bottom gravity, y lifts the window 10 dp, converted to pixels, above the bottom
        // edge.
        lp?.y = getPxi(10f)
        dialogWindow?.setAttributes(lp)
    }

    fun addAction(title: String,handle: () -> Unit): ActionSheetDialog {
        // A ninth or later call adds nothing but still returns the dialog, so a call chain keeps
        // working.
        if (actionNum >= 8) return this
        actionNum++
        when {
            // Rows after the first get a 1 dp grey divider above them, while the first row gets a
            // 1 px view with no background, so every row follows exactly one spacer.
            actionNum > 1 -> {
                val view1 = View(context)
                view1.setBackgroundColor(Color.rgb(158, 158, 158))
                val params1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(1f))
                contentView.addView(view1, params1)
            }
            else -> {
                val view1 = View(context)
                val params1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                contentView.addView(view1, params1)
            }
        }
        val view = TextView(context)
        view.text = title
        view.setTextColor(Color.rgb(0, 0, 255))
        view.textSize = 18f
        view.gravity = Gravity.CENTER
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(50f))
        contentView.addView(view, params)
        // dismiss() is called before handle, so the handler runs with the sheet already closing.
        view.setOnClickListener {
            dismiss()
            handle.invoke()
        }
        return this
    }

    /**
     * Converts dp to pixels through DeviceHelper, using this dialog's context.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(getContext(), dpValue)
    }
}
