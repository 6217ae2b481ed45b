/*
 * Builds a title bar with a back area, a title that can toggle a selected state, and two optional
 * action slots, quick and right, each showing either text or an icon. Setters switch which child
 * views are visible and what they show. Bind methods store callbacks that the click listeners
 * created in initLayout read when a tap happens. Tapping quick, right or the second right text
 * first clears the title's selected state, so the colour and arrow return to the unselected style.
 * The title reacts to taps only after setChangeTitle(true).
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class CustomTitleView : RelativeLayout {
    private var backLayout: LinearLayout? = null
    private var titleLayout: LinearLayout? = null
    private var titleTextView: TextView? = null
    private var titleImageView: ImageView? = null
    private var quickLayout: RelativeLayout? = null
    private var quickTextView: TextView? = null
    private var quickImageView: ImageView? = null
    private var rightLayout: RelativeLayout? = null
    private var rightTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var rightTextView1: TextView? = null
    private var bottomSplitLineView: View? = null

    /**
     * Gates titleClickEvent: while false, taps on the title are ignored and the arrow icon is
     * hidden (see setChangeTitle).
     */
    private var isChangeTitle: Boolean = false
    private var backHandle: (() -> Unit)? = null
    private var titleChangeHandle: ((isSelected: Boolean) -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null
    private var rightChaiFenHandle: (() -> Unit)? = null


    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.custom_title_view, this)

        backLayout = findViewById<View>(R.id.back_layout) as? LinearLayout
        titleLayout = findViewById<View>(R.id.title_layout) as? LinearLayout
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        titleImageView = findViewById<View>(R.id.title_image_view) as? ImageView
        quickLayout = findViewById<View>(R.id.quick_layout) as? RelativeLayout
        quickTextView = findViewById<View>(R.id.quick_text_view) as? TextView
        quickImageView = findViewById<View>(R.id.quick_image_view) as? ImageView
        rightLayout = findViewById<View>(R.id.right_layout) as? RelativeLayout
        rightTextView = findViewById<View>(R.id.right_text_view) as? TextView
        rightTextView1 = findViewById<View>(R.id.right_text_view1) as? TextView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        bottomSplitLineView = findViewById(R.id.bottom_split_line_view)

        (findViewById<View>(R.id.back_text_view) as? TextView)?.apply {
            text = LanguagesHelper.operationBack
        }

        backLayout?.setOnClickListener {
            backHandle?.invoke()
        }
        // The listener receives the tapped titleLayout itself, so titleClickEvent toggles the
        // selected flag on that same layout.
        titleLayout?.setOnClickListener {
            it?.let { v ->
                titleClickEvent(v)
            }
        }
        quickLayout?.setOnClickListener {
            setTitleSelected(false)
            quickHandle?.invoke()
        }
        rightLayout?.setOnClickListener {
            setTitleSelected(false)
            rightHandle?.invoke()
        }
        // This text view handles its own taps and consumes them, so a tap here calls
        // rightChaiFenHandle rather than rightHandle.
        rightTextView1?.setOnClickListener {
            setTitleSelected(false)
            rightChaiFenHandle?.invoke()
        }
    }

    private fun titleClickEvent(v: View) {
        if (!isChangeTitle) return
        // Flips the selected flag, reports the new value, then restyles. For example, a first tap
        // on an unselected title passes true and shows the blue up arrow, and a second tap passes
        // false.
        v.isSelected = !v.isSelected
        titleChangeHandle?.invoke(v.isSelected)
        setTitleSelected(v.isSelected)
    }

    fun hideBackLayout(isHidden: Boolean) {
        backLayout?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun setTitle(title: String) {
        titleTextView?.text = title
    }

    fun setChangeTitle(enable: Boolean) {
        isChangeTitle = enable
        if (enable) {
            titleImageView?.visibility = View.VISIBLE
        } else {
            titleImageView?.visibility = View.GONE
        }
    }

    /**
     * Sets the layout's selected flag, then applies the blue colour resource with the up arrow
     * when selected, or black text with the grey down arrow otherwise. The action listeners call
     * this with false, which resets any selection left by titleClickEvent.
     */
    fun setTitleSelected(isSelected: Boolean) {
        titleLayout?.isSelected = isSelected
        if (isSelected) {
            titleTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            titleImageView?.setImageResource(R.mipmap.arrow_top_blue)
        } else {
            titleTextView?.setTextColor(Color.BLACK)
            titleImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
        }
    }

    fun setQuickTitle(title: String) {
        // An empty title hides the whole quick slot. Otherwise the text replaces any icon shown
        // earlier by setQuickImage.
        if (title.isEmpty()) {
            quickLayout?.visibility = View.GONE
            return
        }
        quickLayout?.visibility = View.VISIBLE
        quickTextView?.visibility = View.VISIBLE
        quickTextView?.text = title
        quickImageView?.visibility = View.GONE
    }

    fun setQuickImage(image: String) {
        if (image.isEmpty()) {
            quickLayout?.visibility = View.GONE
            return
        }
        quickLayout?.visibility = View.VISIBLE
        quickTextView?.visibility = View.GONE
        quickImageView?.visibility = View.VISIBLE
        // For a name getImageResource does not know, the image view is still shown but keeps its
        // previous drawable.
        getImageResource(image)?.let { quickImageView?.setImageResource(it) }
    }

    fun setRightTitle(title: String) {
        if (title.isEmpty()) {
            rightLayout?.visibility = View.GONE
            return
        }
        rightLayout?.visibility = View.VISIBLE
        rightTextView?.visibility = View.VISIBLE
        rightTextView?.text = title
        rightImageView?.visibility = View.GONE
    }

    /**
     * Shares rightLayout with setRightTitle and setRightImage, so an empty string hides the whole
     * slot, including text set by setRightTitle. Neither title setter hides the other text view,
     * so both texts can be visible at once.
     */
    fun setRightTitle1(title: String) {
        if (title.isEmpty()) {
            rightLayout?.visibility = View.GONE
            return
        }
        rightLayout?.visibility = View.VISIBLE
        rightTextView1?.visibility = View.VISIBLE
        rightTextView1?.text = title
        rightImageView?.visibility = View.GONE
    }

    fun setRightImage(image: String) {
        if (image.isEmpty()) {
            rightLayout?.visibility = View.GONE
            return
        }
        rightLayout?.visibility = View.VISIBLE
        // Image mode hides both right texts, so a later setRightTitle or setRightTitle1 call is
        // needed to show text again.
        rightTextView1?.visibility = View.GONE
        rightTextView?.visibility = View.GONE
        rightImageView?.visibility = View.VISIBLE
        getImageResource(image)?.let { rightImageView?.setImageResource(it) }
    }

    /**
     * Called with no argument it hides the line; passing false shows it again.
     */
    fun hideBottomSplitLineView(isHidden: Boolean = true) {
        bottomSplitLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    /**
     * 回调
     */
    fun bindBack(handle: () -> Unit) {
        // Each bind call replaces the previous handler. Handlers are invoked only from the click
        // listeners set in initLayout, so binding after construction works.
        backHandle = handle
    }

    fun bindTitleChange(handle: (isSelected: Boolean) -> Unit) {
        titleChangeHandle = handle
    }

    fun bindQuick(handle: () -> Unit) {
        quickHandle = handle
    }

    fun bindRight(handle: () -> Unit) {
        rightHandle = handle
    }

    fun bindChaiFen(handle: () -> Unit) {
        rightChaiFenHandle = handle
    }

    /**
     * Maps the fixed icon names accepted by setQuickImage and setRightImage to drawables. Any
     * other string yields null, and the callers then leave the image unchanged.
     */
    private fun getImageResource(image: String): Int? {
        return when (image) {
            "operation_add_photo" -> R.mipmap.operation_add_photo
            "operation_menu" -> R.mipmap.operation_menu
            "operation_correlation" -> R.mipmap.operation_correlation
            else -> null
        }
    }
}
