/*
 * Renders a section header with an icon, a title and optional refresh, filter and more controls,
 * and relays taps on them to callbacks. initLayout inflates the layout, caches the child views and
 * attaches listeners that look up the bound handlers at tap time. setModel sets the texts and
 * shows or hides each control, and the bind methods store the handlers. A filter tap first flips
 * the selection state and restyles the filter text and arrow, then calls the filter handler.
 * setIsSelectedFilter and setFilter let callers change that state and label directly.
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
import com.talvidor.crmv.viewModels.WorkbenchItemTitleModel

class WorkbenchItemTitleView : RelativeLayout {
    private var leftImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var refreshImageView: ImageView? = null
    private var filterLayout: LinearLayout? = null
    private var filterTextView: TextView? = null
    private var filterImageView: ImageView? = null
    private var moreLayout: LinearLayout? = null

    private var refreshHandle: (() -> Unit)? = null
    private var filterHandle: (() -> Unit)? = null
    private var moreHandle: (() -> Unit)? = null

    /**
     * Starts false, and only setIsSelectedFilter changes it, restyling the filter views together
     * with the flag.
     */
    private var isSelectedFilter: Boolean = false

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_title_view, this)
        leftImageView = findViewById<View>(R.id.left_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        refreshImageView = findViewById<View>(R.id.refresh_image_view) as? ImageView
        filterLayout = findViewById<View>(R.id.filter_layout) as? LinearLayout
        filterTextView = findViewById<View>(R.id.filter_text_view) as? TextView
        filterImageView = findViewById<View>(R.id.filter_image_view) as? ImageView
        moreLayout = findViewById<View>(R.id.more_layout) as? LinearLayout

        refreshImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // With no refresh handler bound the tap does nothing; the same holds for the more
                // control.
                val handle = this@WorkbenchItemTitleView.refreshHandle
                handle?.invoke()
            }
        })

        filterLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The state flips before the handler runs, so a handler that calls
                // isSelectedFilter() sees the new value; two taps restore the original state.
                this@WorkbenchItemTitleView.setIsSelectedFilter(!this@WorkbenchItemTitleView.isSelectedFilter)

                val handle = this@WorkbenchItemTitleView.filterHandle
                handle?.invoke()
            }
        })

        moreLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val handle = this@WorkbenchItemTitleView.moreHandle
                handle?.invoke()
            }
        })

    }

    fun setModel(model: WorkbenchItemTitleModel) {
        // model.icon is passed as a drawable resource id.
        leftImageView?.setImageResource(model.icon)
        titleTextView?.text = model.title
        // Each flag maps true to VISIBLE and false to GONE, so hidden controls take no space in
        // the layout.
        refreshImageView?.visibility = if (model.isRefresh) View.VISIBLE else View.GONE
        filterLayout?.visibility = if (model.isFilter) View.VISIBLE else View.GONE
        moreLayout?.visibility = if (model.isMore) View.VISIBLE else View.GONE
        // setModel leaves the filter selection and its styling untouched, and setFilter can later
        // replace this label without rebinding the rest.
        filterTextView?.text = model.filterTitle
    }

    /**
     * Calling this directly restyles the control but does not invoke the filter handler; only a
     * tap does that.
     */
    fun setIsSelectedFilter(isSelectedFilter: Boolean) {
        this.isSelectedFilter = isSelectedFilter
        if (isSelectedFilter) {
            filterTextView?.setTextColor(this.resources.getColor(R.color.operation_title_color))
            filterImageView?.setImageResource(R.mipmap.arrow_top_blue)
        } else {
            filterTextView?.setTextColor(Color.GRAY)
            filterImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
        }
    }

    fun isSelectedFilter(): Boolean {
        return this.isSelectedFilter
    }

    fun setFilter(text: String) {
        this.filterTextView?.text = text
    }

    fun bindRefresh(handle: (() -> Unit)) {
        this.refreshHandle = handle
    }

    /**
     * Even with no filter handler bound, a filter tap still toggles the selection and its styling.
     */
    fun bindFilter(handle: (() -> Unit)) {
        this.filterHandle = handle
    }

    fun bindMore(handle: (() -> Unit)) {
        this.moreHandle = handle
    }
}
