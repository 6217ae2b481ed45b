/*
 * Shows rows described by string maps, reading the keys "title", "detailTitle" and "isSelct" from
 * each. setData replaces the contents of arrStr and refreshes the list. onCreateViewHolder
 * inflates the row layout, and PioViewHolder.setTitle paints the row and both texts blue when the
 * entry is marked selected and white otherwise. Row clicks are reported by position to
 * listListener, which can be assigned directly or through setMyListener.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R

class PioRecyclerAdapter(val context: Context) : RecyclerView.Adapter<PioRecyclerAdapter.PioViewHolder>() {

    private var itemClickHandle: ((item: Map<String, String>) -> Unit)? = null
    var listListener: PioclickListener? = null
    /**
     * arrStr is public and mutable, but editing it directly does not refresh the RecyclerView;
     * setData does.
     */
    var arrStr = ArrayList<Map<String, String>>()

    fun setMyListener(listener: PioclickListener) {
        this.listListener = listener
    }

    interface PioclickListener {
        fun clickItme(position: Int)
    }

    fun setData(arr: List<Map<String, String>>) {
        arrStr.clear()
        arrStr.addAll(arr)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PioRecyclerAdapter.PioViewHolder? {
        val itemView = LayoutInflater.from(context).inflate(R.layout.baidu_poi_gg_item, parent, false)
        return PioViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrStr.size
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: PioRecyclerAdapter.PioViewHolder?, position: Int) {
        holder?.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is captured at bind time. If no listener is set, the click does
                // nothing.
                listListener?.clickItme(position)
            }
        })

        var map = arrStr[position]
        holder?.setTitle(map)

    }

    class PioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.title_text_view_gg)
        val detailTitleView = itemView.findViewById<TextView>(R.id.detail_title_text_view_gg)

        fun setTitle( dic:Map<String, String>) {
            // A missing "title" or "detailTitle" key gives null, which leaves that TextView empty.
            titleView.setText(dic.get("title"))
            detailTitleView.setText(dic.get("detailTitle"))
            // Kotlin's nullable String.equals returns false for a missing key, so the row goes
            // white. Only the exact string "true" selects a row; for example, "TRUE" does not.
            if(dic.get("isSelct").equals("true")){
                // Both branches set all three backgrounds, so a recycled row never keeps the
                // previous entry's color.
                itemView.setBackgroundResource(R.color.btn_blue_normal)
                titleView.setBackgroundResource(R.color.btn_blue_normal)
                detailTitleView.setBackgroundResource(R.color.btn_blue_normal)
            }else{
                itemView.setBackgroundResource(R.color.white)
                titleView.setBackgroundResource(R.color.white)
                detailTitleView.setBackgroundResource(R.color.white)
            }

        }
    }
}
