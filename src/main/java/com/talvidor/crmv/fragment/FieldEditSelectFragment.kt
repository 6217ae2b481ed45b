/*
 * Shows a searchable list of JSON options and reports the tapped one through a callback. The host
 * should call setOptionList and bindDidSelectedItem before the view is created, because
 * onCreateView builds the adapter once from optionList. A later setOptionList is not shown until
 * the next search. Each query change or submit builds a filtered list from optionList and swaps it
 * into the OptionAdapter. The adapter's getCount and getItem read that list, so click positions
 * refer to the filtered rows.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class FieldEditSelectFragment : Fragment() {

    /**
     * Full, unfiltered source list. Every search filters from it, so an earlier filter never
     * narrows a later result.
     */
    private var optionList = listOf<JSONObject>()
    private var didSelectedItemHandle: ((JSONObject) -> Unit)? = null

    private var searchView: SearchView? = null
    private var cancelTextView: TextView? = null
    private var listView: ListView? = null
    /**
     * Stays null until onCreateView runs, so a search callback fired before then changes nothing.
     */
    private var optionAdapter = null as OptionAdapter?

    private data class OptionModel(val text: String, val optJson: JSONObject)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_field_edit_select, container, false)

        (view.findViewById(R.id.focus_text_view) as? TextView)?.requestFocus()

        searchView = view.findViewById(R.id.search_view) as? SearchView
        // Must be found before initSearchView runs, because that method attaches the cancel click
        // listener to it.
        cancelTextView = view.findViewById(R.id.cancel_text_view) as? TextView

        cancelTextView?.text = LanguagesHelper.operationCancel


        initSearchView()

        listView = view.findViewById(R.id.list_view) as? ListView

        initListView()

        return view
    }

    private fun initSearchView() {
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView?.clearFocus()

                fuzzySearchOption(query ?: "")

                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                fuzzySearchOption(newText ?: "")
                return true
            }
        })

        // Cancel only takes focus from the search box; the query text and the current filter stay
        // as they are.
        cancelTextView?.setOnClickListener {
            searchView?.clearFocus()
        }
    }

    private fun initListView() {
        // Options with an empty "text" are left out here. The search below rebuilds from the full
        // list with the same filter.
        val optionList = optionList.mapNotNull {
            val text = it.parseString("text")
            if(text.isEmpty()){
                null
            }else{
                OptionModel(text, it)
            }
        }

        // Built once per view creation from whatever optionList held at that moment.
        optionAdapter = OptionAdapter(context, R.layout.field_edit_select_option_item, optionList)

        listView?.adapter = optionAdapter

        // position indexes the adapter's current, possibly filtered list. With keyword "b" over
        // options "a", "b" and "bc", the list holds "b" and "bc", so position 1 maps to "bc".
        listView?.setOnItemClickListener { parent, view, position, id ->
            val jsonObject = optionAdapter?.getItem(position)?.optJson

            if(jsonObject != null){
                didSelectedItemHandle?.invoke(jsonObject)
            }
        }
    }

    private fun fuzzySearchOption(keyword: String) {
        val optionList = optionList.mapNotNull {
            val text = it.parseString("text")

            // This is a case-sensitive substring match. An empty keyword matches every shown option, so
            // clearing the query brings all options back.
            if(text.isNotEmpty() && text.contains(keyword)){
                OptionModel(text, it)
            }else{
                null
            }
        }

        // Replaces the adapter's modelList rather than the ArrayAdapter's own storage, which is
        // why OptionAdapter overrides getCount and getItem.
        optionAdapter?.updateModelList(optionList)
    }

    fun setOptionList(optionList: List<JSONObject>){
        this.optionList = optionList
    }

    fun bindDidSelectedItem(handle: (JSONObject) -> Unit){
        didSelectedItemHandle = handle
    }

    /**
     * ArrayAdapter whose rows come from modelList, not from the list handed to the superclass;
     * updateModelList swaps that list and redraws.
     */
    private class OptionAdapter(context: Context, resource: Int, objects: List<OptionModel>) : ArrayAdapter<FieldEditSelectFragment.OptionModel>(context, resource, objects) {

        private var modelList = objects
        private var resource = resource

        override fun getCount(): Int {
            return modelList.size
        }

        override fun getItem(position: Int): OptionModel {
            return modelList[position]
        }

        override fun getView(position: Int, pConvertView: View?, parent: ViewGroup): View {
            var convertView = pConvertView


            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
            // inflated.
            var holder = convertView?.tag as? ViewHolder

            if (convertView == null || holder == null) {

                convertView = LayoutInflater.from(context).inflate(resource, parent, false)

                val textView = convertView.findViewById(R.id.option_text_view) as? TextView

                holder = ViewHolder(textView)

                convertView?.tag = holder
            }

            val model = getItem(position)

            holder.textView?.text = model.text

            // convertView is not null after inflation, so the empty fallback View only satisfies
            // the non-null return type.
            return convertView ?: View(context)
        }

        private data class ViewHolder(val textView: TextView?)

        fun updateModelList(modelList: List<OptionModel>){
            this.modelList = modelList

            notifyDataSetChanged()
        }
    }
}
