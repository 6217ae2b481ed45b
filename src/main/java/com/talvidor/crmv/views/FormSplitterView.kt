/*
 * Draws a section header for a form: a title, a top divider line and an optional open/close toggle
 * icon. setModel takes a field view model and shows its label, open state and position. A tap on
 * the icon flips the open flag on that same model object, redraws the icon and passes the model to
 * the handler set through bindOpen, so the caller sees the changed state directly.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.FormFieldViewModel

class FormSplitterView : RelativeLayout {
    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    /**
     * Kept so the icon click can change the shown model's open flag.
     */
    private var model: FormFieldViewModel? = null

    private var topSplitLineView: View? = null
    private var titleTextView: TextView? = null
    private var operationImageView: ImageView? = null

    /**
     * Null until bindOpen is called; a toggle still flips the flag and icon without it.
     */
    private var openHandle: ((FormFieldViewModel)->Unit)? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_splitter_view, this)
        topSplitLineView = this.findViewById(R.id.top_split_line_view)
        titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        operationImageView = this.findViewById<View>(R.id.operation_image_view) as? ImageView
        // Nothing happens before setModel has been called, because model is still null.
        operationImageView?.setOnClickListener {
            model?.apply {
                // The flag is changed on the shared model object itself, not on a copy held here.
                this.splitterIsOpen = !this.splitterIsOpen
                operationImageView?.setImageResource(if (this.splitterIsOpen) R.mipmap.close_icon else R.mipmap.open_icon)
                openHandle?.invoke(this)
            }
        }
    }

    fun setModel(model: FormFieldViewModel) {
        this.model = model
        // Only the header at index 0 hides its top divider.
        topSplitLineView?.visibility = if (model.index == 0) View.GONE else View.VISIBLE
        titleTextView?.text = model.fieldModel.label
        // When the toggle is disabled, the icon is hidden, so it can't be tapped to change
        // splitterIsOpen.
        if (model.splitterOpenEnable) {
            operationImageView?.visibility = View.VISIBLE
            operationImageView?.setImageResource(if (model.splitterIsOpen) R.mipmap.close_icon else R.mipmap.open_icon)
        } else {
            operationImageView?.visibility = View.GONE
        }
    }

    fun bindOpen(handle: (FormFieldViewModel) -> Unit) {
        openHandle = handle
    }
}
