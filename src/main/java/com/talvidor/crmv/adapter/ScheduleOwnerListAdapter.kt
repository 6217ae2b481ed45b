/*
 * Fills rows from ScheduleOwnerListItemModel items and reuses recycled rows through a ViewHolder
 * stored in the view's tag. If the layout lacks title_text_view or subtitle_text_view, the safe
 * casts leave that holder field null and its text is skipped.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.model.ScheduleOwnerListItemModel

/**
 * Rows of the schedule owner search: the employee's name with the department below it.
 */
class ScheduleOwnerListAdapter(context: Context, private val resource: Int, objects: List<ScheduleOwnerListItemModel>) : ArrayAdapter<ScheduleOwnerListItemModel>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        var holder = convertView?.tag as? ViewHolder
        // A recycled view whose tag is not a ViewHolder is handled like no view, and a fresh row
        // is inflated.
        if (view == null || holder == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false)
            holder = ViewHolder(
                view.findViewById<View>(R.id.title_text_view) as? TextView,
                view.findViewById<View>(R.id.subtitle_text_view) as? TextView
            )
            view.tag = holder
        }
        val model = getItem(position)
        holder.title?.text = model?.title
        holder.subtitle?.text = model?.subtitle
        // Non-null here: either convertView, or the row inflated above.
        return view!!
    }

    private data class ViewHolder(val title: TextView?, val subtitle: TextView?)
}
