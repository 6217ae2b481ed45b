/*
 * A header bar that inflates its own layout and shows a page title, a record title with subtitle,
 * and a menu area that can be hidden. Each constructor runs initLayout once, which looks up the
 * child views and attaches click listeners to the back and menu areas. Those listeners call
 * whichever handler is stored when the tap happens, so bindBack and bindMenu may be called before
 * or after the view is shown, and a tap before binding does nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R

class ShowRecordHeaderView: ConstraintLayout {

    /**
     * Filled in initLayout; if an id is missing from the layout the reference stays null and the
     * matching setter quietly does nothing.
     */
    private var titleTextView: TextView? = null
    private var menuLayout: LinearLayout? = null
    private var recordTitleTextView: TextView? = null
    private var recordSubtitleTextView: TextView? = null

    private var backHandler: (() -> Unit)? = null
    private var menuHandler: (() -> Unit)? = null

    constructor(context: Context) : super(context) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { initLayout(context) }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_header_view, this)

        val backLayout = findViewById<LinearLayout>(R.id.back_layout)
        titleTextView = findViewById(R.id.title_text_view)
        menuLayout = findViewById(R.id.menu_layout)
        recordTitleTextView = findViewById(R.id.record_title_text_view)
        recordSubtitleTextView = findViewById(R.id.record_subtitle_text_view)

        // The lambda reads backHandler at tap time, so a later bindBack replaces the action
        // without re-registering the listener.
        backLayout.setOnClickListener {  backHandler?.invoke() }
        menuLayout?.setOnClickListener { menuHandler?.invoke() }
    }

    fun setTitle(title: String) {
        titleTextView?.text = title
    }


    fun showMenu(isShow: Boolean) {
        // GONE rather than INVISIBLE, so the hidden menu area also gives up its space in the
        // layout.
        menuLayout?.visibility = if (isShow) View.VISIBLE else View.GONE
    }


    fun setRecordTitle(title: String, subtitle: String) {
        recordTitleTextView?.text = title
        recordSubtitleTextView?.text = subtitle
    }

    fun bindBack(handler: () ->Unit) {
        backHandler = handler
    }

    fun bindMenu(handler: () ->Unit) {
        menuHandler = handler
    }
}
