/*
 * Draws a vertical timeline of location-track summary entries. Each row shows a time and one of
 * three panels chosen by the entry's state: on-line with a title and subtitle, off-line with a
 * note, or moving with a note. Views are inflated from emp_locus_summary_item, and their lookups
 * are cached in a holder stored in the tag. Row contents come from the base adapter's own list
 * through getItem, while modelList, set from the same constructor list, is read only to find the
 * last row.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.EmpLocusSummaryModel

class EmpLocusSummaryAdapter(context: Context, objects: List<EmpLocusSummaryModel>) : ArrayAdapter<EmpLocusSummaryModel>(context, 0, objects) {
    private var modelList: List<EmpLocusSummaryModel> = objects

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        var viewHolder = (convertView?.tag) as? ViewHolder
        // A missing view, or a tag that is not this holder, triggers a fresh inflate; any id not
        // found leaves that holder field null, and each later write to it is skipped by the safe
        // call.
        if (view == null || viewHolder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.emp_locus_summary_item, parent, false)
            val timeTextView = view.findViewById<View>(R.id.time_text_view) as? TextView
            val onLineLayout = view.findViewById<View>(R.id.on_line_layout) as? RelativeLayout
            val topVerticalLineView = view.findViewById<View>(R.id.top_vertical_line_view)
            val bottomVerticalLineView = view.findViewById<View>(R.id.bottom_vertical_line_view)
            val titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView
            val subtitleTextView = view.findViewById<View>(R.id.subtitle_text_view) as? TextView
            val offLineLayout = view.findViewById<View>(R.id.off_line_layout) as? RelativeLayout
            val offLineTextView = view.findViewById<View>(R.id.off_line_text_view) as? TextView
            val moveLayout = view?.findViewById<RelativeLayout>(R.id.move_layout)
            val moveTextView = view?.findViewById<TextView>(R.id.move_text_view)

            viewHolder = ViewHolder(timeTextView, onLineLayout, topVerticalLineView, bottomVerticalLineView, titleTextView, subtitleTextView, offLineLayout, offLineTextView, moveLayout, moveTextView)
            view?.tag = viewHolder
        }

        // A blank view is returned when the stored item at this position is null.
        val model: EmpLocusSummaryModel = getItem(position) ?: return View(context)
        // The connector is hidden above the first row and below the last, so the timeline has open
        // ends; with three rows, row 0 lacks the top line, row 2 lacks the bottom line and row 1
        // keeps both, while a single row hides both.
        viewHolder.topVerticalLineView?.visibility = if (position == 0) View.GONE else View.VISIBLE
        viewHolder.bottomVerticalLineView?.visibility = if (position == modelList.size - 1) View.GONE else View.VISIBLE


        viewHolder.timeTextView?.text = model.timeText
        // Each branch sets the visibility of all three panels, since a recycled view may still
        // show the panel from its previous state.
        when(model.locusState) {
            EmpLocusSummaryModel.LocusState.ON_LINE -> {
                viewHolder.onLineLayout?.visibility = View.VISIBLE
                viewHolder.offLineLayout?.visibility = View.GONE
                viewHolder.moveLayout?.visibility = View.GONE
                viewHolder.titleTextView?.text = model.title
                viewHolder.subtitleTextView?.text = model.subtitle
                // Both colours are set in either case, so a row that was red before being recycled
                // goes back to black and gray.
                if (model.outOfWorkSpace) {
                    viewHolder.titleTextView?.setTextColor(Color.RED)
                    viewHolder.subtitleTextView?.setTextColor(Color.RED)
                } else {
                    viewHolder.titleTextView?.setTextColor(Color.BLACK)
                    viewHolder.subtitleTextView?.setTextColor(Color.GRAY)
                }
            }
            EmpLocusSummaryModel.LocusState.OFF_LINE -> {
                viewHolder.onLineLayout?.visibility = View.GONE
                viewHolder.offLineLayout?.visibility = View.VISIBLE
                viewHolder.moveLayout?.visibility = View.GONE
                viewHolder.offLineTextView?.text = model.offLineText
            }
            EmpLocusSummaryModel.LocusState.MOVE -> {
                viewHolder.onLineLayout?.visibility = View.GONE
                viewHolder.offLineLayout?.visibility = View.GONE
                viewHolder.moveLayout?.visibility = View.VISIBLE
                viewHolder.moveTextView?.text = model.moveText
            }
        }
        return view ?: View(context)
    }

    private data class ViewHolder(
            val timeTextView: TextView?,
            val onLineLayout: RelativeLayout?,
            val topVerticalLineView: View?,
            val bottomVerticalLineView: View?,
            val titleTextView: TextView?,
            val subtitleTextView: TextView?,
            val offLineLayout: RelativeLayout?,
            val offLineTextView: TextView?,
            val moveLayout: RelativeLayout?,
            val moveTextView: TextView?
    )

}
