/*
 * Shows clock-in records for a chosen date and branch, with pull-to-refresh, and opens a detail
 * list when a day is tapped. onCreate finds the views, reads the title from the intent, sets up
 * the refresh listener and list header, requests the branch list, and then starts a refresh. Each
 * refresh runs loadClockInData, which posts the current selectedDate and selectedBranch and passes
 * the returned rows to refreshListView. The date picker and the branch sheet only change those two
 * fields and call autoRefresh again, so every reload uses the latest pair.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ClockInBrowseListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toStringOfYMPattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ClockInBrowseItemDayModel
import com.talvidor.crmv.viewModels.ClockInBrowseItemModel
import com.talvidor.crmv.views.ClockInBrowseListHeaderView
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.SheetDialog

import java.util.Date

import org.json.JSONObject

class ClockInBrowseActivity : Activity() {

    /**
     * View references are null until initInjectViews runs, so every later use goes through a safe
     * call.
     */
    private var titleView: CustomTitleView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var listHeaderView: ClockInBrowseListHeaderView? = null
    private var datePickerView : CustomDatePickerView? = null

    private var enterTitle = ""
    /**
     * Stays empty until loadBranchData succeeds; a branch sheet opened before then offers only the
     * "all" action.
     */
    private var branchList = listOf<JSONObject>()
    /**
     * Built by the first successful load; later loads reuse it.
     */
    private var listAdapter : ClockInBrowseListAdapter ?= null

    /**
     * Starts as the moment the screen was created, so the first load asks for the current date's
     * period.
     */
    private var selectedDate = Date()
    /**
     * An empty id stands for all branches and is sent unchanged as the branch parameter.
     */
    private var selectedBranch = ""

    companion object{
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clock_in_browse)
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        initDatePickerView()
        // The branch request and the first refresh are not chained, so clock-in data may arrive
        // before the branch list does.
        loadBranchData()
        // The refresh listener is set in initListView above, so this call reaches loadClockInData.
        listRefreshLayout?.autoRefresh()
    }

    /**
     * 初始化视图控件
     */
    private fun initInjectViews(){
        titleView = findViewById<CustomTitleView>(R.id.title_view)
        listRefreshLayout = findViewById<SmartRefreshLayout>(R.id.list_refresh_layout)
        listView = findViewById<ListView>(R.id.list_view)
        datePickerView = findViewById<CustomDatePickerView>(R.id.date_picker_view)
    }

    /**
     * 初始化Intent数据
     */
    private fun initEnterData(){
        // With no intent the title stays empty.
        intent?:return
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
    }

    /**
     * 初始化TitleView
     */
    private fun initTitleView(){
        titleView?.setTitle(enterTitle)
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化列表视图
     */
    private fun initListView(){
        listRefreshLayout?.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadClockInData()
            }
        })
        listRefreshLayout?.setEnableLoadMore(false)
        // Keeps a second call from adding a duplicate header and rebinding its handlers.
        if (listHeaderView != null) return
        listHeaderView = ClockInBrowseListHeaderView(this)
        listHeaderView?.bindSelectDate(listHeaderViewSelectDateHandler)
        listHeaderView?.bindSelectBranch(listHeaderViewSelectBranchHandler)
        // The header is attached before refreshListView sets any adapter on the ListView.
        listView?.addHeaderView(listHeaderView)
    }

    private fun initDatePickerView(){
        datePickerView?.bindSelectedDate(datePickerViewSelectedDateHandle)
    }

    /**
     * 加载分部数据列表
     */
    private fun loadBranchData(){
        // Asks the dept store for branch entries only; each entry later supplies the "name" and
        // "id" fields used in the branch sheet.
        val params = mapOf<String, Any>(Pair("isBranch", true))
        StoreHelper.loadData("dept", parameters = params){isSuccess, result ->
            if (!isSuccess || !result.parseBoolean("success")){
                Global.showMessage(result.parseString("msg"))

                return@loadData
            }

            branchList = result.parseJSONArray("data").toJSONList()
        }
    }

    /**
     * 加载数据
     */
    private fun loadClockInData(){
        val params = mutableMapOf<String, String>()
        // The date goes out through toStringOfYMPattern, the same formatting the header uses to
        // show it.
        params["searchDate"] = selectedDate.toStringOfYMPattern()
        params["branch"] = selectedBranch

        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getGetClockInBrowseUrl(), params){ isSuccess, result ->
            listRefreshLayout?.finishRefresh()

            if (!isSuccess || !result.parseBoolean("success")){
                Global.showMessage(result.parseString("msg"))
                return@requestOfBgThreadPost
            }

            val list = result.parseJSONArray("data").toJSONList()
            refreshListView(list)
        }
    }

    /**
     * Wraps each JSON row in a ClockInBrowseItemModel. The first call creates the adapter and
     * binds the day-click handler. Later calls only swap the model list, so that binding stays in
     * place.
     */
    private fun refreshListView(dataList : List<JSONObject>){
        val modelList = dataList.map{
            ClockInBrowseItemModel(it)
        }

        if (listAdapter == null){
            listAdapter = ClockInBrowseListAdapter(this, modelList)
            listAdapter?.bindItemDayClick(listItemDayClickHandler)
            listView?.adapter = listAdapter
        }
        else{
            listAdapter?.setModelList(modelList)
        }
    }

    // region ########################################### 事件处理 ###########################################

    private val titleViewBackHandle = {
        this.onBackPressed()
    }

    /**
     * 选择日期按钮事件
     */
    private var listHeaderViewSelectDateHandler : () -> Unit = {
        datePickerView?.visibility = View.VISIBLE
    }

    /**
     * 选择分部按钮事件
     */
    private var listHeaderViewSelectBranchHandler : () -> Unit = {
        val dialog = SheetDialog(this)
        dialog.addAction(LanguagesHelper.uiClockInBrowseAll) {
            // Picking "all" resets the label and clears selectedBranch before reloading.
            listHeaderView?.setSelectBranchText(LanguagesHelper.uiClockInBrowseAll)
            selectedBranch = ""
            listRefreshLayout?.autoRefresh()
        }

        for (branchModel in branchList){
            // Each branch entry adds one sheet action: its name is the label and its id becomes
            // selectedBranch.
            val name = branchModel.parseString("name")
            val id = branchModel.parseString("id")
            dialog.addAction(name) {
                listHeaderView?.setSelectBranchText(name)
                selectedBranch = id
                // Reloads right away, so the list matches the new branch without a manual pull.
                listRefreshLayout?.autoRefresh()
            }
        }

        dialog.show()
    }

    /**
     * 选择日期确定按钮
     */
    private val datePickerViewSelectedDateHandle : (Date) -> Unit = {
        listHeaderView?.setSelectDateText(it.toStringOfYMPattern())
        selectedDate = it
        listRefreshLayout?.autoRefresh()
    }

    /**
     * 列表每一天点击事件
     */
    private var listItemDayClickHandler : (ClockInBrowseItemModel, ClockInBrowseItemDayModel) -> Unit = {itemModel, dayModel ->
        val searchConditions = itemModel.getDayClockInSearchConditions(dayModel.dayDate)

        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "atd_data")
        intent.putExtra("VIEW_ID", "AtdDataMList")
        intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        startActivity(intent)
    }

    // endregion
}
