/*
 * Screen that searches enterprises by keyword, lists the matches, loads details for a tapped entry
 * and returns the chosen entry's JSON to the caller. onCreate finds the views, reads the intent
 * extras and then wires the search box, the pull-to-refresh list and the detail panel. Every
 * refresh posts the current keyword and refills the shared result list shown by the adapter. A
 * tapped item's detail comes from a name-keyed cache or a request, becomes
 * curEnterpriseDetailModel, and the confirm handler returns it with RESULT_OK. Extras must be read
 * before the search box shows the keyword and before any auto refresh.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.EnterpriseBusinessInfoListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.EnterpriseBusinessInfoDetailModel
import com.talvidor.crmv.viewModels.EnterpriseBusinessInfoListModel
import com.talvidor.crmv.views.EnterpriseBusinessInfoDetailView
import com.talvidor.crmv.views.SearchTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/*企业信息查询页*/
class BusinessInfoQueryActivity: Activity() {

    /**
     * Keys for the extras the caller supplies, plus the key under which the selected detail's JSON
     * text is sent back.
     */
    companion object {
        const val INTENT_EXTRA_QUERY_KEYWORD = "QUERY_KEYWORD"//查询关键词
        const val INTENT_EXTRA_QUERY_LIST_URL = "QUERY_LIST_URL"
        const val INTENT_EXTRA_QUERY_DETAIL_URL = "QUERY_DETAIL_URL"
        const val INTENT_EXTRA_IS_AUTO_REFRESH = "IS_AUTO_REFRESH"//是否自动查询
        const val INTENT_EXTRA_VER = "VER"//版本

        const val INTENT_EXTRA_BACK_PASS_BUSINESS_INFO = "BUSINESS_INFO"//回传选中的企业信息
    }

    private var searchTitleView: SearchTitleView? = null//搜索框
    private var listRefreshLayout: SmartRefreshLayout? = null//列表刷新面板
    private var listView: ListView? = null//列表
    private var listAdapter: EnterpriseBusinessInfoListAdapter? = null//列表适配器
    private var enterpriseDetailView: EnterpriseBusinessInfoDetailView? = null//详情面板

    //进入带来的数据
    private var queryKeyword = ""
    /**
     * An empty value makes loadEnterpriseList fall back to the default list URL from UrlHelper;
     * queryDetailURL works the same way for details.
     */
    private var queryListURL = ""
    private var queryDetailURL = ""
    /**
     * Sent as the "ver" parameter only when non-empty; exactly "1.41" switches the detail panel to
     * toModelList2, any other value uses toModelList.
     */
    private var ver = ""
    private var isAutoRefresh = false

