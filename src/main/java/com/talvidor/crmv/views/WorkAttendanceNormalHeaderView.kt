/*
 * Shows a header with a title, a subtitle and a right-hand area. That area is either a plain text
 * or a tappable layout, depending on the model's isStatistics flag. A tap on the layout calls the
 * callback given to bindRight. The calendar label text is set once during inflation from
 * LanguagesHelper.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel

/// 默认的页面标题控件
class WorkAttendanceNormalHeaderView : RelativeLayout {
    private var avatarImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var subtitleView: TextView? = null
    private var rightTextView: TextView? = null
    private var rightLayout: LinearLayout? = null

    /**
     * Read at click time, so bindRight works whether it is called before or after inflation. While
     * it is null, taps on the right layout do nothing.
     */
    private var rightHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * All views are looked up with safe casts. A missing or differently typed view leaves its
     * field null, and every later use is null-safe.
     */
    private fun initLayout(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.work_attendance_normal_header_view, this)

        avatarImageView = findViewById<View>(R.id.avatar_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleView  = findViewById<View>(R.id.subtitle_text_view) as? TextView
        rightTextView = findViewById<View>(R.id.right_text_view) as? TextView
        rightLayout = findViewById<View>(R.id.right_layout) as? LinearLayout

        rightLayout?.setOnClickListener {
            rightHandle?.invoke()
        }
        val calendarTextView = findViewById<View>(R.id.calendar_text_view) as? TextView
        calendarTextView?.text = LanguagesHelper.uiWorkAttendanceClockInCalendar
    }

    /**
     * The model's text fields are assigned unconditionally. rightText is set even when the text
     * view is about to be hidden.
     */
    fun setModel(model: WorkAttendanceNormalHeaderModel) {
        titleTextView?.text = model.title
        subtitleView?.text = model.subtitle
        rightTextView?.text = model.rightText

        // Exactly one right-side element ends up visible. With isStatistics true, the text is gone
        // and the tappable layout is shown. With false, the text shows and the layout, along with
        // its click handler, is hidden.
        if (model.isStatistics) {
            rightTextView?.visibility = View.GONE
            rightLayout?.visibility = View.VISIBLE
        } else {
            rightTextView?.visibility = View.VISIBLE
            rightLayout?.visibility = View.GONE
        }
    }

    fun bindRight(handle: () -> Unit) {
        this.rightHandle = handle
    }
}
