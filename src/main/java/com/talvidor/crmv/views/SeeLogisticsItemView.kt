/*
 * Shows one entry of a logistics timeline from an inflated layout. setModel copies the model's
 * content and time into two text views and hides the top connector line for entries flagged as
 * new.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel

class SeeLogisticsItemView: RelativeLayout{
    constructor(context: Context):super(context) {
        initLayout(context)
    }
    constructor(context: Context,attrs:AttributeSet):super(context,attrs) {
        initLayout(context)
    }

    private var topVerticalLine:View? = null
    private var titleTextView:TextView? = null
    private var subtitleTextView:TextView? = null

    private fun initLayout(context:Context){
        LayoutInflater.from(context).inflate(R.layout.see_logistics_item_view,this)
        topVerticalLine = findViewById(R.id.top_vertical_line_view)
        titleTextView = findViewById(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById(R.id.subtitle_text_view) as? TextView

    }
    fun setModel(model: SeeLogisticsItemModel){
        // GONE rather than INVISIBLE, so a new entry gives up the line's space; every other entry
        // shows it.
        topVerticalLine?.visibility = if (model.isNew) View.GONE else View.VISIBLE
        titleTextView?.text = model.content
        subtitleTextView?.text = model.time
    }
}
