/*
 * Shows system settings, picking a row view by each model's style: NORMAL, SWITCH or SELECT get
 * their own item view, and any other style gets an empty layout. The rows come from modelList,
 * which setModelList swaps out wholesale. Toggles on switch rows reach the screen through the
 * single callback set with bindItemSwitch.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.views.SystemSettingNormalItem
import com.talvidor.crmv.views.SystemSettingSelectItem
import com.talvidor.crmv.views.SystemSettingSwitchItem

class SystemSettingAdapter(context: Context, objects: List<SystemSettingModel>) : ArrayAdapter<SystemSettingModel>(context, 0, objects) {
    /**
     * Keeps the caller's list itself, not a copy, so changes made to it outside are shown after
     * the next redraw.
     */
    private var modelList = objects

    private var itemSwitchHandle: ((model: SystemSettingModel, isChecked: Boolean) -> Unit)? = null
    fun bindItemSwitch(handle: ((model: SystemSettingModel, isChecked: Boolean) -> Unit)) {
        itemSwitchHandle = handle
    }

    fun setModelList(modelList: List<SystemSettingModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): SystemSettingModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = getItem(position)
        return when (model.style) {
            // Each style reuses convertView only when it is the matching view class, so a row
            // recycled from another style is replaced.
            SystemSettingModel.Style.NORMAL -> (convertView.takeIf { it is SystemSettingNormalItem } as? SystemSettingNormalItem
                    ?: SystemSettingNormalItem(context)).apply {
                        setModel(model)
                    }
            SystemSettingModel.Style.SWITCH -> (convertView.takeIf { it is SystemSettingSwitchItem } as? SystemSettingSwitchItem
                    ?: SystemSettingSwitchItem(context)).apply {
                        setModel(model)
                        // Rebound on every call, so that a recycled switch row reports the model
                        // now at this position rather than the one it first showed.
                        bindSwitch { isChecked ->
                            itemSwitchHandle?.invoke(model, isChecked)
                        }
                    }
            SystemSettingModel.Style.SELECT -> (convertView.takeIf { it is SystemSettingSelectItem } as? SystemSettingSelectItem
                    ?: SystemSettingSelectItem(context)).apply {
                        setModel(model)
                    }
            else -> LayoutInflater.from(context).inflate(R.layout.mine_list_empty_item_view, parent, false)
        }
    }
}
