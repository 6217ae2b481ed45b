/*
 * Shows a search field over a pull-to-refresh list of poi results and leaves both the lookup and
 * the handling of the chosen result to host callbacks. A search makes a round trip through the
 * host. A submitted query is stored in keyword and starts an automatic refresh, and the refresh
 * passes that keyword to poiSearchHandle. The host answers by calling setPoiModelList, which shows
 * the rows and ends the refresh. Picking a row passes its locationJson to didSelectedPoiHandle and
 * hides the view, and setKeyword reopens the view and starts a search.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class BaiduPoiSearchView: RelativeLayout {

    private var backImageView: ImageView? = null
    private var searchView: SearchView? = null
    private var cancelTextView: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null

    /**
     * Holds the last submitted query because the refresh listener, not the search field, issues
     * the request, so a manual pull repeats the same search.
     */
    private var keyword: String = ""
    /**
     * Must match the rows the adapter shows, because item clicks index into this list by position.
     */
    private var poiModelList: List<PoiModel> = emptyList()

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private var backHandle: (() -> Unit)? = null
    private var poiSearchHandle: ((String) -> Unit)? = null
    private var didSelectedPoiHandle: ((JSONObject) -> Unit)? = null


    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.baidu_poi_search_view, this)

        this.backImageView = this.findViewById<View>(R.id.back_image_view) as? ImageView
        this.searchView = this.findViewById<View>(R.id.search_view) as? SearchView
        this.cancelTextView = this.findViewById<View>(R.id.cancel_text_view) as? TextView
        this.refreshLayout = this.findViewById<View>(R.id.refresh_layout) as? SmartRefreshLayout
        this.listView = this.findViewById<View>(R.id.list_view) as? ListView

        this.cancelTextView?.text = LanguagesHelper.operationCancel

        this.backImageView?.setOnClickListener {
            this@BaiduPoiSearchView.backHandle?.invoke()
            // The view hides itself after calling the host's callback, so the host does not need
            // to hide it.
            this@BaiduPoiSearchView.visibility = View.GONE
        }
        this.searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                this@BaiduPoiSearchView.searchView?.clearFocus()
                this@BaiduPoiSearchView.keyword = query ?: ""
                this@BaiduPoiSearchView.refreshLayout?.autoRefresh()
                // Returning true marks the submit as handled, so SearchView skips its own default
                // submit action.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves text changes to SearchView's default handling, and no
                // search runs while the user types.
                return false
            }
        })
        this.cancelTextView?.setOnClickListener {
            // Cancel only takes focus off the search field and neither clears the query nor hides
            // the view.
            this@BaiduPoiSearchView.searchView?.clearFocus()
        }
        this.refreshLayout?.setRefreshHeader(ClassicsHeader(context))
        this.refreshLayout?.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                this@BaiduPoiSearchView.poiSearchHandle?.invoke(this@BaiduPoiSearchView.keyword)
            }
        })
        this.listView?.setOnItemClickListener { parent, view, position, id ->
            if (this@BaiduPoiSearchView.poiModelList.size > position) {
                val locationJson = this@BaiduPoiSearchView.poiModelList[position].locationJson
                this@BaiduPoiSearchView.didSelectedPoiHandle?.invoke(locationJson)
            }
            this@BaiduPoiSearchView.visibility = View.GONE
        }
    }

    fun setPoiModelList(poiModelList: List<PoiModel>) {
        this.poiModelList = poiModelList
        // A new adapter is built on every call instead of updating the old one, and finishRefresh
        // then stops the header that the submit's autoRefresh started.
        this.listView?.adapter = ListAdapter(this.context, R.layout.baidu_poi_search_item, poiModelList)
        this.refreshLayout?.finishRefresh()
    }

    fun setKeyword(keyword: String) {
        this.visibility = View.VISIBLE
        // Passing true submits the query through onQueryTextSubmit, which stores the keyword and
        // starts the refresh and the host search.
        this.searchView?.setQuery(keyword, true)
    }

    fun bindBack(handle: () -> Unit) {
        this.backHandle = handle
    }
    fun bindPoiSearch(handle: (String) -> Unit) {
        this.poiSearchHandle = handle
    }
    fun bindDidSelectedPoi(handle: (JSONObject) -> Unit) {
        this.didSelectedPoiHandle = handle
    }

    data class PoiModel(
        val title: String,
        val subtitle: String,
        val locationJson: JSONObject
    )

    private class ListAdapter(context: Context, val resource: Int, val modelList: List<PoiModel>): ArrayAdapter<PoiModel>(context, resource, modelList) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused only if its tag holds a ViewHolder. Otherwise a new row is
            // inflated without being attached to parent, and its text views are cached in its tag.
            var viewHolder = convertView?.tag as? ViewHolder
            val view: View
            if (convertView == null || viewHolder == null) {
                view = LayoutInflater.from(this.context).inflate(this.resource, parent,false)
                val titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView
                val subtitleTextView = view.findViewById<View>(R.id.subtitle_text_view) as? TextView
                viewHolder = ViewHolder(titleTextView, subtitleTextView)
                view.tag = viewHolder
            } else {
                view = convertView
            }

            val model = this.getItem(position)
            viewHolder.titleTextView?.text = model?.title
            viewHolder.subtitleTextView?.text = model?.subtitle
            return view ?: View(this.context)
        }

        private class ViewHolder(val titleTextView: TextView?, val subtitleTextView: TextView?)
    }
}
