/*
 * Renders one list row with an icon, a title and three separator lines. The split style in the
 * model decides which separator lines show. The constructors inflate the layout and fill the view
 * fields. setModel then writes all of them, and it resets all three lines on every call, so a
 * recycled view shows no leftover lines.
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
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemSplitStyle

class MineListItemView : RelativeLayout{

    private var topSplitLineView: View? = null
    private var leftImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var splitLineView: View? = null
    private var bottomSplitLineView: View? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context){

        LayoutInflater.from(context).inflate(R.layout.mine_list_item_view, this)

        topSplitLineView = findViewById(R.id.top_split_line_view)
        leftImageView = findViewById<View>(R.id.left_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        splitLineView = findViewById(R.id.split_line_view)
        bottomSplitLineView = findViewById(R.id.bottom_split_line_view)
    }

    /**
     * The split style maps to the lines like this: TOP shows the top and middle lines, MIDDLE
     * shows only the middle line, BOTTOM shows only the bottom line, and SINGLE shows the top and
     * bottom lines. For example, a group styled TOP, MIDDLE, BOTTOM gets a line above its first
     * row, middle lines under the first two rows, and a line below the last row.
     */
    fun setModel(model: MineListItemModel){
        leftImageView?.setImageResource(model.icon)
        titleTextView?.text = model.title

        topSplitLineView?.visibility = if(model.splitStyle == MineListItemSplitStyle.TOP || model.splitStyle == MineListItemSplitStyle.SINGLE) View.VISIBLE else View.GONE
        splitLineView?.visibility = if(model.splitStyle == MineListItemSplitStyle.TOP || model.splitStyle == MineListItemSplitStyle.MIDDLE) View.VISIBLE else View.GONE
        bottomSplitLineView?.visibility = if(model.splitStyle == MineListItemSplitStyle.BOTTOM || model.splitStyle == MineListItemSplitStyle.SINGLE) View.VISIBLE else View.GONE
    }
}
