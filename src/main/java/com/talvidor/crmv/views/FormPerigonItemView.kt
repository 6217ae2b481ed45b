/*
 * Builds one square tile of the selection panel: an icon centred near the top and a one-line title
 * below it, both sized as fractions of the width and height given at construction. setModel only
 * fills those two views and can be called again to show a different item.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.helper.PerigonHelper

class FormPerigonItemView : RelativeLayout {
    constructor(context: Context, itemWidth: Int, itemHeight: Int): super(context){
        this.initLayout(context, itemWidth, itemHeight)
    }
    /**
     * The XML path passes 0 for both sizes, so the icon and the title band get zero size and zero
     * margins.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        this.initLayout(context, 0, 0)
    }

    private var iconImageView: ImageView? = null
    private var titleTextView: TextView? = null

    private fun initLayout(context: Context, itemWidth: Int, itemHeight: Int) {
        LayoutInflater.from(context).inflate(R.layout.form_perigon_item_view, this)

        // The icon side is 30% of the item width; for a width of 300 the icon is 90 by 90.
        val iconSize = (itemWidth * 0.3).toInt()

        iconImageView = ImageView(context)
        val imageParams = RelativeLayout.LayoutParams(iconSize, iconSize)
        imageParams.topMargin = (itemHeight * 0.2).toInt()
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        this.addView(iconImageView, imageParams)

        // For a height of 300 the title starts at 180, and titleLeftMargin (120) is used as the
        // title's height, not as a margin.
        val titleTopMargin = (itemHeight * 0.6).toInt()
        val titleLeftMargin = (itemHeight * 0.4).toInt()

        titleTextView = TextView(context)
        titleTextView?.textSize = 12.0f
        titleTextView?.setTextColor(Color.BLACK)
        titleTextView?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        val textLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleLeftMargin)
        textLayoutParams.topMargin = titleTopMargin
        this.addView(titleTextView, textLayoutParams)
    }

    fun setModel(model: PerigonItemModel) {
        // The icon resource is looked up from the module id through PerigonHelper.
        iconImageView?.setImageResource(PerigonHelper.getPerigonIcon(model.moduleId))
        // The record count is added in brackets with no space, so title "Tasks" with recordNumber
        // 3 shows "Tasks(3)".
        titleTextView?.text = model.title + "(${model.recordNumber})"
    }
}
