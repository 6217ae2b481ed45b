/*
 * Shows the records of one module view, fetched 10 at a time from a server, and launches the
 * forms, record screens, web pages and camera captures that act on them. onCreate reads the intent
 * extras, then loads the module asynchronously, and only after its view is found does it set up
 * operations, search, filter, quick switch and the list and start the first refresh. Search,
 * filter and quick switch each store their own state (searchItem, filterConditions,
 * quickSwitchParameters), and getSearchParameters merges all of them, with the entry parameters,
 * into every request. Each change calls autoRefresh, which resets paging to page 1. A row tap
 * either returns the row (select mode), opens it, or toggles it for a batch operation.
 * onActivityResult then updates one row, reloads the list, or continues a card scan or OCR flow.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemTextModel
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.viewModels.ListSearchItemModel
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListFilterView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.ListSearchView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

/**
 * The record list of a module view: search, filter, quick switch, paging, add, batch and
 * row operations; with SELECT_TYPE 1 it picks one record and returns it as RECORD_DATA.
 */
class ListActivity2 : Activity() {

    /**
     * Request codes let onActivityResult tell apart the screens and camera captures started here,
     * and the INTENT_EXTRA keys name the extras read in initEnterData plus the RECORD_DATA extra
     * returned in select mode.
     */
    companion object {
        const val REQUEST_CODE_SHOW_ROW = 1001
        const val REQUEST_CODE_INSERT_RECORD = 1002
        const val REQUEST_CODE_SCAN_CARD = 1004
        const val REQUEST_CODE_BATCH_UPDATE = 1006
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 1007

        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_SELECT_TYPE = "SELECT_TYPE"
        const val INTENT_EXTRA_ENTER_SEARCH_PARAMETERS = "ENTER_SEARCH_PARAMETERS"
        const val INTENT_EXTRA_ENTER_SEARCH_CONDITIONS = "ENTER_SEARCH_CONDITIONS"
        const val INTENT_EXTRA_ENTER_INIT_VALUES = "ENTER_INIT_VALUES"
        const val INTENT_EXTRA_ENTER_PERIGON_ITEM = "ENTER_PERIGON_ITEM"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_MENU_ID = "MENU_ID"
        const val INTENT_EXTRA_IS_MY_PICK = "IS_MY_PICK"
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"
        const val INTENT_EXTRA_RECORD_DATA = "RECORD_DATA"
    }

    private var titleView: CustomTitleView? = null
    private var searchOperationBar: ListSearchOperationBar? = null
    internal var searchView: ListSearchView? = null
    internal var filterView: ListFilterView? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    private var batchOperationView: BatchOperationView? = null
    internal var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var operationView: OperationView? = null

    internal var moduleId = ""
    private var viewId = ""
    private var selectType = 0
    private var enterSearchParameters: Map<String, Any?> = mapOf()
    private var enterSearchConditions: List<Any?> = listOf()
    private var enterInitValues: JSONObject? = null
    private var enterPerigonItem: JSONObject? = null
    private var enterTitle = ""
    private var menuId = ""
    private var isMyPick = false
    private var enterUrl = ""

    internal var menuModel: MenuModel? = null
    private var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null

    private val storeModel = StoreModel()
    private var operationList: List<OperationModel> = listOf()
    private var filterOperationIds = listOf<String>()
    /**
     * One-based page number of the last request; getSearchParameters turns it into the start
     * offset.
     */
    private var page = 1
    /**
     * Current search box value; stays in force for every later page and refresh until another
     * search replaces it.
     */
    private var searchItem: ListSearchItemModel? = null
    private var filterConditions: List<Any> = listOf()
    private var quickSwitchParameters: Map<String, Any> = mapOf()

    private var listAdapter: ListListAdapter? = null
    /**
     * Position of the row last opened or long-pressed, so a returned record can replace that row
     * in place.
     */
    private var showRowIndex: Int? = null

    /**
     * Values from a card scan or OCR parse, waiting to be merged into the next add form;
     * openInsertForm clears it after one use.
     */
    internal var ocrInitValues: JSONObject? = null
    /**
     * Result of a card parse; only the second element is read here, as the contact data.
     */
    internal var scanCardResultData: Pair<JSONObject?, JSONObject?>? = null
    /**
     * Camera output file for an OCR operation, read back when that capture returns.
     */
    private var ocrFilePath: File? = null
    /**
     * Camera output file for a business-card scan, compressed and parsed when that capture
     * returns.
     */
    private var cardFilePath: File? = null

