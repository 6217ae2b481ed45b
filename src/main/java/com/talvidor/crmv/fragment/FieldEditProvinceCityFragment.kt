/*
 * Lists plain-text area names and passes the one the user taps to a callback. setAreaList must be
 * called before the view is created, since initListView hands the list to a new adapter only once.
 * bindDidSelectedArea may be called any time before a tap, because the handler is read when the
 * click happens. Rows reuse recycled views through a holder kept in the view tag.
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
import android.widget.ListView
import android.widget.TextView

import com.talvidor.crmv.R

class FieldEditProvinceCityFragment : Fragment() {

    private var listView: ListView? = null
    private var areaList: List<String> = ArrayList()
    /**
     * Receives the tapped name. While nothing is bound, taps do nothing.
     */
    private var didSelectedAreaHandle: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_province_city, container, false)

        listView = view.findViewById<View>(R.id.list_view) as? ListView
        initListView()

        return view
    }

    private fun initListView() {
        listView?.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position past the end of areaList fires no callback.
                if (position < areaList.size) {
                    didSelectedAreaHandle?.invoke(areaList[position])
                }
            }
        }

        // The adapter keeps this list object itself, so the rows drawn come from the list set
        // before onCreateView.
        listView?.adapter = AreaAdapter(context, R.layout.field_edit_select_option_item, areaList)
    }

    fun setAreaList(areaList: List<String>) {
        this.areaList = areaList
    }

    fun bindDidSelectedArea(handle: (String) -> Unit) {
        didSelectedAreaHandle = handle
    }

    private class AreaAdapter (context: Context, private val resource: Int, objects: List<String>) : ArrayAdapter<String> (context, resource, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            var holder = convertView?.tag as? ViewHolder

            // A recycled row without a ViewHolder tag is not reused. A fresh row is inflated and
            // its text view cached in the tag.
            if (view == null || holder == null) {
                view = LayoutInflater.from(context).inflate(resource, parent, false)
                holder = ViewHolder(
                    textView = view.findViewById<View>(R.id.option_text_view) as? TextView
                )

                view.tag = holder
            }

            // getItem comes from ArrayAdapter and reads the list passed to its constructor.
            val text = getItem(position)
            holder.textView?.text = text

            return view ?: View(context)
        }

        private data class ViewHolder(
            val textView: TextView?
        )
    }
}
