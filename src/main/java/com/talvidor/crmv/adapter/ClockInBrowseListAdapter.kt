/*
 * Feeds clock-in browse rows to a list widget, drawing each one with ClockInBrowseItemView and
 * forwarding a tap on one of a row's days, together with that row's model, to the single handler
 * set through bindItemDayClick. getCount and getItem read modelList, which setModelList replaces
 * as a whole before asking the widget to redraw.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.ClockInBrowseItemDayModel
import com.talvidor.crmv.viewModels.ClockInBrowseItemModel
import com.talvidor.crmv.views.ClockInBrowseItemView

class ClockInBrowseListAdapter(context: Context, objects: List<ClockInBrowseItemModel>) :
    ArrayAdapter<ClockInBrowseItemModel>(context, 0, objects) {

    private var modelList: List<ClockInBrowseItemModel> = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): ClockInBrowseItemModel {
        return modelList[position]
    }

    private var itemDayClickHandler: ((ClockInBrowseItemModel, ClockInBrowseItemDayModel) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = getItem(position)
        val view = (convertView as? ClockInBrowseItemView) ?: ClockInBrowseItemView(context)
        view.setModel(model)
        // The click is rebound on every call because a recycled view still holds the closure of
        // its earlier row; the handler is read at tap time, so taps are dropped while none is set.
        view.bindDayClick {
            itemDayClickHandler?.invoke(model, it)
        }
        return view
    }

    fun setModelList(modelList: List<ClockInBrowseItemModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

    fun bindItemDayClick(handler: (ClockInBrowseItemModel, ClockInBrowseItemDayModel) -> Unit) {
        itemDayClickHandler = handler
    }
}
