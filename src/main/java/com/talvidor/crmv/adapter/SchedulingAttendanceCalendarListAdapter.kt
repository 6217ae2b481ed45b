/*
 * Shows a day's shifts as list rows, with the shift name as title and its time range as subtitle.
 * Each inflated row caches its two TextViews in a ViewHolder on the view tag, and a recycled row
 * without such a holder is inflated again; items come from ArrayAdapter's own storage.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SchedulingAttendanceCalendarDayModel

class SchedulingAttendanceCalendarListAdapter(context: Context, objects: List<SchedulingAttendanceCalendarDayModel.ShiftsModel>) : ArrayAdapter<SchedulingAttendanceCalendarDayModel.ShiftsModel>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view = convertView;
        var holder = convertView?.tag as? ViewHolder;

        if (view == null || holder == null){
            view = LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_calendar_list_item, parent, false);
            holder = ViewHolder(
                title = view?.findViewById(R.id.title_text_view) as? TextView,
                subTitle = view?.findViewById(R.id.subtitle_text_view) as? TextView
            )
            view?.tag = holder
        }

        val model = getItem(position)
        holder?.title?.text = model?.name
        // Start and end times are joined by a tilde, so 09:00 and 18:00 give "09:00~18:00"; a null
        // value appears as the text null.
        holder?.subTitle?.text = "${model?.startTime}~${model?.endTime}"

        return view!!;
    }

    private data class ViewHolder(val title: TextView?, val subTitle: TextView?)

}
