/*
 * Shows a parcel's tracking history in a pull-to-refresh list. A JSON string of search parameters
 * from the intent is turned into a map once. That map is posted on every refresh to the URL from
 * UrlHelper.getCallKuaiDi100Url. onCreate starts a refresh at once, which triggers the listener
 * set in initListView, so the list loads with no user action. Each successful response replaces
 * the list's adapter, and the first record is flagged as the newest.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ListView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SeeLogisticsListAdapter
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel
import com.talvidor.crmv.views.CustomTitleView

class SeeLogisticsActivity : Activity() {

    /**
     * Empty until initEnterData runs, and reused unchanged as the request body on every refresh.
     */
    private var enterSearchParameters: Map<String, Any> = emptyMap()

    private var titleView: CustomTitleView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_logistics)
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        // This relies on initListView having already registered the refresh listener. Without it,
        // the spinner would show but no request would be made.
        listRefreshLayout?.autoRefresh()
    }

    /**
     * 初始化注入Views
     */
    private fun initInjectViews() {
        titleView = findViewById<android.view.View>(R.id.title_view) as? CustomTitleView
        listRefreshLayout = findViewById<android.view.View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<android.view.View>(R.id.list_view) as? ListView
    }

    /**
     * 初始化EnterData
     */
    private fun initEnterData() {
        if (intent == null) return

        // A missing extra is replaced by an empty string so that toJSONObject always gets a
        // non-null value.
        val searchParameters = intent.getStringExtra(INTENT_EXTRA_ENTER_SEARCH_PARAMETERS) ?: ""
        enterSearchParameters = searchParameters.toJSONObject().toMap()
    }

    /**
     * 初始化标题视图
     */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiFieldLogisticsInfo)
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化ListView
     */
    private fun initListView() {
        // Every pull, and the initial autoRefresh, issues a new request with the same parameters.
        listRefreshLayout?.setOnRefreshListener { loadLogisticsData() }
    }

    /**
     * 刷新List视图
     * @param logisticsList [List]<[SeeLogisticsItemModel]> 物流列表
     */
    private fun refreshListView(logisticsList: List<SeeLogisticsItemModel>) {
        // A new adapter is created for each load, so the old rows are dropped entirely rather than
        // appended to.
        listView?.adapter = SeeLogisticsListAdapter(this, logisticsList)
    }

    /**
     * 请求物流数据，第一条记录标记为最新
     */
    private fun loadLogisticsData() {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getCallKuaiDi100Url(), enterSearchParameters) { result, data ->
            listRefreshLayout?.finishRefresh()
            // The load counts as failed when the transport flag is false or the response's
            // "success" field is false. The server's "msg" is shown if present, otherwise a
            // generic failure text.
            if (!result || !data.parseBoolean("success")) {
                val errorMsg = data.parseString("msg")
                Global.showMessage(if (errorMsg.isEmpty()) LanguagesHelper.errorRequestDataFailure else errorMsg)
                return@requestOfBgThreadPost
            }
            // Only the item at index 0 is flagged. For example, three records give flags true,
            // false, false.
            val logisticsList = data.parseJSONArray("data").toJSONList().mapIndexed { index, item ->
                SeeLogisticsItemModel(item, index == 0)
            }
            refreshListView(logisticsList)
        }
    }

    // --------------------------------------------------------------------------------------------------------------- intent

    companion object {
        /**
         * kd100查询参数
         */
        const val INTENT_EXTRA_ENTER_SEARCH_PARAMETERS = "ENTER_SEARCH_PARAMETERS"
    }

    // --------------------------------------------------------------------------------------------------------------- callback

    /**
     * 标题视图返回操作
     */
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

}
