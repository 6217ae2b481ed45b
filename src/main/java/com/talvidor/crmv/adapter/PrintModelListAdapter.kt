/*
 * Feeds a list of PrintModelModel items to a list view, showing each item's name in a row inflated
 * from print_model_item, with the row's TextView cached in a holder on its tag. getCount and
 * getItem read the adapter's own modelList, so updateModelList replaces that list and asks
 * attached views to redraw.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.PrintModelModel

class PrintModelListAdapter (context: Context, objects: List<PrintModelModel>): ArrayAdapter<PrintModelModel>(context, 0, objects) {

    private var modelList: List<PrintModelModel> = objects

    override fun getCount(): Int {
        return modelList.size;
    }

    override fun getItem(position: Int): PrintModelModel {
        return modelList[position];
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view = convertView
        var holder = convertView?.tag as? ViewHolder
        // A recycled row with no ViewHolder tag is treated like a missing row and inflated anew.
        if (view == null || holder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.print_model_item, parent, false);
            holder = ViewHolder(view.findViewById(R.id.title_text_view) as? TextView);
            view?.tag = holder;
        }

        val model = getItem(position)
        holder?.titleTextView?.text = model?.name

        return view!!;
    }

    /**
     * Only the adapter's own reference is swapped; ArrayAdapter's internal list keeps the original
     * objects.
     */
    fun updateModelList(modelList: List<PrintModelModel>) {
        this.modelList = modelList
        this.notifyDataSetChanged()
    }

    private data class ViewHolder(val titleTextView: TextView?)


}
