/*
 * Feeds a RecyclerView with one row per entry of itemModelList. onCreateViewHolder inflates the
 * row layout, and ViewHolder looks up the row's four child views once. onBindViewHolder copies an
 * entry's color resource and three texts into those views and attaches a click handler. The
 * handler reports the bound position to the MyclickListener last passed to setItemClickListener,
 * so the listener may be set before or after rows are shown.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel

/**
 * itemModelList is a public var with no custom setter, so assigning a new list does not refresh
 * the RecyclerView by itself.
 */
class HomeTodaySchudeListViewAdapter(val context: Context, var itemModelList: List<WorkbenchItemPlainModel.ItemModel>) : RecyclerView.Adapter<HomeTodaySchudeListViewAdapter.ViewHolder>() {
    private var itemClickListener: MyclickListener? = null

    fun  setItemClickListener( listener: MyclickListener){
        itemClickListener =listener
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        var itemView: View? = null
        itemView = LayoutInflater.from(context).inflate(R.layout.home_today_schude_list_itemview, parent, false)
            return ViewHolder(itemView)

    }

    override fun getItemCount(): Int {
        return itemModelList.count()
    }

    interface MyclickListener {
        fun onItemClickListener(postion: Int)
    }


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemClickListener?.let {
                    // The position is captured when the row is bound. If no listener has been set,
                    // the click does nothing.
                    itemClickListener?.onItemClickListener(position)
                }
            }
        })
        val itemModel = itemModelList[position]
        // itemModel.color is passed as a resource id, not as a packed color value.
        holder?.bgView?.setBackgroundResource(itemModel.color)
        holder?.timeView?.text = itemModel.statDateField
        holder?.remarkView?.text = itemModel.title
        holder?.rightView?.text = itemModel.subTitle

    }

    class ViewHolder(itemView : View) :  RecyclerView.ViewHolder(itemView){
       val bgView = itemView.findViewById<View>(R.id.schude_background)
        val timeView = itemView.findViewById<TextView>(R.id.schude_time)
        val remarkView = itemView.findViewById<TextView>(R.id.schude_remark)
        val rightView = itemView.findViewById<TextView>(R.id.schude_rightTitle)
    }
}
