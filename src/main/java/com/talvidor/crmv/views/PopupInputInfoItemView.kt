/*
 * Renders one input item of a popup from a PopupInputInfoItemModel, reusing the clock-in field
 * layout: a text box for type 1 or a row of up to four file thumbnails for type 2. It follows the
 * same flow as the clock-in field view but treats every item as editable. Delete badges and the
 * add tile are always offered, and the text box's enabled state is never set. Typed text goes
 * straight into model.valueText. Taps on files and on the add tile go to the handlers set by
 * bindFileView and bindFileAdd, and a delete redraws by calling setModel again.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.PopupInputInfoItemModel

class PopupInputInfoItemView : RelativeLayout {

    /**
     * Null until setModel runs, so typing before then changes nothing.
     */
    private var model: PopupInputInfoItemModel? = null

    private var fileViewHandler: ((PopupInputInfoItemModel, String) -> Unit)? = null
    private var fileAddHandler: ((PopupInputInfoItemModel) -> Unit)? = null

    private var titleTextView: TextView? = null
    private var editText: EditText? = null
    private var contentLayout: RelativeLayout? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    fun getModel(): PopupInputInfoItemModel? {
        return model
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.outworker_clock_in_field_view, this)

        titleTextView = findViewById(R.id.title_text_view)
        editText = findViewById(R.id.edit_text)
        contentLayout = findViewById(R.id.content_layout)
        // Copies the whole text into the model on every change, including the change caused by
        // setText in setModel.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                model?.valueText = s.toString()
            }
        })
    }

    fun setModel(model: PopupInputInfoItemModel) {
        this.model = model

        titleTextView?.text = model.title
        // Always the title colour; unlike the clock-in field view, there is no grey read-only
        // state.
        titleTextView?.setTextColor(this.resources.getColor(R.color.operation_title_color))

        if (model.type == 1) {
            editText?.visibility = View.VISIBLE
            editText?.hint = model.placeholder
            editText?.setText(model.valueText)
        } else if (model.type == 2) {
            contentLayout?.visibility = View.VISIBLE

            createFiles(model)
        }
    }

    fun bindFileView(handler: (PopupInputInfoItemModel, String) -> Unit) {
        fileViewHandler = handler
    }

    fun bindFileAdd(handler: (PopupInputInfoItemModel) -> Unit) {
        fileAddHandler = handler
    }

    private fun createFiles(model: PopupInputInfoItemModel) {
        // Rebuilt from scratch on each call, since delete taps call setModel and end up back here.
        contentLayout?.removeAllViews()

        val size = getPxi(65f)
        val margin = getPxi(10f)
        model.filePathArray.forEachIndexed { index, filePath ->
            if (index > 3) {
                return
            }

            val imageView = ImageView(context)
            if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith("jpeg")) {
                Glide.with(context)
                        .load(filePath)
                        .placeholder(R.mipmap.default_image)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.mipmap.file_default_icon)
            }

            val params = RelativeLayout.LayoutParams(size, size)
            // Each slot is size plus margin wide, so index 3 starts three slot widths from the
            // left.
            params.leftMargin = (size + margin) * index
            val left = params.leftMargin
            params.topMargin = getPxi(5f)
            contentLayout?.addView(imageView, params)
            imageView.setOnClickListener {
                fileViewHandler?.invoke(model, filePath)
            }

            // Every thumbnail gets a delete badge. Its 45 dp offset plus its 20 dp width place it
            // at the thumbnail's top-right corner.
            run {
                val imageView = ImageView(context)
                imageView.setImageResource(R.mipmap.field_delete_photo)

                val params = RelativeLayout.LayoutParams(getPxi(20f), getPxi(20f))
                params.leftMargin = left + getPxi(45f)
                params.topMargin = getPxi(5f)
                contentLayout?.addView(imageView, params)
                imageView.setOnClickListener {
                    // Drops the value at the tapped index if it exists, stores the array back and
                    // redraws.
                    val valueJSONArray = model.valueJSONArray
                    if (valueJSONArray.size > index) {
                        valueJSONArray.removeAt(index)
                    }
                    model.setFileArray(valueJSONArray)
                    setModel(model)
                }
            }
        }

        // The add tile fills the next slot while there are fewer than four files.
        if (model.filePathArray.size < 4) {
            val imageView = ImageView(context)
            imageView.setImageResource(R.mipmap.add_photo_icon)
            val params = RelativeLayout.LayoutParams(size, size)
            params.leftMargin = model.filePathArray.size * (size + margin)
            params.topMargin = getPxi(5f)
            contentLayout?.addView(imageView, params)
            imageView.setOnClickListener {
                fileAddHandler?.invoke(model)
            }
        }
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
