/*
 * Builds a workbench screen from a portal description fetched from the server. Each portal entry
 * becomes a model in one of two lists, and a title view switches which list the single adapter
 * shows. After the portal arrives, each region sends its own background request. That request's
 * callback fills the model and redraws just that model when its tab is selected. The adapter calls
 * back into the fragment through function-typed fields, and the handlers that open other screens
 * record which region to reload on return. Department and sales-chance field lists are fetched
 * once and cached in fields for later filters.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.activity.ScheduleActivity
import com.talvidor.crmv.activity.SelectDateActivity
import com.talvidor.crmv.adapter.WorkbenchListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkbenchDeptModel
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel
import com.talvidor.crmv.views.WorkbenchTitleView
import com.talvidor.crmv.widget.WaitDialog

import java.util.Date

import org.json.JSONObject

/**
 * Holds the workbench models and connects the network helpers with WorkbenchListAdapter. Every
 * load callback updates a model in place and tells the adapter about that one model instead of
 * rebuilding the whole list.
 */
class WorkbenchFragment : Fragment() {
    /**
     * Tab selector: selected index 1 shows chartItemList, and any other index shows
     * workbenchItemList. Load callbacks check this index so they only redraw models that are on
     * screen.
     */
    private var titleView: WorkbenchTitleView? = null
    private var listView: ListView? = null
    /**
     * Created on the first refreshListView call and reused after that. It stays null until the
     * portal request completes.
     */
    private var listAdapter: WorkbenchListAdapter? = null

    /**
     * Plain and proportion models in portal order. The load-more and cell-click callbacks look up
     * this list by the index they receive and cast the entry to WorkbenchItemPlainModel.
     */
    private val workbenchItemList: MutableList<WorkbenchItemBaseModel> = mutableListOf()
    /**
     * Bar, funnel, line and web chart models. Their indices come from a separate counter, so the
     * same index value can appear in both lists.
     */
    private val chartItemList: MutableList<WorkbenchItemBaseModel> = mutableListOf()

    /**
     * Flattened department tree kept after the first loadDeptData response. An empty list counts
     * as not fetched, so an empty reply leads to a new request on the next call.
     */
    private var deptList: List<WorkbenchDeptModel> = emptyList()
    /**
     * Sales-chance field definitions cached by loadChanceStatFields. As with deptList, an empty
     * list means the fields are requested again.
     */
    private var chanceFieldList: List<JSONObject> = emptyList()

