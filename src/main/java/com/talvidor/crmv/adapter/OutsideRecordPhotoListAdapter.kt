/*
 * Shows OutsideRecordPhotoItemModel entries from ArrayAdapter's own list, one
 * OutsideRecordPhotoItemView per row. A recycled view of that class is reused.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.OutsideRecordPhotoItemModel
import com.talvidor.crmv.views.OutsideRecordPhotoItemView

class OutsideRecordPhotoListAdapter(context: Context, objects: List<OutsideRecordPhotoItemModel>) : ArrayAdapter<OutsideRecordPhotoItemModel>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = getItem(position)

        val itemView = convertView as? OutsideRecordPhotoItemView ?: OutsideRecordPhotoItemView(context)
        // If the item is null, setModel is skipped, so a recycled view keeps whatever it showed
        // before.
        item?.let { itemView.setModel(it) }
        return itemView

    }
}
