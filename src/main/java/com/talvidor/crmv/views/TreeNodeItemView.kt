/*
 * Renders one row of a tree list: an indent marker chosen by rank, an expand arrow for nodes with
 * children, a title and a loading spinner. setModel keeps a reference to the model and derives
 * every visibility from it. Tapping the arrow flips isOpen on that same model object and hands it
 * to the callback from bindOpen. The arrow image only changes when setModel is called again.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.TreeNodeModel

/**
 * Describe: 这是一个树节点的item
 */
class TreeNodeItemView : LinearLayout {

    /**
     * One of these six views is made visible per rank to produce the indentation.
     */
    private var firstRankView: View? = null
    private var secondRankView: View? = null
    private var thirdRankView: View? = null
    private var fourthRankView: View? = null
    private var fifthRankView: View? = null
    private var sixthRankView: View? = null
    private var contentLayout: RelativeLayout? = null
    private var openImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var loadingProgressBar: ProgressBar? = null

    /**
     * Held so the arrow's click listener can change the bound model. It is null before the first
     * setModel, so taps then do nothing.
     */
    private var model: TreeNodeModel? = null

    private var openHandle: ((TreeNodeModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.tree_node_item_view, this)
        this.firstRankView = this.findViewById(R.id.first_rank_view)
        this.secondRankView = this.findViewById(R.id.second_rank_view)
        this.thirdRankView = this.findViewById(R.id.third_rank_view)
        this.fourthRankView = this.findViewById(R.id.fourth_rank_view)
        this.fifthRankView = this.findViewById(R.id.fifth_rank_view)
        this.sixthRankView = this.findViewById(R.id.sixth_rank_view)
        this.contentLayout = this.findViewById<View>(R.id.content_layout) as? RelativeLayout
        this.openImageView = this.findViewById<View>(R.id.open_image_view) as? ImageView
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.loadingProgressBar = this.findViewById<View>(R.id.loading_progress_bar) as? ProgressBar

        this.openImageView?.setOnClickListener {
            this.model?.let {
                // Taps are ignored for nodes without children. setModel also hides the arrow for
                // those nodes.
                if (it.haveChildren) {
                    // The model is changed in place, so any other holder of this TreeNodeModel
                    // sees the new isOpen. The view does not redraw here.
                    it.isOpen = !it.isOpen
                    this.openHandle?.invoke(it)
                }
            }
        }
    }

    fun setModel(model: TreeNodeModel) {
        this.model = model
        this.firstRankView?.visibility = if (model.rank == 1) View.VISIBLE else View.GONE
        this.secondRankView?.visibility = if (model.rank == 2) View.VISIBLE else View.GONE
        this.thirdRankView?.visibility = if (model.rank == 3) View.VISIBLE else View.GONE
        this.fourthRankView?.visibility = if (model.rank == 4) View.VISIBLE else View.GONE
        this.fifthRankView?.visibility = if (model.rank == 5) View.VISIBLE else View.GONE
        // Every rank from 6 up shares the sixth marker. For example, rank 8 indents like rank 6. A
        // rank of 0 or below shows no marker at all.
        this.sixthRankView?.visibility = if (model.rank >= 6) View.VISIBLE else View.GONE
        if (model.haveChildren) {
            this.openImageView?.visibility = View.VISIBLE
            // The highlighted arrow marks an expanded node, and the plain arrow a collapsed one.
            this.openImageView?.setImageResource(if (model.isOpen) R.mipmap.down_arrow_selected else R.mipmap.down_arrow)
        } else {
            this.openImageView?.visibility = View.GONE
        }
        this.titleTextView?.text = model.title
        // The spinner depends only on isLoading, independent of whether the node has children.
        this.loadingProgressBar?.visibility = if (model.isLoading) View.VISIBLE else View.GONE
    }

    fun bindOpen(handle: (TreeNodeModel) -> Unit) {
        this.openHandle = handle
    }

    /**
     * Passes the dp value and this view's context to DeviceHelper.getPixel and returns its result.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(this.context, dpValue)
    }
}