    /**
     * Region whose list screen was opened from an item tap. onResume reloads it once and then sets
     * this back to null.
     */
    private var enterRegionModel: WorkbenchItemBaseModel? = null
    /**
     * Schedule block that the broadcast receiver and REQUEST_CODE_SELECT_SCHUDE results reload. It
     * is set when the portal lists it, and again when the user opens more entries or taps a cell.
     */
    private var listModel: WorkbenchItemPlainModel? = null
    /**
     * Schedule module descriptor, overwritten by loadTodaySchude each time the module arrives.
     */
    private var moudle: ModuleModel? = null
    /**
     * Day used as both the start and the end of the schedule query. The local date in
     * onActivityResult shadows this field and does not change it.
     */
    private var date = Date()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portal is requested in onCreate, not in onCreateView. A view rebuilt from the back
        // stack therefore reuses the models already fetched instead of loading them again.
        loadPortalData()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_workbench, container, false)

        // The views must be looked up before the title binding and list refresh below, because
        // both go through these fields.
        initInjectViews(view)

        initTitleView()
        initListView()

        // On first creation the adapter does not exist yet, because loadPortalData's callback
        // creates it. When the view is recreated, the existing adapter is attached to the new
        // ListView.
        if (listAdapter != null) {
            refreshListView()
        }

        // The receiver is registered here and unregistered in onDestroyView, so it lives as long
        // as the view. Each onCreateView creates a new instance and stores it in
        // schudeChangeReceiver.
        val myIntentFilter = IntentFilter()
        myIntentFilter.addAction("SCHUDE_CHANGE")
        schudeChangeReceiver = SchudeChangeReceiver()
        context.registerReceiver(schudeChangeReceiver, myIntentFilter)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the same instance stored in onCreateView. This keeps registration paired
        // with the view's lifetime.
        context?.unregisterReceiver(schudeChangeReceiver)
    }

    /**
     * With auto-load on, every region in workbenchItemList except the one just returned to is
     * reloaded, and that region is then reloaded by itself. Chart regions are not reloaded here.
     * Example: after tapping into the proportion region at index 2, regions 0, 1 and 3 reload in
     * the loop, then region 2 reloads once.
     */
    override fun onResume() {
        super.onResume()
        if (LoginHelper.accountModel.workBenchAutoLoad) {
            for (workbenchItemModel in workbenchItemList) {
                // A region is identified by style and index together. This skips the region that
                // is reloaded separately below.
                if (workbenchItemModel.style != enterRegionModel?.style || workbenchItemModel.index != enterRegionModel?.index) {
                    refreshRegionData(workbenchItemModel)
                }
            }
        }
        if (enterRegionModel != null) {
            // Reloads the region whether or not auto-load is on, then clears it so a later resume
            // does not reload it again.
            refreshRegionData(enterRegionModel!!)
            enterRegionModel = null
        }
    }

    /**
     * The casts use as?, so a missing or different view leaves the field null. Later calls reach
     * these fields through safe calls.
     */
    private fun initInjectViews(view: View) {
        titleView = view.findViewById(R.id.title_view) as? WorkbenchTitleView
        listView = view.findViewById(R.id.list_view) as? ListView
    }

    private fun initListView() {}

    private fun initTitleView() {
        // Every tab change rebuilds the list through refreshListView.
        titleView?.bindChange(titleViewChangeHandle)
    }

    /**
     * Picks the list for the current tab: index 1 gives chartItemList, any other index or a
     * missing title view gives workbenchItemList. The first call builds the adapter and binds its
     * ten callbacks. Later calls only swap the model list.
     */
    private fun refreshListView() {
        val showList = if (titleView != null && titleView?.getSelectedIndex() == 1) chartItemList else workbenchItemList
        if (listAdapter == null) {
            // context is forced non-null, so this needs the fragment to be attached when the
            // portal callback runs.
            listAdapter = WorkbenchListAdapter(this.context!!, showList)
            listAdapter?.bindLoadPlainData(this.itemLoadPlainDataHandle)
            listAdapter?.bindMoreData(this.itemLoadMoreHandle)
            listAdapter?.bindClickItem(this.clickCellBlock)
            listAdapter?.bindLoadProportionData(this.itemLoadProportionDataHandle)
            listAdapter?.bindLoadLineChartData(this.itemLoadLineChartDataHandle)
            listAdapter?.bindLoadBarChartData(this.itemLoadBarChartDataHandle)
            listAdapter?.bindLoadFunnelChartData(this.itemLoadFunnelChartDataHandle)
            listAdapter?.bindSelectPlainItem(this.itemSelectPlainItemHandle)
            listAdapter?.bindSelectProportionItem(this.itemSelectProportionItemHandle)
            listAdapter?.bindFilterViewSelectDate(this.itemFilterViewSelectDateHandle)
        } else if (listAdapter != null) {
            listAdapter?.setModelList(showList)
        }
        // Assigned on every call so that a ListView recreated in onCreateView gets the existing
        // adapter.
        listView?.adapter = listAdapter
    }

    /**
     * Reloads the stored schedule block when a SCHUDE_CHANGE broadcast arrives. It does nothing if
     * no block has been stored.
     */
    inner class SchudeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "SCHUDE_CHANGE" && listModel != null) {
                loadTodaySchude(listModel!!)
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored. For the date request, 0 is the default for a
     * missing extra and counts as no selection. Otherwise the milliseconds value becomes a Date,
     * which is handed to the adapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_SELECT_DATE -> {
                data?.let {
                    val dateValue = it.getLongExtra(INTENT_EXTRA_BACK_PASS_DATE_VALUE, 0)
                    if (dateValue == 0L) return
                    val date = Date(dateValue)
                    listAdapter?.setSelectedDate(date)
                }
            }
            // Returning from ScheduleActivity or FormActivity reloads the schedule block saved in
            // listModel before those screens were opened.
            REQUEST_CODE_SELECT_SCHUDE -> {
                listModel?.let {
                    loadTodaySchude(it)
                }
            }
        }
    }

    /**
     * The selected index is not used, because refreshListView reads it from titleView itself.
     */
    private val titleViewChangeHandle: (Int) -> Unit = {
        refreshListView()
    }

    /**
     * A LIST-style block whose title matches the schedule title goes through loadTodaySchude.
     * Every other block goes to loadPlainItemData, and since isInit defaults to false this shows a
     * progress dialog.
     */
    private var itemLoadPlainDataHandle: (WorkbenchItemPlainModel) -> Unit = {
        if (it.style == WorkbenchItemStyle.LIST) {
            if (it.titleModel.title == "今日日程") {
                loadTodaySchude(it)
            } else {
                loadPlainItemData(it)
            }
        } else {
            loadPlainItemData(it)
        }
    }

    /**
     * The passed model is ignored. The block is resolved from workbenchItemList by index and saved
     * so the activity result can reload it.
     */
    private var itemLoadMoreHandle: (WorkbenchItemPlainModel, Int) -> Unit = { _, index ->
        listModel = workbenchItemList[index] as WorkbenchItemPlainModel
        val intent = Intent(context, ScheduleActivity::class.java)
        intent.putExtra("ISHOME",true)
        startActivityForResult(intent, REQUEST_CODE_SELECT_SCHUDE)
    }
    /**
     * Opens the tapped record in FormActivity under the schedule module and view ids. The block at
     * index is saved first so REQUEST_CODE_SELECT_SCHUDE reloads it afterwards.
     */
    private var clickCellBlock: (WorkbenchItemPlainModel.ItemModel, Int, Int) -> Unit = { itemModel, _, index ->
        listModel = workbenchItemList[index] as WorkbenchItemPlainModel
        val intent = Intent(context, FormActivity::class.java)

        intent.putExtra("MODULE_ID", "schedule")

        intent.putExtra("VIEW_ID", "scheduleMView")

        intent.putExtra("FORM_VALUES", "${itemModel.record}")
        intent.putExtra("FORMHOME",true)
        startActivityForResult(intent, REQUEST_CODE_SELECT_SCHUDE)
    }

    private var itemLoadProportionDataHandle: (WorkbenchItemProportionModel) -> Unit = {
        loadProportionItemData(it)
    }

    private var itemLoadLineChartDataHandle: (WorkbenchItemLineChartModel) -> Unit = {
        loadLineChartItemData(it)
    }

    private var itemLoadBarChartDataHandle: (WorkbenchItemBarChartModel) -> Unit = {
        loadBarChartItemData(it)
    }

    private var itemLoadFunnelChartDataHandle: (WorkbenchItemFunnelChartModel) -> Unit = {
        loadFunnelChartItemData(it)
    }

    /**
     * The list view id is the small-hump module id plus the MList suffix. The penetration URL is
     * added only when the item has an id. A null searchParameter is sent as the text null through
     * the string template. Saving plainModel lets onResume reload this region on return.
     */
    private val itemSelectPlainItemHandle: (WorkbenchItemPlainModel, WorkbenchItemPlainModel.ItemModel) -> Unit = { plainModel, itemModel ->
        val viewId = ModuleHelper.getSmallHumpModuleId(itemModel.moduleId) + "MList"
        val intent = Intent(context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", itemModel.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", "${itemModel.searchParameter?.toJSONObject()}")
        intent.putExtra("ENTER_SEARCH_CONDITIONS", itemModel.searchCondition?.toString())
        if (itemModel.itemId.isNotEmpty()) {
            intent.putExtra("ENTER_URL", UrlHelper.getWorkbenchPenetrationUrl())
        }
        startActivity(intent)
        enterRegionModel = plainModel
    }

    /**
     * Builds the same intent as the plain-item handler, but for proportion items. Saving
     * proportionModel makes onResume reload this region.
     */
    private val itemSelectProportionItemHandle: (WorkbenchItemProportionModel, WorkbenchItemProportionModel.ItemModel) -> Unit = { proportionModel, itemModel ->
        val viewId = ModuleHelper.getSmallHumpModuleId(itemModel.moduleId) + "MList"
        val intent = Intent(context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", itemModel.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", "${itemModel.searchParameter?.toJSONObject()}")
        intent.putExtra("ENTER_SEARCH_CONDITIONS", itemModel.searchCondition?.toString())
        if (itemModel.itemId.isNotEmpty()) {
            intent.putExtra("ENTER_URL", UrlHelper.getWorkbenchPenetrationUrl())
        }
        startActivity(intent)
        enterRegionModel = proportionModel
    }
    /**
     * The chosen date comes back in onActivityResult under REQUEST_CODE_SELECT_DATE.
     */
    private val itemFilterViewSelectDateHandle: () -> Unit = {
        val intent = Intent(context, SelectDateActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SELECT_DATE)
    }

    /**
     * Sends one request for the portal layout, then turns each entry into a model and starts that
     * model's own data load. On failure only a message is shown, and parsing continues with
     * whatever the data holds.
     */
    private fun loadPortalData() {
        val dialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getWorkbenchPortalUrl(), null) { isSuccess, data ->
            dialog.dismiss()

            if (!isSuccess || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorLoadWorkbenchPortalFailure)
            }

            // Both lists are cleared before rebuilding so that a repeated portal load does not
            // duplicate models.
            workbenchItemList.clear()
            chartItemList.clear()
            val dataList = data.parseJSONArray("data").toJSONList()
            // Two counters assign positions, one per list. Example: the order agency, monthStat,
            // sale_trend_view, workBrief gives workbench indices 0 and 1, then chart index 0, then
            // workbench index 2.
            var index = 0
            var chartIndex = 0
            for (dataItem in dataList) {
                // An xtype not matched below produces no model and is skipped.
                val style = dataItem.parseString("xtype")
                when (style) {
                    "agency", "customUserPortalAgency", "workBrief" -> {
                        val plainModel = WorkbenchItemPlainModel(dataItem, index++)
                        workbenchItemList.add(plainModel)
                        // The schedule block is recognised by its title. It is loaded through
                        // loadTodaySchude and saved in listModel for later reloads.
                        if (dataItem.parseString("title") == "今日日程") {
                            listModel = plainModel
                            loadTodaySchude(plainModel)
                        } else {
                            // isInit true skips the per-region progress dialog, so the initial
                            // loads do not open one dialog for each region.
                            loadPlainItemData(plainModel, true)
                        }
                    }
                    "aimPerformance", "customerUserPortalStatisticCharts" -> {
                        val proportionModel = WorkbenchItemBarChartModel(dataItem, chartIndex++)
                        chartItemList.add(proportionModel)
                        loadBarChartItemData(proportionModel, true)
                    }
                    "saleChanceRankingChart", "saleChanceMoneyRankingChart" -> {
                        val proportionModel = WorkbenchItemFunnelChartModel(dataItem, chartIndex++)
                        chartItemList.add(proportionModel)
                        loadFunnelChartItemData(proportionModel, true)
                    }
                    "monthStat", "customUserPortalStat" -> {
                        val proportionModel = WorkbenchItemProportionModel(dataItem, index++)
                        workbenchItemList.add(proportionModel)
                        loadProportionItemData(proportionModel, true)
                    }
                    "sale_trend_view" -> {
                        val lineChartModel = WorkbenchItemLineChartModel(dataItem, chartIndex++)
                        chartItemList.add(lineChartModel)
                        loadLineChartItemData(lineChartModel, true)
                    }
                    "customUserPortalWebPage" -> {
                        // Web chart models get no data request here. They are only added to the
                        // chart list.
                        val webChartModel = WorkbenchItemWebChartModel(dataItem, chartIndex++)
                        chartItemList.add(webChartModel)
                    }
                }
            }
            // Runs after every region's request has been queued. Those requests finish later and
            // update their models one by one through updateModel.
            refreshListView()
        }
    }

    /**
     * Fetches the schedule module descriptor, builds a query covering a single day from its flags,
     * posts it, and keeps at most 7 records on the model. A dialog stays open from the start until
     * the record response arrives.
     */
    private fun loadTodaySchude(model: WorkbenchItemPlainModel) {
        val dialog = WaitDialog(this.context, "")
        dialog.show()
        ModuleHelper.getModule(this.context!!, "schedule") { module ->
            this.moudle = module

            // Start and end come from the same date field, so the range covers exactly one day.
            val start = "${date.dateYear()}-${date.dateMonth()}-${date.dateDay()}"

            val end = "${date.dateYear()}-${date.dateMonth()}-${date.dateDay()}"

            val paramters = mutableMapOf<String, Any>()
            paramters.put("moduleId", "schedule")
            paramters.put("start", start)
            paramters.put("end", end)

            // With a null module, only moduleId, start and end are sent. Otherwise isExcludeEmp is
            // always sent as a string, the boolean flags are sent only when true, and the field
            // names only when non-empty.
            module?.let {
                paramters.put("isExcludeEmp", "${it.isExcludeEmp}")
                if (it.isViewAllDeptData) {
                    paramters.put("isViewAllDeptData", true)
                }
                if (it.onlySearchOwner) {
                    paramters.put("onlySearchOwner", true)
                }
                if (it.empUpperAndLowerFields.isNotEmpty()) {
                    paramters.put("empUpperAndLowerFields", it.empUpperAndLowerFields)
                }
                if (it.relEmpRangeSearchFieldName.isNotEmpty()) {
                    paramters.put("relEmpRangeSearchFieldName", it.relEmpRangeSearchFieldName)
                }
                if (it.empRangeFieldName.isNotEmpty()) {
                    paramters.put("empRangeFieldName", it.empRangeFieldName)
                }
                // Fixed parameters are merged last, so they overwrite any key set above with the
                // same name. Null values become empty strings.
                val fixeds = ParametersHelper.parseFixedParameters(it.fixedParams, JSONObject())
                if (fixeds?.isNotEmpty() == true) {
                    for (key in fixeds.keys) {
                        paramters.put(key, fixeds.get(key) ?: "")
                    }
                }
            }
            val url = UrlHelper.getRecordUrl("schedule", "")
            HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
                dialog.dismiss()
                if (isSuccess == null) {
                    throw NullPointerException()
                } else if (!isSuccess) {
                    Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                    return@requestOfBgThreadPost
                }
                val parseString = data.parseJSONArray("data").toJSONList()
                // Show at most 7 entries and flag that more exist
                if (parseString.size > 7) {
                    model.titleModel.isMore = true
                } else {
                    model.titleModel.isMore = false
                }
                // Example: 10 records set isMore to true and keep the first 7. Exactly 7 records
                // set isMore to false and keep all 7.
                val dataList = mutableListOf<JSONObject>()
                for (item in parseString) {
                    if (dataList.size >= 7) {
                        break
                    }
                    dataList.add(item)
                }
                model?.setTodaySchudeItemData(dataList)
                // Only redrawn while tab 0 is showing. Otherwise the updated model is drawn at the
                // next refreshListView.
                if (titleView?.getSelectedIndex() == 0) {
                    listAdapter?.updateModel(model)
                }
            }
        }

    }

    /**
     * Picks the endpoint by data type, where CUSTOM_AGENCY and TODAY_SCHUDE share one URL. The
     * request includes the model's search parameters, plus searchCondition when conditions exist.
     */
    private fun loadPlainItemData(model: WorkbenchItemPlainModel, isInit: Boolean = false) {
        val url = when (model.dataType) {
            WorkbenchItemPlainModel.DataType.TODAY_DO -> UrlHelper.getWorkbenchDoTodayUrl()
            WorkbenchItemPlainModel.DataType.WORK_BRIEF -> {
                UrlHelper.getWorkbenchWorkbriefUrl()
            }
            WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY -> {
                UrlHelper.getWorkbenchCustomAgencyUrl()
            }
            WorkbenchItemPlainModel.DataType.TODAY_SCHUDE -> {
                UrlHelper.getWorkbenchCustomAgencyUrl()
            }
        }
        // toMutableMap makes a copy, so adding searchCondition does not change the model's own
        // parameter map.
        val paramters = model.searchParameters.toMutableMap()
        if (!model.searchConditions.isEmpty()) {

            paramters.put("searchCondition", model.searchConditions.toString())
        }

        val dialog = if (isInit) null else WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
            if (dialog != null) {
                dialog.dismiss()
            }
            if (isSuccess && data.parseBoolean("success")) {
                val dataList = data.parseJSONArray("data").toJSONList()
                // Each successful plain load also replaces the module helper's menu list and asks
                // the host MainActivity to update its work data. This happens before the model is
                // filled.
                ModuleHelper.setMenuList(dataList)
                (activity as MainActivity?)?.updateWorkData()
                when (model.dataType) {
                    WorkbenchItemPlainModel.DataType.TODAY_DO -> model.setTodayDoItemData(dataList)
                    WorkbenchItemPlainModel.DataType.WORK_BRIEF -> model.setWorkBriefItemData(dataList)
                    WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY -> model.setCustomAgencyItemData(dataList)
                    WorkbenchItemPlainModel.DataType.TODAY_SCHUDE -> model.setTodaySchudeItemData(dataList)
                    else -> {
                    }
                }

                if (titleView?.getSelectedIndex() == 0) {
                    listAdapter?.updateModel(model)
                }
            } else {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
            }
        }
    }

    /**
     * Posts the model's own parameter map to the month-stat or custom endpoint. Independently, it
     * requests department filters if the model has none yet.
     */
    private fun loadProportionItemData(model: WorkbenchItemProportionModel, isInit: Boolean = false) {
        val url = when (model.dataType) {
            WorkbenchItemProportionModel.DataType.MONTH_STAT -> UrlHelper.getWorkbenchMonthStatUrl()
            WorkbenchItemProportionModel.DataType.CUSTOM_STAT -> {
                UrlHelper.getWorkbenchCustomAgencyUrl()
            }
        }
        val paramters = model.searchParameters
        val dialog = if (isInit) null else WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
            if (dialog != null) {
                dialog.dismiss()
            }
            if (isSuccess && data.parseBoolean("success")) {
                val dataList = data.parseJSONArray("data").toJSONList()
                when (model.dataType) {
                    WorkbenchItemProportionModel.DataType.MONTH_STAT -> model.setMonthStatItemData(dataList)
                    WorkbenchItemProportionModel.DataType.CUSTOM_STAT -> model.setCustomStatItemData(dataList)
                }
                if (titleView?.getSelectedIndex() == 0) {
                    listAdapter?.updateModel(model)
                }
            } else {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
            }
        }
        // Starts right after the data request is queued, without waiting for it. It is skipped
        // once the model already has filter conditions.
        if (model.filterConditionList.isEmpty()) {
            loadDeptData { data ->
                when (model.dataType) {
                    WorkbenchItemProportionModel.DataType.MONTH_STAT -> model.setMonthStatFilterCondition(data)
                    WorkbenchItemProportionModel.DataType.CUSTOM_STAT -> model.setCustomStatFilterCondition(data)
                }
            }
        }
    }

    /**
     * Loads sales-trend nodes. The redraw happens only while tab 1 is showing, because line charts
     * live in chartItemList.
     */
    private fun loadLineChartItemData(model: WorkbenchItemLineChartModel, isInit: Boolean = false) {
        val url = UrlHelper.getWorkbenchSaleTrendUrl()
        val paramters = model.searchParameters
        val dialog = if (isInit) null else WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
            if (dialog != null) {
                dialog.dismiss()
            }
            if (isSuccess && data.parseBoolean("success")) {
                val dataList = data.parseJSONArray("data").toJSONList()
                model.setSaleTrendNodeData(dataList)
                if (titleView?.getSelectedIndex() == 1) {
                    listAdapter?.updateModel(model)
                }
            } else {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
            }
        }

        if (model.filterConditionList.isEmpty()) {
            // Sets the department filters on the line chart. When deptList is already filled, this
            // uses it straight away.
            loadDeptData { data ->
                model.setSaleTrendFilterCondition(data)
            }
        }
    }

    /**
     * The two data types read different parts of the response: AIM_PERFORMANCE reads the top-level
     * aimPerformance object, and CUSTOM_RANKING reads the data array. The value is typed Any? and
     * cast in the second when, so both when blocks must match branch for branch.
     */
    private fun loadBarChartItemData(model: WorkbenchItemBarChartModel, isInit: Boolean = false) {
        val url = when (model.dataType) {
            WorkbenchItemBarChartModel.DataType.AIM_PERFORMANCE -> UrlHelper.getWorkbenchAimPrefUrl()
            WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING -> UrlHelper.getWorkbenchCustomAgencyUrl()
        }

        val paramters = model.searchParameters

        val dialog = if (isInit) null else WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
            if (dialog != null) {
                dialog.dismiss()
            }
            if (isSuccess && data.parseBoolean("success")) {
                val dataList: Any? = when (model.dataType) {
                    WorkbenchItemBarChartModel.DataType.AIM_PERFORMANCE -> data.parseJSONObject("aimPerformance")
                    WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING -> data.parseJSONArray("data").toJSONList()
                }
                when (model.dataType) {
                    WorkbenchItemBarChartModel.DataType.AIM_PERFORMANCE -> model.setAimPerformanceBarData(dataList as JSONObject)
                    WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING -> model.setCustomRankingPerformanceBarData(dataList as MutableList<JSONObject>)
                }

                if (titleView?.getSelectedIndex() == 1) {
                    listAdapter?.updateModel(model)
                }
            } else {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
            }
        }
    }

    /**
     * Loads chance statistics from the key given as data.seriesObj and redraws only on tab 1. The
     * filter conditions are set up afterwards, separately from this request.
     */
    private fun loadFunnelChartItemData(model: WorkbenchItemFunnelChartModel, isInit: Boolean = false) {
        val url = UrlHelper.getWorkbenchChaStaUrl()
        val paramters = model.searchParameters
        val dialog = if (isInit) null else WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, paramters) { isSuccess, data ->
            if (dialog != null) {
                dialog.dismiss()
            }
            if (isSuccess && data.parseBoolean("success")) {
                val dataList = data.parseJSONArray("data.seriesObj").toJSONList()
                model.setChanceStatItemData(dataList)
                if (titleView?.getSelectedIndex() == 1) {
                    listAdapter?.updateModel(model)
                }
            } else {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
            }
        }

        if (model.filterConditionList.isEmpty()) {
            // CHANCE_NUM_STAT gets an empty filter list without any request. The other types use
            // the sales-chance field list.
            if (model.dataType == WorkbenchItemFunnelChartModel.DataType.CHANCE_NUM_STAT) {
                model.setChanceStatFilterConditions(emptyList())
            } else {
                loadChanceStatFields { data ->
                    model.setChanceStatFilterConditions(data)
                }
            }
        }
    }

    /**
     * Answers from the cache when it is non-empty, before returning. Otherwise it requests the
     * sale_chance fields, ignores the success flag, and caches whatever data array is parsed.
     * Every call made while the cache is empty sends its own request.
     */
    private fun loadChanceStatFields(response: (List<JSONObject>) -> Unit) {
        if (chanceFieldList.isNotEmpty()) {
            response(chanceFieldList)
        } else {
            val url = UrlHelper.getWorkbenchChaStaFieldUrl()
            val paramters = mutableMapOf<String, Any>()
            paramters.put("moduleId", "sale_chance")
            HttpRequestHelper.requestOfBgThreadPost(url, paramters) { _, data ->
                chanceFieldList = data.parseJSONArray("data").toJSONList()
                response(chanceFieldList)
            }
        }
    }

    /**
     * Same caching as loadChanceStatFields, but through the array-response request, with the
     * result flattened by parseDeptList before it is stored.
     */
    private fun loadDeptData(response: (List<WorkbenchDeptModel>) -> Unit) {
        if (deptList.isNotEmpty()) {
            response(deptList)
        } else {
            val url = UrlHelper.getWorkbenchDeptUrl()
            HttpRequestHelper.requestOfBgThreadPostAndAryResponse(url, null) { _, dataAry ->
                val dataList = dataAry.toJSONList()
                deptList = parseDeptList(dataList)
                response(deptList)
            }
        }
    }

    /**
     * Flattens the department tree depth first, with each parent followed by its descendants.
     * Example: A with children B (leaf) and C, where C has child D, gives A, B, C, D. Nesting is
     * not kept.
     */
    private fun parseDeptList(dataList: List<JSONObject>): List<WorkbenchDeptModel> {
        val result = mutableListOf<WorkbenchDeptModel>()
        for (item in dataList) {
            result.add(WorkbenchDeptModel(item.parseString("text"), item.parseString("id")))
            if (!item.parseBoolean("leaf")) {
                val childDataList = item.parseJSONArray("children").toJSONList()
                result.addAll(parseDeptList(childDataList))
            }
        }
        return result
    }

    /**
     * Only plain and proportion models are reloaded; other model types are ignored. Plain models
     * go through itemLoadPlainDataHandle, so a schedule block is reloaded with loadTodaySchude.
     */
    private fun refreshRegionData(model: WorkbenchItemBaseModel) {
        if (model is WorkbenchItemPlainModel) {
            itemLoadPlainDataHandle(model)
        } else if (model is WorkbenchItemProportionModel) {
            loadProportionItemData(model)
        }
    }

    /**
     * The request codes tell results apart in onActivityResult. DATE_VALUE is the extra key read
     * there for the chosen date.
     */
    companion object {
        const val INTENT_EXTRA_BACK_PASS_DATE_VALUE = "DATE_VALUE"

        const val REQUEST_CODE_SELECT_DATE = 101
        const val REQUEST_CODE_SELECT_SCHUDE = 102
    }

    /**
     * Assigned in onCreateView just before registration and read in onDestroyView to unregister
     * the same instance.
     */
    lateinit var schudeChangeReceiver: SchudeChangeReceiver


}
