/*
 * Builds a four-tab operation bar (search, mark filter, switch, filter) for a list screen and
 * reports tab clicks to callbacks the host registers through the bind methods. Each click flips
 * the tapped layout's selected flag, paints that tab in the highlight color, repaints the other
 * three gray, then calls the matching callback. The host can hide tabs with the open methods,
 * replace the switch label, or return every tab to its gray unselected look with resetView. Views
 * are looked up once during construction, kept in nullable fields, and reached only through safe
 * calls afterwards.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class ListSearchOperationBar : RelativeLayout {
    // 搜索
    private var searchHandle: (() -> Unit)? = null

    // 切换
    private var switchHandle: ((Boolean) -> Unit)? = null

    // 高级策略
    private var filterHandle: ((Boolean) -> Unit)? = null

    // 标记筛选
    private var markfilterHandle: ((Boolean) -> Unit)? = null

    /**
     * Each tab keeps its layout, icon and label; a field stays null if the inflated layout lacks
     * the id or the view has another type.
     */
    private var searchLayout: RelativeLayout? = null
    private var searchImageView: ImageView? = null
    private var searchTextView: TextView? = null

    private var markfilterLayout: RelativeLayout? = null
    private var markfilterImageView: ImageView? = null
    private var markfilterTextView: TextView? = null

    private var switchLayout: RelativeLayout? = null
    private var switchImageView: ImageView? = null
    private var switchTextView: TextView? = null

    private var filterLayout: RelativeLayout? = null
    private var filterImageView: ImageView? = null
    private var filterTextView: TextView? = null

    /**
     * Both constructors inflate and wire the bar at once, so the setters and bind methods work
     * right after construction.
     */
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * 重置视图
     */
    fun resetView() {
        // Clears the selected flag on all four layouts, so the next click on any tab selects it;
        // the click handlers only flip the flag of the tab that was tapped.
        this.searchLayout?.isSelected = false
        this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
        this.searchTextView?.setTextColor(Color.GRAY)

        this.switchLayout?.isSelected = false
        this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
        this.switchTextView?.setTextColor(Color.GRAY)

        this.filterLayout?.isSelected = false
        this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
        this.filterTextView?.setTextColor(Color.GRAY)

        this.markfilterLayout?.isSelected = false
        // The mark icon uses the same resource whether selected or not; only its label color shows
        // selection.
        this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
        this.markfilterTextView?.setTextColor(Color.GRAY)
    }

    /**
     * 打开或关闭切换操作栏
     */
    fun openSwitch(enable: Boolean) {
        // GONE removes the tab from layout as well as hiding it.
        this.switchLayout?.visibility = if (enable) View.VISIBLE else View.GONE

        if (!enable) {
            // Hiding blanks the label, and openSwitch(true) does not restore it, so the host must
            // call setSwitchText after reopening.
            this.switchTextView?.text = ""

        }
    }

    /**
     * 打开或关闭标记筛选
     */
    fun openMark(enable: Boolean) {
        this.markfilterLayout?.visibility = if (enable) View.VISIBLE else View.GONE
    }

    fun setSwitchText(text: String) {
        switchTextView?.text = text
    }

    fun openFilter(enable: Boolean) {
        filterLayout?.visibility = if (enable) View.VISIBLE else View.GONE

    }

    fun bindSearch(handle: () -> Unit) {
        this.searchHandle = handle
    }

    fun bindSwitch(handle: (Boolean) -> Unit) {
        this.switchHandle = handle
    }

    fun bindFilter(handle: (Boolean) -> Unit) {
        this.filterHandle = handle
    }

    fun bindMarkFilter(handle: (Boolean) -> Unit) {
        this.markfilterHandle = handle
    }

    private fun initLayout(context: Context) {
        // Inflating with this bar as root adds the layout's views as its children, which the
        // findViewById calls below then search.
        LayoutInflater.from(context).inflate(R.layout.list_search_operation_bar, this)

        searchLayout = findViewById<View>(R.id.search_layout) as? RelativeLayout
        searchImageView = findViewById<View>(R.id.search_image_view) as? ImageView
        searchTextView = findViewById<View>(R.id.search_text_view) as? TextView

        markfilterLayout = findViewById<View>(R.id.mark_filter_layout) as? RelativeLayout
        markfilterImageView = findViewById<View>(R.id.mark_filter_image_view) as? ImageView
        markfilterTextView = findViewById<View>(R.id.mark_filter_text_view) as? TextView


        switchLayout = findViewById<View>(R.id.switch_layout) as? RelativeLayout
        switchImageView = findViewById<View>(R.id.switch_image_view) as? ImageView
        switchTextView = findViewById<View>(R.id.switch_text_view) as? TextView

        filterLayout = findViewById<View>(R.id.filter_layout) as? RelativeLayout
        filterImageView = findViewById<View>(R.id.filter_image_view) as? ImageView
        filterTextView = findViewById<View>(R.id.filter_text_view) as? TextView

        // The mark filter label is not set here, so it keeps whatever the inflated layout gives
        // it.
        this.searchTextView?.text = LanguagesHelper.uiListSearch
        this.switchTextView?.text = LanguagesHelper.uiListAll
        this.filterTextView?.text = LanguagesHelper.uiListFilter



        // Each listener gets the clicked layout itself, so the handlers toggle that view's
        // selected flag.
        searchLayout?.setOnClickListener { view -> searchClickEvent(view) }
        markfilterLayout?.setOnClickListener { view -> markFilterClickEvent(view) }
        switchLayout?.setOnClickListener { view -> switchClickEvent(view) }
        filterLayout?.setOnClickListener { view -> filterClickEvent(view) }
    }

    private fun searchClickEvent(v: View) {
        // Toggle first; everything below reads the new value. Example: an unselected search tab
        // becomes selected, turns its icon blue and grays the other three.
        v.isSelected = !v.isSelected

        if (v.isSelected) {
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_blue)
            this.searchTextView?.setTextColor(resources.getColor(R.color.operation_title_color))

            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)

            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)

            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)

        } else {
            // Deselecting only regrays this tab; the other tabs keep their current look.
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)
        }

        // Unlike the other tabs, deselecting search notifies nobody.
        if (v.isSelected) {
            this.searchHandle?.invoke()
        }
    }


    /**
     * 标记筛选监听事件
     */
    private fun markFilterClickEvent(v: View) {
        v.isSelected = !v.isSelected

        if (v.isSelected) {
            // Selecting changes only the label color, since the icon resource is the same as when
            // deselected.
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(resources.getColor(R.color.operation_title_color))

            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)

            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)

            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)

        } else {
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        }

        // Called on both select and deselect, with the flag just set above.
        this.markfilterHandle?.invoke(v.isSelected)
    }


    /**
     * 全部监听事件
     */
    private fun switchClickEvent(v: View) {
        // Same toggle-then-repaint order as search; the other three layouts keep their own
        // selected flags even though they turn gray.
        v.isSelected = !v.isSelected

        if (v.isSelected) {
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_blue)
            this.switchTextView?.setTextColor(resources.getColor(R.color.operation_title_color))

            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)

            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)

            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)

        } else {
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)
        }

        // Passes true after a tap selects the tab and false after a second tap deselects it.
        this.switchHandle?.invoke(v.isSelected)
    }

    /**
     * 过滤器监听事件
     */
    private fun filterClickEvent(v: View) {
        // A first tap on an unselected filter tab sets the flag to true, turns it blue and grays
        // search, switch and mark filter.
        v.isSelected = !v.isSelected

        if (v.isSelected) {
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_blue)
            this.filterTextView?.setTextColor(resources.getColor(R.color.operation_title_color))

            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)

            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)

            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        } else {
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)
        }

        // Reports the new state, so the host sees false when the filter tab is tapped again.
        this.filterHandle?.invoke(v.isSelected)
    }
}
