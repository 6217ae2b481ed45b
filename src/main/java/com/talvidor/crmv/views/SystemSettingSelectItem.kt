/*
 * Displays one selectable settings row with a title, a check mark and separator lines. Either
 * constructor inflates the layout and caches its child views. setModel then only changes text and
 * visibility, so the same row can be bound to another model at any time.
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
import com.talvidor.crmv.viewModels.SystemSettingModel

/**
 * Describe: 这是一个选择项
 */
class SystemSettingSelectItem : RelativeLayout {

    /**
     * Each child view is nullable and is only used through safe calls. If an id is missing from
     * the layout, that part of the row is left unchanged rather than failing.
     */
    private var topSplitLineView: View? = null
    private var titleTextView: TextView? = null
    private var selectImageView: ImageView? = null
    private var bottomSplitLineView: View? = null
    private var bottomLineView: View? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.system_setting_select_item, this)
        this.topSplitLineView = this.findViewById(R.id.top_split_line_view)
        // The `as?` cast gives null instead of throwing when the view with this id is not a
        // TextView.
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.selectImageView = this.findViewById<View>(R.id.select_image_view) as? ImageView
        this.bottomSplitLineView = this.findViewById(R.id.bottom_split_line_view)
        this.bottomLineView = this.findViewById(R.id.bottom_line_view)
    }

    fun setModel(model: SystemSettingModel) {
        // The split-line style decides the separators. TOP shows the top and bottom split lines.
        // MIDDLE shows only the bottom split line. BOTTOM shows only the full bottom line. SINGLE
        // shows the top split line and the full bottom line.
        this.topSplitLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.TOP || model.splitLineStyle == SystemSettingModel.SplitLineStyle.SINGLE) View.VISIBLE else View.GONE
        this.titleTextView?.text = model.title
        // GONE rather than INVISIBLE, so an unselected row reserves no space for the check mark.
        this.selectImageView?.visibility = if (model.isSelected) View.VISIBLE else View.GONE
        this.bottomSplitLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.TOP || model.splitLineStyle == SystemSettingModel.SplitLineStyle.MIDDLE) View.VISIBLE else View.GONE
        this.bottomLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.BOTTOM || model.splitLineStyle == SystemSettingModel.SplitLineStyle.SINGLE) View.VISIBLE else View.GONE
    }

}
