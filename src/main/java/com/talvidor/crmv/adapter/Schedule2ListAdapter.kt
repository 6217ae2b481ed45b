/*
 * Renders ScheduleDayItemModel items as schedule rows, each with a coloured dot, a time, a title
 * and a subtitle. A row's four looked-up views are kept in a holder on the view tag, so recycled
 * rows skip the lookups. Items come from ArrayAdapter's own storage, so the constructor list and
 * ArrayAdapter calls decide what is shown. The resource argument only reaches ArrayAdapter, and
 * getView inflates schedule_day_item.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.ScheduleDayItemModel

class Schedule2ListAdapter(context: Context, resource: Int, objects: List<ScheduleDayItemModel>) : ArrayAdapter<ScheduleDayItemModel>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        var holder = convertView?.tag as? ViewHolder
        // If either the row or its holder is missing, a fresh row is inflated, so the holder's
        // views always belong to the returned row.
        if (view == null || holder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.schedule_day_item, parent, false)
            holder = ViewHolder(
                leftDotView = view?.findViewById(R.id.left_dot_view) as? View,
                timeTextView = view?.findViewById(R.id.time_text_view) as? TextView,
                titleTextView = view?.findViewById(R.id.title_text_view) as? TextView,
                subtitleTextView = view?.findViewById(R.id.subtitle_text_view) as? TextView
            )
            view?.tag = holder
        }

        val model = getItem(position)
        holder?.leftDotView?.let{
            // A leftDotStyle of 1 picks the style1 shape; any other value, or a null model, falls
            // back to the style2 shape.
            it.background = if (model?.leftDotStyle == 1) context.resources.getDrawable(R.drawable.schedule_day_item_left_dot_style1_shape) else context.resources.getDrawable(R.drawable.schedule_day_item_left_dot_style2_shape)
        }
        holder?.timeTextView?.text = model?.timeStr
        holder?.titleTextView?.text = model?.title
        holder?.subtitleTextView?.text = model?.subtitle

        return view ?: View(context)
    }

    private data class ViewHolder(val leftDotView: View?,
                                  val timeTextView: TextView?,
                                  val titleTextView: TextView?,
                                  val subtitleTextView: TextView?)

}
