/*
 * Renders one clock-in form field from an OutworkerClockInFieldModel, either as a text box (type
 * 1) or as a row of up to four file thumbnails with delete badges and an add tile (type 2).
 * setModel stores the model and draws it. Text typed into the box is written straight back into
 * model.valueText. Taps on thumbnails and on the add tile go to the handlers set by bindFileView
 * and bindFileAdd. A delete tap and setFiles both change the model and then call setModel again,
 * so the file row is always rebuilt from the model rather than patched.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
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
import com.talvidor.crmv.viewModels.OutworkerClockInFieldModel

import org.json.JSONObject

class OutworkerClockInFieldView : RelativeLayout {
    /**
     * Null until setModel runs, so the text watcher ignores typing before then and getModel
     * returns null.
     */
    private var model: OutworkerClockInFieldModel? = null

    /**
     * Read only when a thumbnail is tapped, so a handler bound after setModel still takes effect.
     */
    private var fileViewHandler: ((OutworkerClockInFieldModel, String) -> Unit)? = null
    private var fileAddHandler: ((OutworkerClockInFieldModel) -> Unit)? = null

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

    fun getModel(): OutworkerClockInFieldModel? {
        return model
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.outworker_clock_in_field_view, this)

        titleTextView = findViewById(R.id.title_text_view)
        editText = findViewById(R.id.edit_text)
        contentLayout = findViewById(R.id.content_layout)
        // Each change copies the whole text into the model; setText in setModel also fires this,
        // writing the model's own value back.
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

    fun setModel(model: OutworkerClockInFieldModel) {
        this.model = model

        titleTextView?.text = model.title
        titleTextView?.setTextColor(if (model.isEditable) {
            this.resources.getColor(R.color.operation_title_color)
        } else {
            Color.GRAY
        })

        // Only types 1 and 2 draw a body. Nothing here hides the text box or the file row again,
        // so other types leave them as they were.
        if (model.type == 1) {
            editText?.isEnabled = model.isEditable
            editText?.visibility = View.VISIBLE
            editText?.hint = model.placeholder
            editText?.setText(model.valueText)
        } else if (model.type == 2) {
            contentLayout?.visibility = View.VISIBLE
            createFiles(model)
        }

    }

    /**
     * Adds each JSON object to the model in order, then redraws. An empty list just redraws, and
     * with no model set nothing happens.
     */
    fun setFiles(files: List<JSONObject>) {
        for (file in files) {
            model?.setFile(file)
        }
        model?.let { setModel(it) }
    }

    fun bindFileView(handler: (OutworkerClockInFieldModel, String) -> Unit) {
        fileViewHandler = handler
    }

    fun bindFileAdd(handler: (OutworkerClockInFieldModel) -> Unit) {
        fileAddHandler = handler
    }

    private fun createFiles(model: OutworkerClockInFieldModel) {
        // Cleared first because setModel calls this again after every add or delete.
        contentLayout?.removeAllViews()

        val size = getPxi(65f)
        val margin = getPxi(10f)
        // The return leaves createFiles itself, so only indices 0 to 3 are drawn. It is reached
        // only with five or more files, when the add tile is skipped anyway.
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
            // Slots run left to right: if size is 130 px and margin is 20 px, index 2 starts at
            // 300 px.
            params.leftMargin = (size + margin) * index
            val left = params.leftMargin
            params.topMargin = getPxi(5f)
            contentLayout?.addView(imageView, params)
            imageView.setOnClickListener {
                fileViewHandler?.invoke(model, filePath)
            }

            if (model.isEditable) {
                val imageView = ImageView(context)
                imageView.setImageResource(R.mipmap.field_delete_photo)
                val params = RelativeLayout.LayoutParams(getPxi(20f), getPxi(20f))
                // The 20 dp badge starts 45 dp into the 65 dp thumbnail, so its right edge meets
                // the thumbnail's top-right corner.
                params.leftMargin = left + getPxi(45f)
                params.topMargin = getPxi(5f)
                contentLayout?.addView(imageView, params)
                imageView.setOnClickListener {
                    // Removes the entry at the tapped thumbnail's index, skipping the removal if
                    // the array is shorter, then stores the array and redraws the row.
                    val valueJSONArray = model.valueJSONArray
                    if (valueJSONArray.size > index) {
                        valueJSONArray.removeAt(index)
                    }
                    model.setFileArray(valueJSONArray)
                    setModel(model)
                }
            }
        }

        // The add tile takes the next free slot; with two files it sits at slot 2. It is offered
        // only while the field is editable and holds under four files.
        if (model.isEditable && model.filePathArray.size < 4) {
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
