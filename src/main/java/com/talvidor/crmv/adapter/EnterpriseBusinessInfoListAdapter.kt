/*
 * Feeds EnterpriseBusinessInfoListModel items into a ListView, one
 * EnterpriseBusinessInfoListItemView per row, reusing a recycled row view when it is of that type.
 * The rows come from modelList, which starts as the constructor list and is replaced wholesale by
 * updateModelList, which then tells the list to redraw.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.EnterpriseBusinessInfoListModel
import com.talvidor.crmv.views.EnterpriseBusinessInfoListItemView

class EnterpriseBusinessInfoListAdapter(
    context: Context,
    objects: MutableList<EnterpriseBusinessInfoListModel>
) : ArrayAdapter<EnterpriseBusinessInfoListModel>(context, 0, objects) {

    private var modelList: List<EnterpriseBusinessInfoListModel> = objects

    override fun getCount(): Int {
        return modelList.count()
    }

    override fun getItem(position: Int): EnterpriseBusinessInfoListModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = getItem(position)

        val content = (convertView as? EnterpriseBusinessInfoListItemView) ?: EnterpriseBusinessInfoListItemView(context)
        content.setModel(model)
        // count resolves to getCount, so with 5 models only position 4 is flagged as last.
        content.isLast = position == count - 1

        return content
    }

    fun updateModelList(modelList: List<EnterpriseBusinessInfoListModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }
}
