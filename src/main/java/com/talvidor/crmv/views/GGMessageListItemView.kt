/*
 * Renders one message-list row. The layout is inflated once at construction, and setModel copies a
 * GGMessageListItemModel's icon, title, content and time into the row and shows or hides the
 * unread badge. Every call overwrites all of these views, so the same row can be handed a new
 * model without being cleared first.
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
import com.talvidor.crmv.viewModels.GGMessageListItemModel

class GGMessageListItemView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private var topSplitLineView: View? = null
    private var bottomSplitLineView: View? = null
    private var splitLineView: View? = null
    private var leftImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var contentTextView: TextView? = null
    private var timeView: TextView? = null
    private var numView: TextView? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.gg_message_list_item_view, this)
        this.topSplitLineView = findViewById(R.id.top_split_line_view)
        this.leftImageView = findViewById(R.id.left_image_view) as? ImageView
        this.titleTextView = findViewById(R.id.title_text_view) as? TextView
        this.splitLineView = findViewById(R.id.split_line_view)
        this.bottomSplitLineView = findViewById(R.id.bottom_split_line_view)
        this.numView = findViewById<TextView>(R.id.unread_msg_number)
        this.contentTextView = this.findViewById<TextView>(R.id.content_text_view)
        this.timeView = this.findViewById<TextView>(R.id.time_text_view)
    }

    /**
     * model.icon goes to setImageResource, so it has to be a drawable resource id.
     */
    fun setModel(model: GGMessageListItemModel) {
        this.leftImageView?.setImageResource(model.icon)
        this.titleTextView?.text = model.title
        this.contentTextView?.text = model.content
        this.timeView?.text = model.time
        // A count of 0 or below removes the badge from layout (GONE, not INVISIBLE). For example,
        // badgeNum 3 shows "3" and makes the badge visible again even after an earlier call hid
        // it.
        if (model.badgeNum<=0) {
            numView?.visibility=View.GONE
        }else{
            numView?.text=model.badgeNum.toString()
            numView?.visibility=View.VISIBLE
        }
    }
}