    /**
     * One list instance shared with the adapter and refilled in place after each successful
     * search, so a clicked row index maps straight into it.
     */
    private val enterpriseListModelList = mutableListOf<EnterpriseBusinessInfoListModel>()
    /**
     * Detail currently shown; while it is null the confirm handler does nothing.
     */
    private var curEnterpriseDetailModel: EnterpriseBusinessInfoDetailModel? = null
    /**
     * Cache keyed by enterprise name, never cleared, so results with the same name share one entry
     * and details survive new searches.
     */
    private var enterpriseDetailModelMap = mutableMapOf<String, EnterpriseBusinessInfoDetailModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_info_query)
        initInjectViews()
        initEnterData()
        initSearchTitleView()
        initListView()
        initEnterpriseDetailView()
        // Both conditions are needed: with the flag set but an empty keyword, nothing loads until
        // the user searches.
        if(isAutoRefresh && queryKeyword.isNotEmpty()) {
            listRefreshLayout?.autoRefresh()
        }
    }

    //注册控件
    private fun initInjectViews() {
        searchTitleView = findViewById(R.id.search_title_view)
        listRefreshLayout = findViewById(R.id.list_refresh_layout)
        listView = findViewById(R.id.list_view)
        enterpriseDetailView = findViewById(R.id.enterprise_detail_view)
    }

    //获取进入数据
    private fun initEnterData() {
        queryKeyword = intent.getStringExtra(INTENT_EXTRA_QUERY_KEYWORD)?:""
        queryListURL = intent.getStringExtra(INTENT_EXTRA_QUERY_LIST_URL)?:""
        queryDetailURL = intent.getStringExtra(INTENT_EXTRA_QUERY_DETAIL_URL)?:""
        ver = intent.getStringExtra(INTENT_EXTRA_VER)?:""
        isAutoRefresh = intent.getBooleanExtra(INTENT_EXTRA_IS_AUTO_REFRESH, false)
    }

    //初始化搜索框
    private val searchTitleViewBackHandler = {
        onBackPressed()
    }
    /**
     * The keyword is stored before refreshing because the refresh listener reads queryKeyword when
     * it builds the request.
     */
    private val searchTitleViewSearchHandler: (String) -> Unit = { keyword: String ->
        queryKeyword = keyword
        listRefreshLayout?.autoRefresh()
    }
    private fun initSearchTitleView() {
        searchTitleView?.bindBack(searchTitleViewBackHandler)
        searchTitleView?.bindSearch(searchTitleViewSearchHandler)
        searchTitleView?.setKeyword(queryKeyword)
    }

    //初始化列表
    private fun initListView() {
        // Both auto refresh and the user's pull end up here, so this is the only path that loads
        // the list.
        listRefreshLayout?.setOnRefreshListener {
            loadEnterpriseList()
        }
        // Results arrive as one page, so load more stays off.
        listRefreshLayout?.setEnableLoadMore(false)
        // getOrNull ignores an index past the end of the list.
        listView?.setOnItemClickListener { _, _, i, _ ->
            enterpriseListModelList.getOrNull(i)?.let {
                val detailModel = enterpriseDetailModelMap[it.name]
                if(detailModel != null) {
                    curEnterpriseDetailModel = detailModel
                    if(ver == "1.41") {
                        enterpriseDetailView?.setModel(detailModel.toModelList2())
                    }
                    else {
                        enterpriseDetailView?.setModel(detailModel.toModelList())
                    }
                }
                else {
                    loadEnterpriseDetail(it)
                }
            }
        }
    }

    //初始化详情
    private val enterpriseDetailViewConfirmHandler: () -> Unit = {
        curEnterpriseDetailModel?.let {
            // The caller receives the detail's data object as a JSON string.
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_BACK_PASS_BUSINESS_INFO, it.data.toString())
            setResult(RESULT_OK, intent)
            finish()
        }
    }
    private fun initEnterpriseDetailView() {
        enterpriseDetailView?.bindConfirm(enterpriseDetailViewConfirmHandler)
    }

    //加载列表数据
    private fun loadEnterpriseList() {
        val searchUrl = if(queryListURL.isEmpty()) UrlHelper.getQiXinBaoEnterpriseListUrl() else UrlHelper.getNormalUrl(queryListURL)
        val param = mutableMapOf<String, String>()
        param["key"] = queryKeyword
        HttpRequestHelper.requestOfBgThreadPost(searchUrl, param) {success:Boolean, json:JSONObject->
            listRefreshLayout?.finishRefresh()
            if(success && json.parseBoolean("success")) {
                // Cleared only after a successful response, so a failed search keeps the previous
                // results.
                enterpriseListModelList.clear()
                for(jsonObj in json.parseJSONArray("data").toJSONList()) {
                    val model = EnterpriseBusinessInfoListModel(jsonObj)
                    enterpriseListModelList.add(model)
                }
                refreshList()

            }
            else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }

    //加载企业详情
    private fun loadEnterpriseDetail(model: EnterpriseBusinessInfoListModel) {
        val searchUrl = if(queryDetailURL.isEmpty()) UrlHelper.getQiXinBaoEnterpriseDetailUrl() else UrlHelper.getNormalUrl(queryDetailURL)
        val param = mutableMapOf<String, String>()
        param["keyword"] = model.name
        if(ver.isNotEmpty()) {
            param["ver"] = ver
        }

        // The dialog covers the screen during the request and is dismissed first in the callback
        // whatever the outcome.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(searchUrl, param) {success:Boolean, json:JSONObject->
            waitDialog.dismiss()
            if(success && json.parseBoolean("success")) {
                // Only the first element of data is used; an empty array leaves the shown detail
                // unchanged and shows no message.
                val firstJson = json.parseJSONArray("data").toJSONList().getOrNull(0)
                firstJson?.let {
                    val detailModel = EnterpriseBusinessInfoDetailModel(it)
                    // Caching before display means a second tap on the same name skips the
                    // request.
                    enterpriseDetailModelMap[model.name] = detailModel

                    curEnterpriseDetailModel = detailModel
                    if(ver == "1.41") {
                        enterpriseDetailView?.setModel(detailModel.toModelList2())
                    }
                    else {
                        enterpriseDetailView?.setModel(detailModel.toModelList())
                    }
                }

            }
            else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }

    //刷新列表
    private fun refreshList() {
        // The adapter is created on the first successful load and later only handed the same list
        // again.
        if(listAdapter == null) {
            listAdapter = EnterpriseBusinessInfoListAdapter(this, enterpriseListModelList)
            listView?.adapter = listAdapter
        }
        else {
            listAdapter?.updateModelList(enterpriseListModelList)
        }
    }
}
