/*
 * Shows an approval process: a web header with the flow chart above one list holding current
 * approval entries and then historical ones. The process arrives as a JSON string extra, from
 * which initListView builds the chart URL and two background POSTs fetch the two record sets. Each
 * callback stores its list and increments loadNumber. The adapter is set only after both have
 * returned, in either order. When processData is null, neither the header nor the requests are set
 * up.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ShowAuditProcessListAdapter
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ShowAuditProcessItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ShowAuditProcessHeaderView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 待办审批 -> 查看审批流程
 */
class ShowAuditProcessActivity : Activity() {

    companion object {

        /// Key 流程数据
        const val INTENT_EXTRA_PROCESS_DATA = "PROCESS_DATA"
    }

    private var titleView: CustomTitleView? = null
    private var listView: ListView? = null

    /**
     * Parsed from the extra in initEnterData; null means nothing is loaded.
     */
    private var processData: JSONObject? = null
    private var approvalList: List<ShowAuditProcessItemModel> = emptyList()
    private var approvalHistoryList: List<ShowAuditProcessItemModel> = emptyList()

    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    // ====================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_audit_process)

        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        loadApprovalData()
        loadApprovalHistoryData()
    }

    /**
     * 获取控件引用
     */
    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    /**
     * 初始化传递参数
     */
    private fun initEnterData() {
        intent ?: return

        // A missing extra becomes an empty string before parsing.
        val json = intent?.getStringExtra(INTENT_EXTRA_PROCESS_DATA) ?: ""
        processData = json.toJSONObject()
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMyTaskWFApprovalProcess)
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化列表
     */
    private fun initListView() {
        // - 请求加载流程图的地址
        processData?.let {
            // Missing ids become empty strings in the query.
            val processDefinitionId = it.parseString("processDefinitionId") ?: ""
            val processInstanceId = it.parseString("processInstanceId") ?: ""
            val token = LoginHelper.accountModel.authToken
            val language = LanguagesHelper.languageName

            // The chart page receives both ids, the login auth token and the UI language as query
            // parameters.
            val url = "${UrlHelper.getMyTaskWFAuditProcessChartShow()}?processDefinitionId=$processDefinitionId&processInstanceId=$processInstanceId&authToken=$token&lang=$language"
            val headerView = ShowAuditProcessHeaderView(this)
            headerView.loadUrl(url)

            // Added as a non-selectable header, before any adapter is set.
            listView?.addHeaderView(headerView, null, false)
        }
    }

    /**
     * 加载审批办理数据
     */
    private fun loadApprovalData() {
        processData?.let {
            // Same endpoint as the history load, but with only the current processInstanceId.
            val url = UrlHelper.getMyTaskWFAuditHistoryData()

            val parameters = mutableMapOf<String, String?>()
            parameters["processInstanceIds"] = it.parseString("processInstanceId")

            // - 请求流程审批数据
            val waitDialog = WaitDialog.showProgressDialog(this@ShowAuditProcessActivity, "")
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, jsonObject ->
                waitDialog.dismiss()

                // The list is built from the response's "data" array without checking isSuccess.
                approvalList = jsonObject.parseJSONArray("data").toJSONList().map { return@map ShowAuditProcessItemModel(it) }
                // This counter is shared with the history load, so only whichever callback
                // finishes second triggers the refresh.
                loadNumber++

                if (loadNumber == 2) {
                    refreshListView()
                }
            }
        }
    }

    /**
     * 加载流程审批数据
     */
    private fun loadApprovalHistoryData() {
        processData?.let {
            // - 解析数据
            val processInstanceIds = it.parseJSONArray("hisProcInstIds").toStringList()

            val url = UrlHelper.getMyTaskWFAuditHistoryData()
            // A list of pairs rather than a map, because the same key is repeated once per id. For
            // example, ids [x, y] send processInstanceIds twice.
            val parameters = mutableListOf<Pair<String, Any>>()

            // With no history ids, one processInstanceIds of "0" is still sent.
            if (processInstanceIds.isEmpty()) {
                parameters.add(Pair("processInstanceIds", "0"))
            } else {
                processInstanceIds.forEach {
                    parameters.add(Pair("processInstanceIds", it))
                }
            }

            // - 参数有重复
            val waitDialog = WaitDialog.showProgressDialog(this@ShowAuditProcessActivity, "")
            HttpRequestHelper.requestOfBgThreadPostAndRepeatParameters(url, parameters) { isSuccess, jsonObject ->
                waitDialog.dismiss()

                approvalHistoryList = jsonObject.parseJSONArray("data").toJSONList().map { return@map ShowAuditProcessItemModel(it) }

                loadNumber++
                if (loadNumber == 2) {
                    refreshListView()
                }
            }
        }
    }

    /**
     * 刷新列表
     */
    private fun refreshListView() {
        // Flat list: a title row, the current entries, a second title row, then the history
        // entries; title rows are models built from a single string.
        val list = mutableListOf<ShowAuditProcessItemModel>()

        // - 待办审批
        list.add(ShowAuditProcessItemModel(LanguagesHelper.uiMyTaskWFApprovalList))
        list.addAll(approvalList)

        // - 历史审批
        list.add(ShowAuditProcessItemModel(LanguagesHelper.uiMyTaskWFHistoryApproval))
        list.addAll(approvalHistoryList)

        listView?.adapter = ShowAuditProcessListAdapter(this, list)
    }

    /**
     * Counts finished loads and reaches 2 once both callbacks have run. As a property initializer
     * it is already 0 before onCreate, even though it is declared last.
     */
    private var loadNumber = 0
}
