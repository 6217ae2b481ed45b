/*
 * Shows work-menu groups as WorkMenuGroupView rows over a private mutable copy of the groups. A
 * group view asks to open or update itself through bindOpenGroup, which swaps the group at
 * model.index and redraws. Menu item taps go to the callback set by bindSelectItem.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel
import com.talvidor.crmv.views.WorkMenuGroupView

class WorkListAdapter(context: Context, objects: List<WorkMenuGroupModel>) : ArrayAdapter<WorkMenuGroupModel>(context, 0, objects) {
    private var modelList: MutableList<WorkMenuGroupModel> = objects.toMutableList()

    private var selectItemHandle: ((item: WorkMenuModel) -> Unit)? = null
    fun bindSelectItem(handle: ((item: WorkMenuModel) -> Unit)) {
        selectItemHandle = handle
    }

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): WorkMenuGroupModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (convertView.takeIf { it is WorkMenuGroupView } as? WorkMenuGroupView
                ?: WorkMenuGroupView(context)).apply {
                    // True only when there is exactly one group. For example, with three groups
                    // the last flag is set for position 2 alone.
                    if (modelList.size == 1) {
                        setIsOneGroup(true)
                    }
                    setIsLast(position == modelList.size - 1)
                    setModel(getItem(position))
                    // Handlers are rebound on every call, so a recycled view updates and reports
                    // for its current group.
                    bindOpenGroup {
                        updateModel(it)
                    }
                    bindSelectItem {
                        selectItemHandle?.invoke(it)
                    }
                }
    }

    /**
     * Uses model.index as the list position. An index at or beyond the list size is ignored, with
     * no redraw.
     */
    fun updateModel(model: WorkMenuGroupModel) {
        if (modelList.size > model.index) {
            modelList[model.index] = model
            notifyDataSetChanged()
        }
    }

}
