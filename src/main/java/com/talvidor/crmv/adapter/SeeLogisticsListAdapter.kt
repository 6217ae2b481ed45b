/*
 * Shows logistics entries, reusing a SeeLogisticsItemView when the list hands one back and filling
 * it from the item at that position.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel
import com.talvidor.crmv.views.SeeLogisticsItemView

class SeeLogisticsListAdapter(context: Context, objects: List<SeeLogisticsItemModel>) : ArrayAdapter<SeeLogisticsItemModel>(context, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (convertView.takeIf { it is SeeLogisticsItemView } as? SeeLogisticsItemView
                ?: SeeLogisticsItemView(context)).apply {
                    // If the superclass returns no item here, setModel is skipped and a recycled
                    // view keeps its earlier content.
                    getItem(position)?.also { setModel(it) }
                }
    }
}
