/*
 * List row that shows a title and subtitle from a SystemSettingModel, with three separator views
 * whose visibility setModel derives from splitLineStyle.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.viewModels.SystemSettingModel.SplitLineStyle

/**
 * 普通列表项
 */

class SystemSettingNormalItem : RelativeLayout {

    private var topSplitLineView: View? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var bottomSplitLineView: View? = null
    private var bottomLineView: View? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.system_setting_normal_item, this)
        topSplitLineView = rootView.findViewById(R.id.top_split_line_view)
        titleTextView = rootView.findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = rootView.findViewById<View>(R.id.subtitle_text_view) as? TextView
        bottomSplitLineView = rootView.findViewById(R.id.bottom_split_line_view)
        bottomLineView = rootView.findViewById(R.id.bottom_line_view)
    }

    /**
     * Visibility per style: TOP shows the top and bottom split lines, MIDDLE only the bottom split
     * line, BOTTOM only the bottom line, and SINGLE the top split line plus the bottom line. A
     * style matched by none of these hides all three. Each call sets every view, so a reused row
     * keeps nothing from its previous model.
     */
    fun setModel(model: SystemSettingModel) {
        topSplitLineView?.visibility = when(model.splitLineStyle) {
            SplitLineStyle.TOP -> View.VISIBLE
            SplitLineStyle.SINGLE -> View.VISIBLE
            else -> View.GONE
        }
        titleTextView?.text = model.title
        subtitleTextView?.text = model.text
        bottomSplitLineView?.visibility = when(model.splitLineStyle) {
            SplitLineStyle.TOP -> View.VISIBLE
            SplitLineStyle.MIDDLE -> View.VISIBLE
            else -> View.GONE
        }
        bottomLineView?.visibility = when(model.splitLineStyle) {
            SplitLineStyle.BOTTOM -> View.VISIBLE
            SplitLineStyle.SINGLE -> View.VISIBLE
            else -> View.GONE
        }
    }
}