    /** Batch mode: the operation and the rows picked for it. */
    private var batchOperation: OperationModel? = null
    /**
     * Positions in storeModel.dataList, not record ids, so they only stay valid while the list
     * isn't reloaded.
     */
    private val selectedRowsSet = LinkedHashSet<Int>()
    /**
     * The OCR operation whose camera capture is pending; read and cleared in onActivityResult.
     */
    private var currentOperation: OperationModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list2)

        // Views must be bound before anything below uses them, and the entry data must be read
        // before initModule uses moduleId and viewId.
        initInjectViews()
        initEnterData()
        initTitleView()
        initModule()
    }

    private fun initInjectViews() {
        titleView = findViewById<CustomTitleView>(R.id.title_view)
        searchOperationBar = findViewById<ListSearchOperationBar>(R.id.search_operation_bar)
        searchView = findViewById<ListSearchView>(R.id.search_view)
        filterView = findViewById<ListFilterView>(R.id.filter_view)
        quickSwitchView = findViewById<ListQuickSwitchView>(R.id.quick_switch_view)
        batchOperationView = findViewById<BatchOperationView>(R.id.batch_operation_view)
        listRefreshLayout = findViewById<SmartRefreshLayout>(R.id.list_refresh_layout)
        listView = findViewById<ListView>(R.id.list_view)
        operationView = findViewById<OperationView>(R.id.operation_view)
    }

    private fun initEnterData() {
        // Missing string extras become empty strings. The search parameters and conditions arrive
        // as JSON text and are parsed into a map and a list.
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        selectType = intent.getIntExtra(INTENT_EXTRA_SELECT_TYPE, 0)
        enterSearchParameters = (intent.getStringExtra(INTENT_EXTRA_ENTER_SEARCH_PARAMETERS) ?: "").toJSONObject().toMap()
        enterSearchConditions = (intent.getStringExtra(INTENT_EXTRA_ENTER_SEARCH_CONDITIONS) ?: "").toJSONArray().toJSONList()
        enterInitValues = intent.getStringExtra(INTENT_EXTRA_ENTER_INIT_VALUES)?.toJSONObject()
        enterPerigonItem = intent.getStringExtra(INTENT_EXTRA_ENTER_PERIGON_ITEM)?.toJSONObject()
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        menuId = intent.getStringExtra(INTENT_EXTRA_MENU_ID) ?: ""
        isMyPick = intent.getBooleanExtra(INTENT_EXTRA_IS_MY_PICK, false)
        enterUrl = intent.getStringExtra(INTENT_EXTRA_ENTER_URL) ?: ""
    }

    private fun initTitleView() {
        titleView?.setTitle(enterTitle)
        // Back in the title bar goes through onBackPressed, so it closes any open panel before it
        // leaves the screen.
        titleView?.bindBack(this::onBackPressed)
        titleView?.bindRight {
            operationView?.visibility = View.VISIBLE
        }
        titleView?.bindQuick {
            quickSwitchView?.visibility = View.VISIBLE
        }
    }

    private fun initModule() {
        // Without a module id nothing can load, so the screen stays empty after the message.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintListModuleIdIsEmpty)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The rest of the setup runs in this callback, because the search fields, operations and
        // list layout all come from the loaded module and view.
        ModuleHelper.getModule(this, moduleId) { model ->
            waitDialog.dismiss()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            moduleModel = model
            if (viewId.isEmpty()) {
                // Default list view id: for example, a small-hump id of "contact" gives
                // "contactmlist".
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
            }
            val viewModel = model.getViewModel(viewId)
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            this.viewModel = viewModel
            // menuModel stays null when no menu entry of the module matches menuId; later code
            // then falls back to view or default values.
            menuModel = model.menuList.firstOrNull { it.id == menuId }
            // An explicit entry title wins; otherwise the menu title is used, then the view title.
            if (enterTitle.isEmpty()) {
                titleView?.setTitle(menuModel?.title ?: viewModel.title)
            }

            initOperations()
            initSearchView()
            initQuickSwitchView()
            initListView()
            // autoRefresh fires the refresh listener set in initListView, which sets page 1 and
            // performs the first load.
            listRefreshLayout?.autoRefresh()
        }
    }

    /**
     * The list operations (none in select mode) go to the title's menu.
     */
    private fun initOperations() {
        // Select mode shows no operations at all, so the title menu icon is never set and batch
        // mode can't start.
        if (selectType == 1) {
            return
        }
        val model = moduleModel ?: return
        val menuOperationIds: List<String> = menuModel?.operationIds ?: listOf()
        // Operation ids of the menu entry take precedence over those of the view. The chosen list
        // is also used for long-press operations and is passed to the record screen.
        filterOperationIds = if (menuOperationIds.isNotEmpty()) menuOperationIds else viewModel?.operationIds ?: listOf<String>()
        val operations = OperationHelper.getListOperations(viewId, model.operationList, filterOperationIds).toMutableList()
        // Each batch operation id that the module defines is appended unless it is already in the
        // list.
        OperationHelper.batchOperationList.forEach { batchId ->
            model.operationList.firstOrNull { it.operationId == batchId && !operations.contains(it) }?.let { operations.add(it) }
        }
        operationList = operations
        // With no operations the title keeps no menu icon.
        if (operationList.isEmpty()) {
            return
        }
        titleView?.setRightImage("operation_menu")
        operationView?.setModelList(operationList.map {
            OperationView.OperationViewModel(it.text, it.operationId, it)
        })
        operationView?.bindDidSelectItem(listOperationMethod)
    }

    private fun initSearchView() {
        val searchFields = moduleModel?.dictFieldList ?: listOf()
        searchView?.setItemModelList(searchFields.map { ListSearchItemModel(it) }, 0)
        searchView?.bindSearch { item ->
            searchItem = item
            listRefreshLayout?.autoRefresh()
        }
        // The search view closes after each search too: the search stays until an empty one clears it.
        searchView?.bindCancel { searchOperationBar?.resetView() }
        // The search bar only opens the search view; the search runs when the view reports it.
        searchOperationBar?.bindSearch { searchView?.showView() }
        searchView?.bindSearchEmployee(SearchEmployeeHandlerLambda(this))

        // The filter panel offers the same fields, each as the filter item of its field type.
        filterView?.isListActivity = true
        filterView?.setModelList(searchFields.map { field ->
            when (FieldModel(field).xtype) {
                FieldModel.FieldType.SELECT_FIELD -> FilterItemChooseModel(field)
                FieldModel.FieldType.MULTI_SELECT_FIELD -> FilterItemChooseModel(field, 0)
                FieldModel.FieldType.TOGGLE_FIELD -> FilterItemChooseModel(field, 0f)
                FieldModel.FieldType.DATE_FIELD -> FilterItemDateRangeModel(field)
                else -> FilterItemTextModel(field)
            }
        })
        filterView?.bindConfirm { conditions ->
            filterView?.visibility = View.GONE
            searchOperationBar?.resetView()
            // Confirmed conditions replace the earlier ones completely, and the list restarts at
            // page 1.
            filterConditions = conditions
            listRefreshLayout?.autoRefresh()
        }
        filterView?.bindCancel {
            filterView?.visibility = View.GONE
            searchOperationBar?.resetView()
        }
        filterView?.bindSearchEmployee(SearchEmployeeHandlerLambda(this))
        // The filter entry is offered only when the module has dictionary fields to filter on.
        searchOperationBar?.openFilter(searchFields.isNotEmpty())
        searchOperationBar?.bindFilter { filterView?.visibility = View.VISIBLE }
    }

    /**
     * The quick switch entries carry "key:value" params that narrow the list.
     */
    private fun initQuickSwitchView() {
        val quickSwitchList = viewModel?.quickSwitchList ?: listOf()
        if (quickSwitchList.isEmpty()) {
            searchOperationBar?.openSwitch(false)
            return
        }
        // The first entry is active from the start: its params apply to the first load, it is
        // marked selected, and its title is shown on the search bar.
        quickSwitchParameters = parseQuickSwitchParam(quickSwitchList.first().parseString("param"))
        titleView?.setChangeTitle(true)
        quickSwitchView?.setModelList(quickSwitchList.mapIndexed { index, item ->
            ListQuickSwitchView.QuickSwitchModel(item.parseString("title"), index == 0, item.parseString("param"))
        })
        quickSwitchView?.bindDidSelectItem { model ->
            quickSwitchView?.visibility = View.GONE
            titleView?.setTitle(model.title)
            // Choosing an entry replaces the quick switch params completely, so only one entry
            // narrows the list at a time.
            quickSwitchParameters = parseQuickSwitchParam(model.value.toString())
            listRefreshLayout?.autoRefresh()
        }
        quickSwitchView?.bindCancel {
            quickSwitchView?.visibility = View.GONE
        }
        titleView?.bindTitleChange {
            quickSwitchView?.visibility = View.VISIBLE
        }
        searchOperationBar?.setSwitchText(quickSwitchList.first().parseString("title"))
        searchOperationBar?.bindSwitch { quickSwitchView?.visibility = View.VISIBLE }
    }

    private fun parseQuickSwitchParam(param: String): Map<String, Any> {
        val parameters = mutableMapOf<String, Any>()
        if (param.contains(":")) {
            // Only the first colon splits: "status:1" gives {"status" to "1"}, "a:b:c" gives {"a"
            // to "b:c"}, and text without a colon gives an empty map. Values always stay strings.
            val (key, value) = param.split(":", limit = 2)
            parameters[key] = value
        }
        return parameters
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            // A refresh re-enables load more, because an earlier load may have turned it off at
            // the end of the data.
            page = 1
            listRefreshLayout?.setEnableLoadMore(true)
            loadStoreData()
        }
        listRefreshLayout?.setOnLoadMoreListener {
            // Page is raised before the request; loadStoreData lowers it again on failure.
            page++
            loadStoreData()
        }
        listView?.setOnItemClickListener { _, _, position, _ ->
            when {
                batchOperation != null -> didSelectRowOfMulti(position)
                selectType == 1 -> didSelectRowOfSelect(position)
                else -> didSelectRowOfShow(position)
            }
        }
        // Returning true consumes the long press, so no normal click follows it. Long press does
        // nothing in select or batch mode.
        listView?.setOnItemLongClickListener { _, _, position, _ ->
            if (selectType != 1 && batchOperation == null) {
                showLeftSwipeOperations(position)
            }
            true
        }
        batchOperationView?.bindCancel { closeBatchOperationView() }
        batchOperationView?.bindConfirm(batchConfirmHandler)
    }

    private fun loadStoreData() {
        // URL precedence: an entry URL used as given, then the view's records URL normalized by
        // UrlHelper, then the module's default record URL.
        val url = when {
            enterUrl.isNotEmpty() -> enterUrl
            !(viewModel?.recordsUrl).isNullOrEmpty() -> UrlHelper.getNormalUrl(viewModel?.recordsUrl ?: "")
            else -> UrlHelper.getRecordUrl(moduleId)
        }
        HttpRequestHelper.requestOfBgThreadPost(url, getSearchParameters()) { success, data ->
            if (page == 1) {
                listRefreshLayout?.finishRefresh()
            } else {
                listRefreshLayout?.finishLoadMore()
            }
            if (!success || !data.parseBoolean("success")) {
                // A failed later page steps back, so the next load more asks again for the same
                // page: page 3 fails, page returns to 2, and the next pull requests 3.
                if (page > 1) page--
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }
            if (page == 1) {
                // Page 1 replaces the stored rows; later pages are appended to them.
                storeModel.setStoreData(data)
            } else {
                storeModel.addStoreData(data)
            }
            // Load more stops once all rows are held: with total 25, the third page brings the
            // count to 25 and load more is turned off.
            if (storeModel.total <= storeModel.dataList.size) {
                listRefreshLayout?.setEnableLoadMore(false)
            }
            refreshList()
        }
    }

    private fun getSearchParameters(): Map<String, Any> {
        val parameters = mutableMapOf<String, Any>()
        val searchConditions = mutableListOf<Any?>()
        parameters["page"] = page
        // Fixed page size of 10: page 3 sends start 20 and limit 10.
        parameters["start"] = (page - 1) * 10
        parameters["limit"] = 10
        parameters["order"] = "DESC"
        parameters["sort"] = "dateCreated"
        // The same converted id is sent under both key spellings.
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        val viewModel = this.viewModel
        // The task module always sorts by createTime and ignores the view's default sort field;
        // other modules use that field when it is set, otherwise dateCreated.
        if (moduleId == "my_task_wf") {
            parameters["sort"] = "createTime"
        } else if (viewModel != null && viewModel.defSortField.isNotEmpty()) {
            parameters["sort"] = viewModel.defSortField
        }
        if (viewModel != null && viewModel.defSortDir.isNotEmpty()) {
            parameters["dir"] = viewModel.defSortDir
        }
        if (isMyPick) {
            parameters["isMyPick"] = true
        }
        val item = searchItem
        // A search item with a picked JSON value (such as an employee) filters its own field by
        // the value's id; otherwise free text goes in as searchValue. An empty search adds
        // neither.
        if (item != null) {
            val valueJSON = item.valueJSON
            if (valueJSON != null && item.name.isNotEmpty()) {
                parameters[item.name] = valueJSON.parseString("id")
            } else if (item.valueText.isNotEmpty()) {
                parameters["searchValue"] = item.valueText
            }
        }
        // Order sets precedence: quick switch params override the defaults and search keys, and
        // non-null entry parameters override everything. Null entry values are skipped rather than
        // sent.
        parameters.putAll(quickSwitchParameters)
        for ((key, value) in enterSearchParameters) {
            if (value != null) parameters[key] = value
        }
        // Entry conditions come first, then filter conditions. The combined list is sent as one
        // JSON array string, and only when it is not empty.
        searchConditions.addAll(enterSearchConditions)
        searchConditions.addAll(filterConditions)
        if (searchConditions.isNotEmpty()) {
            parameters["searchCondition"] = searchConditions.toJSONArray().toString()
        }
        return parameters
    }

    private fun refreshList() {
        val fieldSet = viewModel?.fieldSet ?: listOf()
        // Models are rebuilt for the whole dataList on every refresh, so row colors, check marks
        // and selection always match the stored rows.
        val models = storeModel.dataList.mapIndexed { position, recordData ->
            val model = if (moduleId == "notify") ListListItemModel(recordData, true)
            else ListListItemModel(moduleId, fieldSet, recordData)
            // A non-empty row-color result must hold an Int "color" and a String "url", which
            // style the row.
            viewModel?.calculateRowColor(recordData)?.run {
                if (this.isNotEmpty()) {
                    model.rowColor = this["color"] as Int
                    model.imageUrl = this["url"] as String
                }
            }
            // Every row shows its check box while a batch operation is active.
            if (batchOperation != null) {
                model.isCheck = true
            }
            // Selection is re-applied by position, so picked rows stay marked when the list is
            // rebuilt.
            if (selectedRowsSet.contains(position)) {
                model.isSelected = true
            }
            model.isLogoHidden = viewModel?.isLogoHidden ?: false
            model
        }
        // Page 1 or a missing adapter builds a new adapter with the view's style, defaulting to
        // THREE_ITEM; later pages only swap in the longer model list.
        if (page == 1 || listAdapter == null) {
            listAdapter = ListListAdapter(this, viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM, models)
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(models)
        }
    }

    /* ****************************** Rows ****************************** */

    private fun didSelectRowOfSelect(position: Int) {
        // The picked row goes back as JSON text under RECORD_DATA with RESULT_OK, and the screen
        // closes.
        val rowData = storeModel.dataList.getOrNull(position) ?: return
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_RECORD_DATA, rowData.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A notify row is marked read and opens the record it tells of; other rows open the record
     * screen (a bulletin row is marked read).
     */
    private fun didSelectRowOfShow(position: Int) {
        val rowData = storeModel.dataList.getOrNull(position) ?: return
        showRowIndex = position
        // The read calls pass empty callbacks, so their results are not awaited before the row
        // opens.
        if (moduleId == "bulletin_readers") NotifyHelper.bulletinToRead(rowData.parseString("id")) { }
        if (moduleId == "notify") {
            NotifyHelper.notifyToRead(listOf(rowData.parseString("id"))) { }
            val objectModuleId = rowData.parseString("moduleId")
            val objectId = rowData.parseString("objectId")
            // A notification without a target module or object id is only marked read and opens
            // nothing.
            if (objectModuleId.isNotEmpty() && objectId.isNotEmpty()) {
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                ModuleHelper.getModule(this, objectModuleId, ShowNotifyLambda(this, waitDialog, objectModuleId, objectId))
            }
            return
        }
        // Task rows get their intent from AuditTaskActivity; a finished task comes back under the
        // insert code and reloads the whole list.
        if (moduleId == "my_task_wf") {
            AuditTaskActivity.loadTaskIntent(this, rowData) { startActivityForResult(it, REQUEST_CODE_INSERT_RECORD) }
            return
        }
        // Record view precedence: the default "mview" id, then the menu's mobile view, then a view
        // id calculated from the row, which wins over both.
        var viewViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
        if (!menuModel?.mobileViewView.isNullOrEmpty()) {
            viewViewId = menuModel?.mobileViewView ?: ""
        }
        val calculateViewId = viewModel?.calculateRowViewId(rowData)
        if (!calculateViewId.isNullOrEmpty()) {
            viewViewId = calculateViewId
        }
        // The check is written as == false, so it passes when moduleModel is null.
        if (moduleModel?.containsView(viewViewId) == false) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // The perigon view is the menu's when set, otherwise the module's default "mperigonview"
        // id.
        val perigonViewId = if (!menuModel?.perigonView.isNullOrEmpty()) menuModel?.perigonView ?: ""
        else ModuleHelper.getSmallHumpModuleId(moduleId) + "mperigonview"

        val intent = Intent(this, ShowRecordActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewViewId)
        intent.putExtra("LIST_VIEW_ID", viewId)
        intent.putExtra("PERIGON_VIEW_ID", perigonViewId)
        intent.putExtra("RECORD_DATA", rowData.toString())
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        // The operation filter goes along so the record screen applies the same operation ids as
        // this list.
        intent.putExtra("ENTER_FILTER_OPERATION_IDS", filterOperationIds.toJSONArray().toString())
        startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
    }

    private fun didSelectRowOfMulti(position: Int) {
        val model = listAdapter?.getItem(position) ?: return
        // Tapping toggles selection. The set and the count title follow the model: with three rows
        // picked for "Delete", the title reads "Delete（3）" in full-width brackets.
        model.isSelected = !model.isSelected
        listAdapter?.updateModel(model, position)
        if (model.isSelected) selectedRowsSet.add(position) else selectedRowsSet.remove(position)
        batchOperationView?.setTitleText("${batchOperation?.text}（${selectedRowsSet.size}）")
    }

    /**
     * The row operations (shown on a long press) are checked against the server before they run.
     */
    private fun showLeftSwipeOperations(position: Int) {
        val record = storeModel.dataList.getOrNull(position) ?: return
        val model = moduleModel ?: return
        // Operations are filtered for this record and this list's operation ids; only the second
        // element of each pair is used.
        val operations = OperationHelper.getLeftSwipeOperations(model.operationList, record, filterOperationIds)
        if (operations.isEmpty()) {
            return
        }
        // Remembered so that a record returned from an opened form can be matched to this row.
        showRowIndex = position
        val dialog = ActionSheetDialog(this)
        operations.forEach { (_, operation) ->
            dialog.addAction(operation.text) {
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                // Nothing runs straight from the sheet: the record, operation and wait dialog go
                // to LeftSwipeOperationLambda, which decides which of the internal leftSwipe
                // methods below to call.
                operation.isForbiddenOfService(record, LeftSwipeOperationLambda(this, waitDialog, operation, record))
            }
        }
        dialog.show()
    }

    internal fun leftSwipeOperationUpdateMethod(operation: OperationModel, record: JSONObject) {
        // Edit view precedence: default "medit", then the operation's view, or "mcomplete" for the
        // complete operation, and a view calculated from the record wins over all of them.
        var editViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "medit"
        if (operation.viewViewId.isNotEmpty()) {
            editViewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            editViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mcomplete"
        }
        val rowViewId = operation.calculateRowEditViewId(record)
        if (rowViewId.isNotEmpty()) {
            editViewId = rowViewId
        }
        if (moduleModel?.containsView(editViewId) == false) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // The submit URL is the operation's own URL normalized, the module's complete URL for the
        // complete operation, or empty for any other operation.
        val url = when {
            operation.submitUrl.isNotEmpty() -> UrlHelper.getNormalUrl(operation.submitUrl)
            operation.operationId == "complete" -> UrlHelper.completeUrl(moduleId)
            else -> ""
        }
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", editViewId)
        intent.putExtra("FORM_VALUES", record.toString())
        intent.putExtra("ENTER_URL", url)
        // FORM_OPERATION_TYPE is 2 for forms that act on existing records here (row edits, batch
        // task completion) and 1 for add forms.
        intent.putExtra("FORM_OPERATION_TYPE", 2)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
    }

    internal fun leftSwipeOperationConfirmUpdateMethod(operation: OperationModel, record: JSONObject) {
        // An empty confirm text falls back to a generic message built from the operation's text.
        val confirmText = if (operation.confirmText.isEmpty())
            LanguagesHelper.remindCustomConfirmMessage(operation.text) else operation.confirmText
        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(confirmText)
        dialog.setNegativeButton(LanguagesHelper.remindCancel, LeftSwipeConfirmNoOpClickListener)
        // The operation and record go to LeftSwipeConfirmClickListener, which acts only after the
        // positive button is pressed.
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, LeftSwipeConfirmClickListener(this, operation, record))
        dialog.show()
    }

    internal fun leftSwipeOperationOutPageMethod(operation: OperationModel, record: JSONObject) {
        // A page operation can't open without a submit URL.
        if (operation.submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val parameters = operation.parseInitConditionsToParameters(record)
        var targetUrl = operation.submitUrl + if (operation.submitUrl.contains("?")) "&" else "?"
        for ((key, value) in parameters) {
            targetUrl += "$key=${URLEncoder.encode(value.toString(), "UTF-8")}&"
        }
        targetUrl = targetUrl.removeSuffix("&").removeSuffix("?")
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", targetUrl)
        startActivity(intent)
    }

    /**
     * Adds a record of the operation's module, or copies the row, with the operation's init
     * conditions laid over the row.
     */
    internal fun leftSwipeOperationInsertAndCopyMethod(operation: OperationModel, record: JSONObject) {
        // An operation without a module or view of its own targets this module's default "madd"
        // view.
        val targetModuleId = if (operation.viewModuleId.isEmpty()) moduleId else operation.viewModuleId
        val targetViewId = if (operation.viewViewId.isEmpty())
            ModuleHelper.getSmallHumpModuleId(targetModuleId) + "madd" else operation.viewViewId
        // Only a copy starts from the row's values. The id is removed in both cases so the form
        // adds a new record, then values derived from the operation's init conditions are added.
        val initValues = if (operation.optType == OperationModel.OperationType.COPY) record.clone() else JSONObject()
        initValues.remove("id")
        operation.parseInitConditionsToInitValues(record)?.let { initValues.addAll(it) }
        openInsertForm(targetModuleId, targetViewId, initValues, operation)
    }

    internal fun leftSwipeOperationOCRMethod(operation: OperationModel, record: JSONObject) {
        // The photo path is stored before the camera check, but the operation is only remembered
        // when a camera intent exists. Without one, nothing starts.
        val file = ExternalStorageHelper.createPhotoPath(this)
        ocrFilePath = file
        val intent = PhotoHelper.goCamera(this, file) ?: return
        currentOperation = operation
        startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
    }

    /* ****************************** List operations ****************************** */

    private val listOperationMethod: (OperationModel) -> Unit = { operation ->
        operationView?.visibility = View.GONE
        when {
            // Dispatch order: card scan, then batch ids or operations that act on many records
            // (batch mode), then page and OCR operations, which get an empty record since no row
            // is involved, and finally adding a record.
            operation.operationId == "scanCard" -> operationScanCardMethod()
            OperationHelper.batchOperationList.contains(operation.operationId)
                    || operation.optRecordType == OperationModel.OperationRecordType.MANY -> operationBatchMethod(operation)
            operation.optType == OperationModel.OperationType.OUT_PAGE -> leftSwipeOperationOutPageMethod(operation, JSONObject())
            operation.optType == OperationModel.OperationType.OCR -> leftSwipeOperationOCRMethod(operation, JSONObject())
            else -> operationAddMethod(operation)
        }
    }

    private fun operationAddMethod(operation: OperationModel) {
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        var addViewId = smallHumpModuleId + "madd"
        // The day, week and month add operations use their own add views, and an operation view id
        // overrides any of them.
        when (operation.operationId) {
            "dayadd" -> addViewId = smallHumpModuleId + "maddday"
            "weekadd" -> addViewId = smallHumpModuleId + "maddweek"
            "monthadd" -> addViewId = smallHumpModuleId + "maddmonth"
        }
        if (operation.viewViewId.isNotEmpty()) {
            addViewId = operation.viewViewId
        }
        if (moduleModel?.containsView(addViewId) == false) {
            // Pending OCR or card values are dropped here so they can't leak into a later,
            // unrelated add form.
            ocrInitValues = null
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // Entry init values seed the form; openInsertForm then adds any pending OCR or card values
        // on top of them.
        val initValues = enterInitValues?.clone() ?: JSONObject()
        openInsertForm(moduleId, addViewId, initValues, operation)
    }

    /** Opens the add form with the values the operation and a business-card scan give. */
    private fun openInsertForm(formModuleId: String, viewId: String, initValues: JSONObject, operation: OperationModel) {
        // Scan values are used by exactly one form and then cleared.
        ocrInitValues?.let {
            initValues.addAll(it.clone())
            ocrInitValues = null
        }
        // An empty submit URL is passed on as empty rather than normalized.
        val submitUrl = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", formModuleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", initValues.toString())
        intent.putExtra("ENTER_URL", submitUrl)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
    }

    private fun operationScanCardMethod() {
        val file = ExternalStorageHelper.createPhotoPath(this)
        cardFilePath = file
        // No camera intent means no scan starts; the path is stored before the capture so
        // onActivityResult can read the photo.
        val intent = PhotoHelper.goCamera(this, file) ?: return
        startActivityForResult(intent, REQUEST_CODE_SCAN_CARD)
    }

    private fun operationBatchMethod(operation: OperationModel) {
        // Entering batch mode starts with no rows picked and a count of 0, and rebuilds the list
        // so every row shows its check box.
        batchOperation = operation
        selectedRowsSet.clear()
        batchOperationView?.visibility = View.VISIBLE
        batchOperationView?.setTitleText("${operation.text}（0）")
        refreshList()
    }

    /**
     * Rows forbidden for the operation are left out; delete, complete task and outside records
     * have their own flows, other operations post an update of the picked rows.
     */
    private val batchConfirmHandler: () -> Unit = confirm@{
        val operation = batchOperation ?: return@confirm
        // Positions are sorted into list order and positions past the loaded rows are dropped.
        // With rows 0 to 7 loaded and picks {5, 2, 9}, rows 2 and 5 remain, minus any the
        // operation forbids.
        val dataList = selectedRowsSet.sorted().mapNotNull { storeModel.dataList.getOrNull(it) }
                .filter { !operation.isForbidden(it) }
        if (dataList.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintNoRecordOfOperatingConditions)
            return@confirm
        }
        // Delete, complete task and the four outside-record ids each have their own flow; any
        // other operation asks for confirmation and then posts an update.
        when (operation.operationId) {
            "delete" -> batchOperationDeleteMethod(operation, dataList)
            "completeTask" -> batchOperationCompleteTaskMethod(operation, dataList)
            "sign", "reach", "depart", "signout" -> batchOperationOutsideRecordMethod(operation, dataList)
            else -> {
                val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                        .setMsg(LanguagesHelper.remindCustomConfirmMessage(operation.text))
                dialog.setNegativeButton(LanguagesHelper.remindCancel, BatchConfirmNoOpClickListener)
                dialog.setPositiveButton(LanguagesHelper.remindConfirm, BatchConfirmUpdateClickListener(this, operation, dataList))
                dialog.show()
                // Batch mode closes right after the dialog opens. The dialog keeps its own
                // dataList, built above, so clearing selectedRowsSet does not change the rows it
                // will update.
                closeBatchOperationView()
            }
        }
    }

    internal fun batchOperationDeleteMethod(operation: OperationModel, dataList: List<JSONObject>) {
        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindBatchDeleteRecordMessage)
        dialog.setNegativeButton(LanguagesHelper.remindCancel, BatchDeleteNoOpClickListener)
        // The rows are deleted only from BatchDeleteClickListener after confirmation; batch mode
        // stays open until then.
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, BatchDeleteClickListener(this, dataList, operation))
        dialog.show()
    }

    internal fun batchOperationCompleteTaskMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Batch mode closes first, so a missing view or URL also ends the batch.
        closeBatchOperationView()
        if (operation.viewViewId.isEmpty() || moduleModel?.containsView(operation.viewViewId) == false) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        if (operation.submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        // Task ids are sent as a list under taskIds, and the form posts them to the operation's
        // normalized submit URL.
        val submitParameters = mapOf("taskIds" to dataList.map { it.parseString("id") })
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", operation.viewViewId)
        intent.putExtra("ENTER_URL", UrlHelper.getNormalUrl(operation.submitUrl))
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 2)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_BATCH_UPDATE)
    }

    internal fun batchOperationOutsideRecordMethod(operation: OperationModel, dataList: List<JSONObject>) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The outside-record module is loaded each time; batch mode closes once it answers,
        // whatever the result.
        ModuleHelper.getModule(this, "outsite_record") { model ->
            waitDialog.dismiss()
            closeBatchOperationView()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            // Each operation id maps to its own outside-record view and insert URL; "sign" and any
            // other id fall to the sign-on pair.
            val viewViewId = when (operation.operationId) {
                "depart" -> "outsiteRecordDepart"
                "reach" -> "outsiteRecordReach"
                "signout" -> "outsiteRecordSignout"
                else -> "outsiteRecordSignOn"
            }
            if (!model.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            val submitUrl = when (operation.operationId) {
                "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                else -> UrlHelper.insertSignOnRecordUrl(moduleId)
            }
            // Here the ids are sent as one JSON array string under ids, unlike the list sent for
            // task completion.
            val submitParameters = mapOf("ids" to dataList.map { it.parseString("id") }.toJSONArray().toString())
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "outsite_record")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("ENTER_URL", submitUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_BATCH_UPDATE)
        }
    }

    /**
     * Leaves batch mode: the operation and picks are cleared, the bar is hidden and the adapter
     * resets its check state.
     */
    internal fun closeBatchOperationView() {
        batchOperation = null
        selectedRowsSet.clear()
        batchOperationView?.visibility = View.GONE
        listAdapter?.resetCheck()
    }

    /* ****************************** Business card ****************************** */

    /**
     * A scanned card first checks that the contact does not exist yet.
     */
    internal fun scanCardResultEvent(customerData: JSONObject) {
        // The contact part of the parse is kept in ocrInitValues as a "contact" value, and the
        // contact module is searched by the scanned name, asking for a total count.
        val contactData = scanCardResultData?.second ?: JSONObject()
        ocrInitValues = JSONObject().also { it.putAnyOfCrude("contact", contactData) }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        val parameters = mapOf<String, Any>(
                "searchValue" to contactData.parseString("name"),
                "getTotalCount" to true)
        // PreciseScanCardValidateLambda receives the search result together with the customer
        // data.
        StoreHelper.loadData("contact", parameters, PreciseScanCardValidateLambda(this, waitDialog, customerData))
    }

    internal fun preciseScanCardOfInsertContact(operation: OperationModel, initValues: JSONObject) {
        // The values are passed straight into this form, so the pending scan values are cleared
        // and can't reach a later add form.
        ocrInitValues = null
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", "contact")
        intent.putExtra("VIEW_ID", "contactmadd")
        intent.putExtra("FORM_VALUES", initValues.toString())
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed screens and captures change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_SHOW_ROW -> {
                val recordData = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject()
                val index = showRowIndex
                // A returned record replaces its row only while that position still exists in the
                // loaded data; otherwise the whole list reloads.
                if (recordData != null && index != null && index < storeModel.dataList.size) {
                    storeModel.updateItemData(index, recordData)
                    refreshList()
                } else {
                    listRefreshLayout?.autoRefresh()
                }
            }
            REQUEST_CODE_INSERT_RECORD, REQUEST_CODE_BATCH_UPDATE -> listRefreshLayout?.autoRefresh()
            REQUEST_CODE_SCAN_CARD -> {
                // The captured card photo is compressed first; if the resulting file is missing,
                // the scan stops with a message.
                val path = FileHelper.compressImage(this, cardFilePath?.absolutePath ?: "")
                val imageFile = File(path)
                if (!imageFile.exists()) {
                    Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    return
                }
                // The compressed path is held in a Ref.ObjectRef and given, with the wait dialog,
                // to ScanCardParseLambda for the parse result.
                val filePath = Ref.ObjectRef<String>()
                filePath.element = path
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                CCOCRHelper.parseVisitingCard(imageFile, ScanCardParseLambda(this, waitDialog, filePath))
            }
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                val operation = currentOperation ?: return
                // The pending operation is cleared before the upload, so a later capture result
                // can't reuse it.
                currentOperation = null
                val path = ocrFilePath?.absolutePath ?: return
                ocrUploadPicture(operation, path)
            }
        }
    }

    /**
     * Uploads the OCR picture, parses it on the server and opens the add form with the result.
     */
    private fun ocrUploadPicture(operation: OperationModel, filePath: String) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        FileHelper.uploadFiles(this, listOf(JSONObject().also { it.putAnyOfCrude("localPath", filePath) })) { files ->
            if (files.isEmpty()) {
                waitDialog.dismiss()
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                return@uploadFiles
            }
            // The parse request sends the operation's OCR type and the uploaded file list as a
            // JSON array string.
            val parameters = mapOf<String, Any>("ocrType" to operation.ocrType, "ocrFile" to files.toJSONArray().toString())
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getOcrParseUrl(), parameters) { success, data ->
                waitDialog.dismiss()
                if (!success || !data.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                    return@requestOfBgThreadPost
                }
                // The parsed "data" object becomes the form values, and values from the
                // operation's init conditions, computed against an empty record, are added to
                // them.
                val initValues = data.parseJSONObject("data").clone()
                operation.parseInitConditionsToInitValues(JSONObject(), initValues)?.let { initValues.addAll(it) }
                // The result waits in ocrInitValues and reaches the form through
                // operationAddMethod and openInsertForm, in this module's add view.
                ocrInitValues = initValues
                operationAddMethod(operation)
            }
        }
    }

    override fun onBackPressed() {
        // Back closes one layer at a time: operation menu, quick switch, filter panel, batch mode,
        // and only then the screen.
        when {
            operationView?.visibility == View.VISIBLE -> operationView?.visibility = View.GONE
            quickSwitchView?.visibility == View.VISIBLE -> quickSwitchView?.visibility = View.GONE
            filterView?.visibility == View.VISIBLE -> filterView?.visibility = View.GONE
            batchOperation != null -> closeBatchOperationView()
            else -> super.onBackPressed()
        }
    }
}
