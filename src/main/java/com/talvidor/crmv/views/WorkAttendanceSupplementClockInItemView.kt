/*
 * Shows one row with a title and a value subtitle, and reports taps on the row by the position it
 * was last given. Both constructors inflate the layout and cache the child views. setModel stores
 * the position and fills the text, and bindItemClick installs the tap callback. The click listener
 * reads index only when tapped, so calling setModel again with a new position changes what later
 * taps report.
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
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel

class WorkAttendanceSupplementClockInItemView : RelativeLayout{
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Position handed to the click callback; it stays 0 until setModel is called.
     */
    private var index: Int = 0

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_supplement_clock_in_item_view, this)
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView

        val contentView = findViewById<View>(R.id.content_layout)
        contentView?.setOnClickListener {
            // Taps do nothing until bindItemClick has set a handler.
            itemClickHandle?.invoke(index)
        }
    }

    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null

    fun setModel(model: WorkAttendanceSupplementClockInItemModel, index: Int){
        this.index = index
        this.titleTextView?.text = model.title
        // A null valueText shows as empty text rather than "null".
        this.subtitleTextView?.text = model.valueText ?: ""
    }

    private var rightImageView: ImageView? = null
    fun bindItemClick(handle: (index: Int) -> Unit){
        itemClickHandle = handle
        // The right-hand image is shown only once a handler is bound, and this class never hides
        // it again.
        rightImageView?.visibility = View.VISIBLE
    }

    private var itemClickHandle: ((index: Int) -> Unit)? = null
}
