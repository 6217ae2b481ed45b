/*
 * Shows a checklist of options, each a JSON object, lets the user tick any number of them, and
 * gives the chosen values back as one comma-separated string. Call setItemList and
 * setSelectedValues before the view is created, because onCreateView builds the row models from
 * both just once. Each row model holds a selected flag that a tap flips in place. The adapter
 * redraws from that same list, and getSelectedValues reads the flags back out.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class FieldEditMultiSelectFragment : Fragment() {

    private var listView: ListView? = null
    private var itemList: List<JSONObject> = ArrayList()
    /**
     * Built once in initListView. It holds the flags that taps change and that getSelectedValues
     * reads.
     */
    private var itemModelList: List<ItemModel> = ArrayList()
    /**
     * Holds the values that start checked. A row is preselected only when its inputValue matches
     * an entry exactly.
     */
    private var valueList: List<String> = ArrayList()
    private var itemAdapter: ItemAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_multi_select, container, false)

        listView = view.findViewById<View>(R.id.list_view) as? ListView
        initListView()

        return view
    }

    private fun initListView() {
        // Items without a value or a label are skipped
        itemModelList = itemList.mapNotNull {
            val inputValue = it.parseString("inputValue")
            val boxLabel = it.parseString("boxLabel")
            if (inputValue.isEmpty() || boxLabel.isEmpty()) {
                null
            } else {
                // For valueList ["a","c"], an item with inputValue "c" starts checked and one with
                // "b" does not.
                ItemModel(
                    isSelected = valueList.contains(inputValue),
                    text = boxLabel,
                    itemJson = it
                )
            }
        }

        itemAdapter = ItemAdapter(context, R.layout.field_edit_multi_select_item, itemModelList)
        listView?.adapter = itemAdapter
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position < itemModelList.size) {
                    // Flips the flag on the shared model, then makes the adapter redraw so the row
                    // shows the new checkbox image.
                    itemModelList[position].isSelected = !itemModelList[position].isSelected
                    itemAdapter?.updateModelList(itemModelList)
                }
            }
        }
    }

    fun setItemList(itemList: List<JSONObject>) {
        this.itemList = itemList
    }

    fun setSelectedValues(values: String) {
        // An empty string keeps the earlier valueList instead of splitting into a single empty
        // entry.
        if (values.isEmpty()) {
            return
        }

        // Splits on bare commas without trimming, so "a, b" gives "a" and " b", and " b" matches
        // no inputValue.
        this.valueList = values.split(",")
    }

    /**
     * Joins the inputValue of each checked row in list order. With rows a and c checked and b not,
     * the result is "a,c". It is empty when nothing is checked or the view was never created.
     */
    fun getSelectedValues(): String {
        var result = ""

        for (it in itemModelList) {
            if (it.isSelected) {
                if (result.isNotEmpty()) {
                    result += ","
                }
                result += it.itemJson.parseString("inputValue")
            }
        }

        return result
    }

    private data class ItemModel(
        var isSelected: Boolean,
        val text: String,
        val itemJson: JSONObject
    )

    private class ItemAdapter(context: Context, private val resource: Int, objects: List<ItemModel>) : ArrayAdapter<ItemModel>(context, resource, objects) {

        private var modelList = objects

        /**
         * getCount and getItem read modelList, not the ArrayAdapter's own storage, so
         * updateModelList can swap the list and the row count follows.
         */
        override fun getCount(): Int {
            return modelList.size
        }

        override fun getItem(position: Int): ItemModel {
            return modelList[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var view = convertView
            var holder = convertView?.tag as? ViewHolder

            // Reuses a recycled row only if it carries a ViewHolder tag. Otherwise it inflates a
            // fresh row and caches its views in the tag.
            if (view == null || holder == null) {
                view = LayoutInflater.from(context).inflate(resource, parent, false)
                holder = ViewHolder(
                    imageView = view.findViewById<View>(R.id.check_image_view) as? ImageView,
                    textView = view.findViewById<View>(R.id.item_text_view) as? TextView
                )

                view.tag = holder
            }

            val item = getItem(position)
            holder.imageView?.setImageResource(if (item.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
            holder.textView?.text = item.text

            return view ?: View(context)
        }

        fun updateModelList(modelList: List<ItemModel>) {
            this.modelList = modelList
            this.notifyDataSetChanged()
        }

        private data class ViewHolder(
            val imageView: ImageView?,
            val textView: TextView?
        )
    }
}
