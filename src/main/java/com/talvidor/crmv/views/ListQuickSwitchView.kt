/*
 * Shows a single-choice list of QuickSwitchModel rows inside an inflated layout and hides itself
 * once a row is tapped or the bottom area is tapped. setModelList resets the selection, shows the
 * list through a new adapter and installs the row-click listener. A tap rebuilds the models so
 * only the tapped row is selected, redraws the list, hides the view and then calls the handler
 * from bindDidSelectItem. Tapping the bottom view hides the view and calls the handler from
 * bindCancel. Both handlers are read at tap time, so they can be bound before or after
 * setModelList.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R

class ListQuickSwitchView : LinearLayout {

    /**
     * Set to 0 by setModelList even when the incoming models mark another row as selected, then
     * set to the tapped position.
     */
    var curSelectedIndex = 0
        private set

    private var modelList: List<QuickSwitchModel> = mutableListOf()

    fun setModelList(modelList: List<QuickSwitchModel>) {
        curSelectedIndex=0
        this.modelList = modelList
        listView?.onItemClickListener=object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                curSelectedIndex = position
                // The models are immutable, so selection changes by mapping to a new list. For
                // example, tapping position 2 of three rows gives the flags false, false, true.
                this@ListQuickSwitchView.modelList = this@ListQuickSwitchView.modelList.mapIndexed { index: Int, qm: QuickSwitchModel ->
                    QuickSwitchModel(qm.title, index == position, qm.value)
                }
                // A new adapter is built because the current one still holds the old list.
                listView?.adapter = QuickSwitchAdapter(this@ListQuickSwitchView.context, R.layout.list_quick_switch_list_item, this@ListQuickSwitchView.modelList)
                visibility = View.GONE
                // The tapped row is always in range here, so the handler always gets the row just
                // marked selected.
                if (this@ListQuickSwitchView.modelList.size > position) {
                    didSelectItemHandle?.let {
                        it(this@ListQuickSwitchView.modelList[position])
                    }
                }
            }
        }
        listView?.adapter = QuickSwitchAdapter(this.context, R.layout.list_quick_switch_list_item, this.modelList)
    }

    private var didSelectItemHandle: ((QuickSwitchModel) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null
    private var listView: ListView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context){
        LayoutInflater.from(context).inflate(R.layout.list_quick_switch_view, this)
        // If the view is missing or is not a ListView, listView stays null and setModelList shows
        // nothing.
        listView = findViewById<View>(R.id.quick_switch_list_view) as? ListView
        findViewById<View>(R.id.bottom_view)?.let {
            it.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    this@ListQuickSwitchView.visibility=View.GONE
                    cancelHandle?.let { it() }
                }

            })
        }
    }

    fun bindDidSelectItem(handle: (QuickSwitchModel) -> Unit) {
        didSelectItemHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }

    private class QuickSwitchAdapter(context: Context, private val resource: Int, objects: List<QuickSwitchModel>) : ArrayAdapter<QuickSwitchModel>(context, resource, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // A recycled row is reused only if its tag holds a ViewHolder. Otherwise a fresh row
            // is inflated.
            var holder:ViewHolder? = convertView?.tag as? ViewHolder
            if (view == null || holder == null) {
                view = LayoutInflater.from(context).inflate(resource, parent, false)
                var iv: ImageView? = view?.findViewById<View>(R.id.item_image_view) as? ImageView
                var tv: TextView? = view?.findViewById<View>(R.id.item_text_view) as? TextView
                holder = ViewHolder(iv,tv)
                view?.tag = holder
            }
            // If the adapter has no item at this position, a blank view is returned in place of
            // the row.
            val item = getItem(position) ?: return View(context)
            if (item.isSelected) {
                holder?.imageView?.setImageResource(R.mipmap.list_quickcategory_select)
                holder?.textView?.setTextColor(View(context).resources.getColor(R.color.operation_title_color))
            } else {
                holder?.imageView?.setImageResource(R.mipmap.list_quickcategory_normal)
                holder?.textView?.setTextColor(Color.BLACK)
            }

            holder?.textView?.text = item.title
            return view ?: View(context)
        }

        private data class ViewHolder(val imageView: ImageView?, val textView: TextView?)
    }

    data class QuickSwitchModel(val title: String, val isSelected: Boolean, val value: Any)
}
