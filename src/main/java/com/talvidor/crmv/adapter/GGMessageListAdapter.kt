/*
 * Backs a list widget with GGMessageListItemModel entries, rendering each entry in a
 * GGMessageListItemView.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.GGMessageListItemModel
import com.talvidor.crmv.views.GGMessageListItemView

/**
 * 公告 list
 */

public class GGMessageListAdapter(context: Context, objects: List<GGMessageListItemModel>) : ArrayAdapter<GGMessageListItemModel>(context, 0, objects) {
    /**
     * The count and the items come from this list rather than from ArrayAdapter's own storage.
     */
    private val modelList: List<GGMessageListItemModel> = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): GGMessageListItemModel {

        return modelList.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val entity = getItem(position)
        // A recycled view is reused only if it is a GGMessageListItemView; otherwise a new one is
        // created, and either way it is given the current model.
        var v = convertView as? GGMessageListItemView

        if (v == null) {
            v = GGMessageListItemView(context)
        }
        v.setModel(getItem(position))
        return v
    }
}
