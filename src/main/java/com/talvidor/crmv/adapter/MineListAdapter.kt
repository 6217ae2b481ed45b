/*
 * Builds rows for MineListItemModel entries. Entries of type EMPTY get a plain inflated layout,
 * and every other entry gets a MineListItemView filled from its model. Count and items come from
 * modelList, which is the constructor's list reference itself, not a copy.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemType
import com.talvidor.crmv.views.MineListItemView

class MineListAdapter(context: Context, objects: List<MineListItemModel>) : ArrayAdapter<MineListItemModel>(context, 0, objects) {

    private val modelList = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): MineListItemModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // EMPTY rows are inflated anew on every call, and convertView is never reused for them.
        if(getItem(position)?.itemType == MineListItemType.EMPTY) {
            return LayoutInflater.from(context).inflate(R.layout.mine_list_empty_item_view, parent, false)
        }

        // A recycled EMPTY layout is not a MineListItemView, so the safe cast yields null and a
        // new item view is created instead.
        val itemView = convertView?.let { it as? MineListItemView } ?: MineListItemView(context)
        itemView.setModel(getItem(position))
        return itemView
    }
}
