/*
 * Shows audit-process steps as two kinds of row, chosen by each model's isTitle flag. A title row
 * is inflated fresh every time and shows only the title. An item row is reused when the recycled
 * view carries a ViewHolder, and its four text fields are filled from the model. A position with
 * no item gets an empty View.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.ShowAuditProcessItemModel

class ShowAuditProcessListAdapter(context: Context, objects: List<ShowAuditProcessItemModel>) : ArrayAdapter<ShowAuditProcessItemModel>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = getItem(position)
        if (model != null) {
            if (model.isTitle) {
                // Title rows ignore convertView and carry no ViewHolder tag. When one is later
                // recycled for an item row, it fails the tag check below and an item layout is
                // inflated instead.
                return LayoutInflater.from(context).inflate(R.layout.show_audit_process_title_view, parent, false).apply {
                    (findViewById<View>(R.id.title_text_view) as? TextView)?.text = model.title
                }
            }
            val view: View
            val titleTextView: TextView?
            val subtitleTextView: TextView?
            val rightTextView: TextView?
            val contentTextView: TextView?
            if (convertView == null || convertView.tag !is ViewHolder) {
                view = LayoutInflater.from(context).inflate(R.layout.show_audit_process_item_view, parent, false)
                titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView
                subtitleTextView = view.findViewById<View>(R.id.subtitle_text_view) as? TextView
                rightTextView = view.findViewById<View>(R.id.right_text_view) as? TextView
                contentTextView = view.findViewById<View>(R.id.content_text_view) as? TextView
                view.tag = ViewHolder(titleTextView, subtitleTextView, rightTextView, contentTextView)
            } else {
                view = convertView
                val holder = convertView.tag as ViewHolder
                titleTextView = holder.titleTextView
                subtitleTextView = holder.subtitleTextView
                rightTextView = holder.rightTextView
                contentTextView = holder.contentTextView
            }
            titleTextView?.text = model.title
            subtitleTextView?.text = model.subtitle
            rightTextView?.text = model.rightTitle
            contentTextView?.text = model.content
            return view
        }
        // An empty placeholder, so the list still gets a view when the superclass returns no item.
        return View(context)
    }

    /**
     * Caches the four TextViews, each of which is null if the layout lacks that id, so binding
     * does not look them up again.
     */
    private data class ViewHolder(val titleTextView: TextView?, val subtitleTextView: TextView?, val rightTextView: TextView?, val contentTextView: TextView?)
}
