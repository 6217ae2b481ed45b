/*
 * Builds an action-sheet dialog whose rows are appended one at a time with addAction; each row
 * dismisses the sheet and then runs its own callback. One cancel callback, registered with
 * bindCancel, runs after the sheet is closed by a tap on the background view or by the back key,
 * but not after a row is chosen.
 */
package com.talvidor.crmv.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

class SheetDialog(context: Context) : Dialog(context, R.style.normal_dialog_style) {

    private var contentLayout: LinearLayout? = null

    private var cancelHandler: (() -> Unit)? = null

    init {

        val contentView = LayoutInflater.from(context).inflate(R.layout.sheet_dialog_layout, null)
        contentLayout = contentView.findViewById(R.id.content_layout)
        // A tap on the root view that no child consumes lands here, dismissing the sheet and
        // running the cancel handler.
        contentView.setOnClickListener {
            dismiss()
            cancelHandler?.invoke()
        }
        (contentView.findViewById(R.id.cancel_text_view) as TextView).setText(LanguagesHelper.sheetCancel)

        setContentView(
            contentView,
            ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(context), ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * If contentLayout is null, nothing is added. Example: three calls give children row, line,
     * row, line, row, so five views.
     */
    fun addAction(text: String, clickHandler: () -> Unit) {
        contentLayout?.let {
            // A divider goes before every row except the first, keeping lines only between rows.
            if (it.childCount > 0) {
                val splitLineView = View(context)
                splitLineView.setBackgroundColor(context.resources.getColor(R.color.normal_split_line_color))

                // The divider is 0.5 dp converted to pixels.
                it.addView(splitLineView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(0.5f)))
            }
            val tv = TextView(context)
            tv.text = text
            tv.setTextColor(context.resources.getColor(R.color.normal_operation_color))
            tv.textSize = 17f
            tv.gravity = Gravity.CENTER
            tv.setBackgroundColor(Color.TRANSPARENT)

            // Each row is 50 dp tall and spans the full width.
            it.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(50f)))

            tv.setOnClickListener {
                dismiss()
                clickHandler()
            }
        }
    }

    /**
     * Replaces any earlier handler, so only the last one registered runs.
     */
    fun bindCancel(handler: () -> Unit) {
        this.cancelHandler = handler

    }


    override fun onBackPressed() {
        // The default back handling closes the dialog first, then the cancel handler runs.
        super.onBackPressed()
        cancelHandler?.invoke()
    }

    private fun getPxi(dpValue: Float) = DeviceHelper.getPixel(context, dpValue)
}
