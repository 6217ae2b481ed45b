/*
 * Shows a list of plain strings, one per row, in an inflated layout whose title TextView is cached
 * in the row's tag.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvidor.crmv.R

class SettingServerHistoryListAdapter(context: Context, objects: List<String>) : ArrayAdapter<String>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val titleTextView: TextView?
        if (convertView == null || convertView.tag !is TextView) {
            view = LayoutInflater.from(context).inflate(R.layout.setting_server_history_item, parent, false)
            // If the layout has no such TextView, the tag stays null, the next call re-inflates,
            // and the text is simply not set.
            titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView
            view.tag = titleTextView
        } else {
            view = convertView
            titleTextView = convertView.tag as TextView
        }
        titleTextView?.text = getItem(position)
        return view
    }
}
