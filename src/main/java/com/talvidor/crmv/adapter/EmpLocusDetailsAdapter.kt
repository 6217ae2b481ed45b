/*
 * Shows location-track detail rows, each with a time and a place name, inflated from
 * emp_locus_details_item with their view lookups cached in a holder kept in the view's tag.
 * getCount and getItem read modelList rather than the list the base adapter was built with, so
 * setModelList changes what is shown and then triggers a redraw.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.viewModels.EmpLocusDetailsModel

class EmpLocusDetailsAdapter(context: Context, objects: List<EmpLocusDetailsModel>) :
    ArrayAdapter<EmpLocusDetailsModel>(context, 0, objects) {

    private var modelList: List<EmpLocusDetailsModel> = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): EmpLocusDetailsModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        var viewHolder = (convertView?.tag) as? ViewHolder
        // The layout is inflated again when there is no view to recycle or when the recycled
        // view's tag is not this holder; otherwise the cached lookups are reused.
        if (view == null || viewHolder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.emp_locus_details_item, parent, false)
            val timeTextView = view.findViewById<View>(R.id.time_text_view) as? TextView
            val titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView

            viewHolder = ViewHolder(timeTextView, titleTextView)
            view.tag = viewHolder
        }

        val model = getItem(position)
        // A null date writes an empty string, so a recycled row does not keep the previous row's
        // time; non-null times use the hour-minute pattern.
        viewHolder.timeTextView?.text = model.locusDate?.toStringOfHmPattern() ?: ""
        viewHolder.titleTextView?.text = model.location

        return view ?: View(context)
    }

    private data class ViewHolder(
        val timeTextView: TextView?,
        val titleTextView: TextView?
    )

    fun setModelList(modelList: List<EmpLocusDetailsModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }
}
