/*
 * Shows the records related to one main record, pages them in from the server and launches the
 * operations that can run on them. The host calls setRelevantItemModel once with the relation and
 * the main record. That call derives the search parameters, conditions and default values, then
 * loads the module and view configuration, builds the operation list and the list header, and
 * starts the first refresh. Each refresh or load-more posts getSearchParameters to the records URL
 * and feeds the reply into storeModel, from which refreshList rebuilds the rows. Operations return
 * through listOperationMethod and either open another screen or enter a batch selection mode,
 * whose state closeBatchOperationView resets. Results come back through onActivityResult, which
 * patches one row or reloads the list and drives the card-scan and OCR flows that end in
 * pre-filled forms.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.google.zxing.activity.CaptureActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.AuditTaskActivity
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.activity.ShowRecordActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.ShowRecordRelevantListHeaderView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

import java.io.File
import kotlin.jvm.internal.Ref
import java.util.Date

import org.json.JSONObject

/**
 * Outside callers configure it through setRelevantItemModel, listen through bindUpdateRecordNum
 * and bindOperationClick, and run a chosen operation through listOperationMethod; most other state
 * is private.
 */
class ShowRecordRelevantListFragment : Fragment() {

    /**
     * View Components
     */
    internal var listRefreshLayout: SmartRefreshLayout? = null
    /**
     * initListView adds a header view to this list, so the adapter row for a click is the ListView
     * position minus one.
     */
    private var listView: ListView? = null
    /**
     * Created only on the first initListView call and then kept; it shows the record count and the
     * batch-mode bar.
     */
    private var listHeaderView: ShowRecordRelevantListHeaderView? = null


    /**
     * Passing Parameters
     */
    private var relevantItemModel: PerigonItemModel? = null
    /**
     * Module id of the main record's screen; sent as mainModuleId in both the list search and the
     * add form's submit parameters.
     */
    private var mainModuleId = ""
    /**
     * Module of the related records; when blank, initModule stops with a hint and nothing is
     * loaded.
     */
    internal var moduleId = ""
    /**
     * List view id taken from the relation; when blank, initModule fills in the small-hump module
     * id followed by mlist.
     */
    private var viewId = ""
    /**
     * Merged into every list request after the paging and sort defaults, so any key here overrides
     * those defaults.
     */
    private var relevantSearchParameters: Map<String, Any?> = mapOf()
    /**
     * Built by undecodeDic and sent as the searchCondition request parameter.
     */
    private var relevantSearchConditions: List<Any?> = listOf()
    /**
     * Default form values for new related records, including the whole main record under the main
     * module's small-hump id; they are cloned or merged into the add forms.
     */
    private var relevantInitValues: JSONObject? = null
    /**
     * Only passed back through updateRecordNumHandler together with the relation, so the host can
     * tell which list reported.
     */
    var index = 0

    /**
     * Module Parameters
     */
    internal var menuModel: MenuModel? = null
    /**
     * Stays null until ModuleHelper.getModule answers; the view-exists checks written as
     * moduleModel != null && ... are skipped while it is null.
     */
    private var moduleModel: ModuleModel? = null
    /**
     * List view configuration whose field set, row colours, sort defaults and records URL shape
     * each request and row.
     */
    private var viewModel: ViewModel? = null

    /**
     * Load Data Variables
     */
    private val storeModel: StoreModel = StoreModel()
    /**
     * Starts with the enterList entry that initOperations prepends, and is handed whole to the
     * host when the header's operation button is tapped.
     */
    private var operationList: List<OperationModel> = listOf()
    /**
     * One-based page number: reset to 1 on pull-to-refresh, raised on load-more, and stepped back
     * when a load-more request fails.
     */
    private var page = 1
    /**
     * Sent as searchValue only when it is non-empty.
     */
    private var queryString = ""

    /**
     * List View Components
     */
    private var listAdapter: ListListAdapter? = null

    /**
     * Temp Parameters
     */
    private var scanParameters: Map<String, Any?>? = null
    /**
     * One-shot OCR result. ocrParsePicture sets it, and operationAddMethod consumes and clears it;
     * it is also cleared when the add view is missing.
     */
    private var ocrInitValues: JSONObject? = null
    /**
     * Row opened in the detail screen, kept so that a returned record can replace exactly that
     * row; cleared once used.
     */
    private var showRowIndex: Int? = null
    /**
     * The value 2 means batch multi-select mode and 0 the normal tap-to-open mode;
     * closeBatchOperationView resets it to 0.
     */
    private var selectType = 0
    /**
     * Operation ids computed in getOperationList and forwarded to the detail screen so it applies
     * the same filter.
     */
    private var filterOperationIds = listOf<String>()
    /**
     * Scanned card data read by the card handlers: first fills customer forms, second fills
     * contact forms.
     */
    internal var scanCardResultData: Pair<JSONObject?, JSONObject?>? = null


    /**
     * Batch Operation Variables
     */
    private val selectedRowsSet = LinkedHashSet<Int>()// All rows selected
    private val qualifiedRowsSet = LinkedHashSet<Int>() // Row data that meets the requirements
    /**
     * The operation that batch mode or the OCR flow is running for. Both flows null it when they
     * finish or fail, and didSelectRowOfMulti ignores taps while it is null.
     */
    private var currentOperation: OperationModel? = null


    /**
     * Capture Variables
     */
    private var ocrFilePath: File? = null
    /**
     * Photo file for card scanning, created before the camera starts so that onActivityResult can
     * find the picture; ocrFilePath does the same for OCR captures.
     */
    private var cardFilePath: File? = null


    /**
     * onActivityResult tells the request codes apart, so each must stay distinct or one result
     * would be handled as another.
     */
    companion object {
        const val REQUEST_CODE_SHOW_ROW = 1001
        const val REQUEST_CODE_INSERT_RECORD = 1002
        const val REQUEST_CODE_SCAN = 1003
        const val REQUEST_CODE_SCAN_CARD = 1004
        const val REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER = 1005
        const val REQUEST_CODE_BATCH_UPDATE = 1006
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 1007
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 1008

        const val INTENT_EXTRA_BACK_PASS_RECORD_DATA = "RECORD_DATA"
        const val INTENT_EXTRA_BACK_PASS_SCAN_RESULT = "result"
        const val INTENT_EXTRA_BACK_EFFERENT_RECORD_DATA = "RECORD_DATA"
    }

    /**
     * Only inflates and binds views; loading starts from setRelevantItemModel, not from here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_show_record_relevant_list, container, false)
        initInjectViews(view)
        return view
    }

    /**
     * findViewById may give null here, and every later use of these two views goes through a safe
     * call.
     */
    private fun initInjectViews(view: View) {
        listRefreshLayout = view.findViewById(R.id.list_refresh_layout) as SmartRefreshLayout?
        listView = view.findViewById(R.id.list_view) as ListView?
    }

    /**
     * Set Relevant Item Model And Passing Parameters
     */
    fun setRelevantItemModel(model: PerigonItemModel, mainModuleId: String, mainRecordData: JSONObject) {
        // 已经设置过不能重复设置
        if (relevantItemModel != null) {
            // Only the first call takes effect; later calls are ignored, so a fragment instance
            // stays bound to one relation.
            return
        }

        // Order matters here: ids first, then the search parameters, conditions and defaults, and
        // only then initModule, which reads moduleId and viewId and finally triggers the first
        // load.
        relevantItemModel = model
        this.mainModuleId = mainModuleId
        moduleId = model.moduleId
        viewId = model.listViewId

        // Parsing Relationships: One-to-Many Condition Parameters
        val searchParameters = model.parseExtraParameters(mainRecordData).toMutableMap()
        // Set after the relation's own extra parameters, so it wins over any mainModuleId key the
        // relation parses.
        searchParameters["mainModuleId"] = mainModuleId
        relevantSearchParameters = searchParameters

        // Parsing Relationships: One-to-Many Search conditions
        relevantSearchConditions = undecodeDic(model, mainRecordData)

        // Parsing Relationships: Data requirements for one-to-one or one-to-many
        relevantInitValues = model.parseInitValues(mainRecordData)
        // The main record is stored under its module's small-hump id, so add forms receive it
        // under that key.
        relevantInitValues?.let {
            it.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(mainModuleId), mainRecordData)
        }

        // Parsing Module Information Configurations
        initModule()
    }

    // Builds the search conditions of the relation rule from the main record data
    fun undecodeDic(model: PerigonItemModel, mainRecordData: JSONObject): List<Any> {
        // Turns each relation rule into a search condition. A rule with an empty paramField is
        // kept as is. Otherwise the main record's value at paramField fills the rule, and a
        // missing value drops the rule. Example: a rule with paramField ownerId and a main record
        // whose ownerId is "5" gets searchFieldValue "5".
        val result = mutableListOf<Any>()

        val rules = model.rule.toJSONArray().toJSONList()
        if (rules.size > 0) {
            for (rule in rules) {
                val paramField = rule.parseString("paramField")
                if (paramField.isEmpty()) {
                    result.add(rule)
                    continue
                }

                // isNull is true both for an absent key and for JSON null, so both cases skip the
                // rule.
                val fieldValue = if (mainRecordData.isNull(paramField)) null else mainRecordData.getString(paramField)
                if (fieldValue == null) {
                    continue
                }

                // A date rule matches a whole day: the value is parsed in the service format and
                // written as CUSTOM with day-start and day-end bounds. If parsing gives null, both
                // bounds are null too.
                if (rule["dbType"].toString() == "java.util.Date") {
                    val date = fieldValue.toDateOfServiceFormat()
                    rule.put("searchFieldValue", "CUSTOM")
                    rule.put("startDateFieldValue", date?.toStringOfDefaultAndDayStartPattern())
                    rule.put("endDateFieldValue", date?.toStringOfDefaultAndDayEndPattern())
                } else {
                    rule.put("searchFieldValue", fieldValue)
                }

                result.add(rule)
            }
        }

        return result
    }

    /**
     * Initialise the module
     */
    private fun initModule() {
        // Without a module id no listeners, header or operations are set up and the list stays
        // empty.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        // The module configuration arrives in a callback, and everything after it happens there,
        // so the refresh and load-more listeners exist only once the module has loaded.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, moduleId) { moduleModel ->
            waitDialog.dismiss()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            this.moduleModel = moduleModel

            if (viewId.isEmpty()) {
                // A relation without a list view falls back to the module's default mobile list
                // view id.
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
            }
            // Returning here skips initOperations and initListView, which leaves the list without
            // listeners or header.
            if (!moduleModel.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            viewModel = moduleModel.getViewModel(viewId)

            // Parsing Module Operations
            initOperations()


            // Parsing tabulation styles
            initListView()


            // 刷新数据
            listRefreshLayout?.autoRefresh()
        }
    }

    /* **************************************************** Init Methods **************************************************** */
    /**
     * Initialise Module Operations
     */
    private fun initOperations() {
        // Must run after viewModel is set, because getOperationList reads the view's operation
        // ids.
        val operations = getOperationList().toMutableList()

        // 重新组装第一个 '进入列表'
        val moduleId = this.moduleId
        // A synthetic enterList operation is always put first, so the list has at least one
        // operation even when the module defines none.
        val optString = "{\"id\":\"enterList\",\"text\":\"${LanguagesHelper.operationEnterList}\"}"
        val model = OperationModel(moduleId, optString.toJSONObject())
        operations.add(0, model)

        operationList = operations
    }

    /**
     * Initialise the tabular style
     */
    private fun initListView() {
        // A refresh resets to page 1 and re-enables load-more, which loadStoreData switches off
        // once every record is loaded.
        listRefreshLayout?.setOnRefreshListener {
            page = 1
            loadStoreData()

            listRefreshLayout?.setEnableLoadMore(true)
        }
        listRefreshLayout?.setOnLoadMoreListener {
            page++
            loadStoreData()
        }

        // The header counts as ListView position 0, so data row n arrives as position n + 1; the
        // header was added as non-selectable.
        listView?.setOnItemClickListener { _, _, position, _ ->
            if (selectType == 2) {
                didSelectRowOfMulti(position - 1)
            } else {
                didSelectRowOfShow(position - 1)
            }
        }

        // Guarded so that repeated initListView calls keep a single header.
        if (listHeaderView == null) {
            listHeaderView = ShowRecordRelevantListHeaderView(activity).apply {
                this.bindOperationClick {
                    // The host receives the full operation list, including enterList, and decides
                    // which one to run.
                    operationClickHandler?.invoke(operationList)
                }
                this.bindBatchCancel(batchCancelHandler)
                this.bindBatchConfirm(batchConfirmHandler)
            }
            listView?.addHeaderView(listHeaderView, null, false)
        }
    }

    /**
     * Load Storage Data
     */
    private fun loadStoreData() {
        // 判断查询接口
        var url = UrlHelper.getRecordUrl(moduleId)
        // A view-level recordsUrl replaces the module's default records endpoint.
        if (!(viewModel?.recordsUrl).isNullOrEmpty()) {
            url = UrlHelper.getNormalUrl(viewModel?.recordsUrl ?: "")
        }

        // 组装查询参数
        val parameters = getSearchParameters()

        // page is read again inside the callback; it decides whether the reply replaces or appends
        // data and which loading indicator to stop.
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            if (page == 1) {
                listRefreshLayout?.finishRefresh()
            } else {
                listRefreshLayout?.finishLoadMore()
            }

            if (!success || !data.parseBoolean("success")) {
                // Rolling back a failed load-more keeps page in step with the data, so the next
                // load-more asks for the same page again; a failed first page keeps the old rows.
                if (page > 1) page--
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }

            if (page == 1) {
                storeModel.setStoreData(data)
            } else {
                storeModel.addStoreData(data)
            }

            // Example: with total 23, pages 1 to 3 bring the list to 23 rows, so load-more is
            // switched off until the next refresh.
            if (storeModel.total <= storeModel.dataList.size) {
                listRefreshLayout?.setEnableLoadMore(false)
            }

            refreshList()
        }
    }

    /**
     * Refresh List Data
     */
    private fun refreshList() {
        // Rebuilds the row models for every loaded record, not only the new page. The header
        // count, host callback and a fresh adapter happen only on page 1; later pages hand the
        // full list to updateModelList.
        val models = mutableListOf<ListListItemModel>()

        val fieldSet = viewModel?.fieldSet ?: listOf()
        for ((position, recordData) in storeModel.dataList.withIndex()) {

            // notify records use a separate constructor that does not take the view's field set.
            val model = if (moduleId == "notify") {
                ListListItemModel(recordData, true)
            } else {
                ListListItemModel(moduleId, fieldSet, recordData)
            }

            // An empty map means no colour rule matched. A non-empty map must hold an Int under
            // color and a String under url, or the casts throw.
            viewModel?.calculateRowColor(recordData)?.run {
                if (this.isNotEmpty()) {
                    model.rowColor = this["color"] as Int
                    model.imageUrl = this["url"] as String
                }
            }

            // 批量操作
            if (selectType == 2) {
                model.isCheck = true
            }
            if (selectedRowsSet.contains(position)) {
                model.isSelected = true
            }

            // Logo
            model.isLogoHidden = viewModel?.isLogoHidden ?: false

            models.add(model)
        }

        if (page == 1) {
            listHeaderView?.setRecordNum(storeModel.total)
            // The total is written into the relation and reported to the host with this fragment's
            // index.
            relevantItemModel?.let {
                it.recordNumber = storeModel.total
                updateRecordNumHandler?.invoke(index, it)
            }

            val viewStyle = viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM
            listAdapter = ListListAdapter(activity, viewStyle, models)
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(models)
        }
    }

    /**
     * Find All Operations
     */
    private fun getOperationList(): List<OperationModel> {
        // Picks the allowed ids. Menu ids win over view ids; relation ids then narrow that set, or
        // become the set when nothing else is configured. Example: menu [add, delete, scan] with
        // relation [delete, export] leaves [delete]; no menu or view ids with relation [scan]
        // leaves [scan].
        val moduleModel = this.moduleModel ?: return arrayListOf()
        val operationList = moduleModel.operationList ?: return arrayListOf()

        // 筛选操作
        var filterOperationIds = mutableListOf<String>()
        val viewOperationIds = viewModel?.operationIds ?: listOf()
        val menuOperationIds = menuModel?.operationIds ?: listOf()

        if (menuOperationIds.isNotEmpty()) {
            filterOperationIds = menuOperationIds.toMutableList()
        } else if (viewOperationIds.isNotEmpty()) {
            filterOperationIds = viewOperationIds.toMutableList()
        }

        // 一对多的筛选操作
        val relevantOperationIds = relevantItemModel?.operationIds ?: listOf()
        if (relevantOperationIds.isNotEmpty()) {
            if (filterOperationIds.isEmpty()) {
                filterOperationIds = relevantOperationIds.toMutableList()
            } else {
                // retainAll keeps the menu or view order and drops the ids the relation does not
                // allow.
                filterOperationIds.retainAll(relevantOperationIds)
            }
        }

        this.filterOperationIds = filterOperationIds

        return OperationHelper.getListOperations(viewId, operationList, filterOperationIds)
    }

    /**
     * Paging is fixed at 10 rows per page, so page 3 gives start 20 and limit 10. The defaults are
     * newest first by dateCreated. Module-specific sorting, scan parameters, relation parameters
     * and conditions follow in that order, and each later step overwrites equal keys.
     */
    private fun getSearchParameters(): Map<String, Any?> {
        val parameters = mutableMapOf<String, Any?>()
        val searchConditions = mutableListOf<Any?>()

        parameters["page"] = page
        parameters["start"] = (page - 1) * 10
        parameters["limit"] = 10
        parameters["order"] = "DESC"
        parameters["sort"] = "dateCreated"
        // The underscore form of the module id is sent under both key spellings.
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        // 配置列表查询默认排序
        val viewModel = this.viewModel

        // customer_owner_history sends no sort field at all and my_task_wf sorts by createTime.
        // Every other module uses the view's default sort field when one is set.
        if (moduleId == "customer_owner_history") {
            parameters.remove("sort")
        } else if (moduleId == "my_task_wf") {
            parameters["sort"] = "createTime"
        } else {
            if (viewModel != null && viewModel.defSortField.isNotEmpty()) {
                parameters["sort"] = viewModel.defSortField
            }
        }
        // dir is sent only when the view sets it; order stays DESC in every case.
        if (viewModel != null &&viewModel.defSortDir.isNotEmpty()) {
            parameters["dir"] = viewModel.defSortDir
        }

        // 组装搜索Value
        if (queryString.isNotEmpty()) {
            parameters["searchValue"] = queryString
        }

        // 扫码页面传入的参数
        if (scanParameters != null) {
            // Scan parameters apply to exactly one request and are then cleared, so the next
            // refresh lists records without the scan filter.
            for ((key, value) in scanParameters!!) {
                parameters[key] = value
            }
            scanParameters = null
        }


        // 一对多的限定条件
        for ((key, value) in relevantSearchParameters) {
            parameters[key] = value
        }

        // 一对多的限定条件
        for (relevantCondition : Any? in relevantSearchConditions) {
            searchConditions.add(relevantCondition)
        }

        // Combining Screening Conditions
        if (searchConditions.isNotEmpty()) {
            // The conditions are sent as the list's text form: each condition's own text,
            // separated by commas and enclosed in brackets.
            parameters["searchCondition"] = searchConditions.toString()
        }

        return parameters
    }

    /* **************************************************** Event Response **************************************************** */

    private var operationClickHandler: ((List<OperationModel>) -> Unit)? = null

    private var updateRecordNumHandler: ((Int, PerigonItemModel) -> Unit)? = null
    /**
     * Called on each page-1 load with this fragment's index and the relation, which now holds the
     * new record total.
     */
    fun bindUpdateRecordNum(handler: (Int, PerigonItemModel) -> Unit) {
        this.updateRecordNumHandler = handler
    }

    fun bindOperationClick(handler: (List<OperationModel>) -> Unit) {
        this.operationClickHandler = handler
    }

    /**
     * Returns false while no relation is set, so callers can tell that the fragment has nothing to
     * reload yet.
     */
    fun refreshData(): Boolean {
        if (relevantItemModel == null) {
            return false
        }

        listRefreshLayout?.autoRefresh()
        return true
    }

    /**
     * Positions beyond the loaded data are ignored.
     */
    private fun didSelectRowOfShow(position: Int) {
        if (storeModel.dataList.size <= position) {
            return
        }

        val rowData = storeModel.dataList[position]

        // A workflow task opens its audit screen; whatever it returns, the task list is reloaded.
        if (moduleId == "my_task_wf") {
            AuditTaskActivity.loadTaskIntent(requireContext(), rowData) { startActivityForResult(it, REQUEST_CODE_BATCH_UPDATE) }
            return
        }

        // 跳转详情页
        showRowIndex = position


        // The view id is chosen in this order: the relation's mobileViewId, then the menu's
        // mobileViewView, then for plan_summary a day, week or month view picked from the list
        // view id's ending (case ignored), then the module's mview. A non-empty per-row calculated
        // id overrides all of these. Example: planSummaryMListWeek gives planSummaryMViewWeek.
        var viewViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
        if (relevantItemModel?.mobileViewId.isNullOrEmpty()) {
            if (!menuModel?.mobileViewView.isNullOrEmpty()) {
                viewViewId = menuModel?.mobileViewView ?: ""
            } else if (moduleId == "plan_summary") {
                if (viewId.toLowerCase().endsWith("day")) {
                    viewViewId = "planSummaryMViewDay"
                } else if (viewId.toLowerCase().endsWith("week")) {
                    viewViewId = "planSummaryMViewWeek"
                } else if (viewId.toLowerCase().endsWith("month")) {
                    viewViewId = "planSummaryMViewMonth"
                }
            }
        } else {
            viewViewId = relevantItemModel?.mobileViewId ?: ""
        }

        val calculateViewId = viewModel?.calculateRowViewId(rowData)
        if (!calculateViewId.isNullOrEmpty()) {
            viewViewId = calculateViewId
        }
        // When the module is loaded, a view id it does not contain stops the navigation with a
        // hint; with no module the check is skipped.
        if (moduleModel != null && !moduleModel!!.containsView(viewViewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The perigon view follows the same order: the relation's id, then the menu's, then the
        // module's mperigonview.
        var perigonViewId = if (relevantItemModel?.childPerigonViewId.isNullOrEmpty()) {
            if (!menuModel?.perigonView.isNullOrEmpty()) {
                menuModel?.perigonView ?: ""
            } else {
                ModuleHelper.getSmallHumpModuleId(moduleId) + "mperigonview"
            }
        } else {
            relevantItemModel?.childPerigonViewId ?: ""
        }

        val intent = Intent(activity, ShowRecordActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewViewId)
        intent.putExtra("LIST_VIEW_ID", viewId)
        intent.putExtra("PERIGON_VIEW_ID", perigonViewId)
        intent.putExtra("RECORD_DATA", rowData.toString())
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        // The filter from getOperationList travels along, and the result comes back under
        // REQUEST_CODE_SHOW_ROW.
        intent.putExtra("ENTER_FILTER_OPERATION_IDS", filterOperationIds.toJSONArray().toString())
        startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
    }

    /**
     * Toggles one row in batch mode and keeps two sets: every ticked row, and the ticked rows the
     * current operation allows. Example: three rows ticked, one of them forbidden by the
     * operation, gives the title text（2）.
     */
    private fun didSelectRowOfMulti(position: Int) {
        if (storeModel.dataList.size <= position) {
            return
        }

        val operation = currentOperation ?: return

        val rowData = storeModel.dataList[position]
        // The adapter model and the storeModel row are matched by the same index, so both lists
        // must stay aligned.
        val model = listAdapter?.getItem(position) ?: return

        model.isSelected = !model.isSelected
        listAdapter?.updateModel(model, position)

        // 全选的行数
        if (model.isSelected) {
            selectedRowsSet.add(position)
        } else {
            selectedRowsSet.remove(position)
        }

        // 符合要求的行数
        if (model.isSelected && !operation.isForbidden(rowData)) {
            qualifiedRowsSet.add(position)
        } else {
            qualifiedRowsSet.remove(position)
        }
        listHeaderView?.setBatchOperationTitle("${operation.text}（${qualifiedRowsSet.size}）")
    }

    /* **************************************************** Operation Methods Event Handle **************************************************** */
    fun listOperationMethod(operation: OperationModel) {
        // 自定义动作
        if (!operation.autoDisabled && operation.enableMobile && operation.optType == OperationModel.OperationType.ADD) {
            // Custom, mobile-enabled operations are matched by type before any id is checked, so
            // an ADD-typed operation opens the add form whatever its id. System operations are
            // matched by id further down, and an operation that matches nothing does nothing.
            operationAddMethod(operation);
        } else if (!operation.autoDisabled && operation.enableMobile && operation.optType == OperationModel.OperationType.OCR) {
            operationOCRMethod(operation);
        } else if (!operation.autoDisabled && operation.enableMobile && operation.optType == OperationModel.OperationType.OUT_PAGE) {
            operationOutPageMethod(operation)
        } else if (operation.showWin && operation.auto && operation.isCustom && operation.optRecordType == OperationModel.OperationRecordType.MANY && operation.optType == OperationModel.OperationType.UPDATE) {
            // A custom batch update qualifies only when showWin, auto, custom and the MANY record
            // type all hold.
            operationBatchMethod(operation)
        }
        // 系统动作
        else if (operation.operationId ==  "enterList") {
            // enterList is the entry that initOperations inserts.
            operationEnterListMethod(operation);
        } else if (operation.operationId ==  "add" || operation.operationId ==  "dayadd" || operation.operationId ==  "weekadd" || operation.operationId ==  "monthadd") {
            operationAddMethod(operation);
        } else if (operation.operationId ==  "scan") {
            operationScanMethod(operation);
        } else if (operation.operationId ==  "scanCard") {
            operationScanCardMethod(operation);
        } else if (operation.operationId ==  "visitschedule") {
            operationVisitScheduleMethod(operation);
        } else if (OperationHelper.batchOperationList.contains(operation.operationId)) {
            // Any other id in OperationHelper.batchOperationList also enters batch mode; the
            // actual action runs only on confirm.
            operationBatchMethod(operation)
        }

    }

    /**
     * [批量]取消
     */
    private val batchCancelHandler: () -> Unit = {
        closeBatchOperationView()
    }

    /**
     * [批量]确认
     */
    private val batchConfirmHandler: () -> Unit = confirm@{
        // Only qualified rows are submitted, in ascending row order. Indices beyond the current
        // data, for example after a reload shrank the list, are skipped.
        val indexes = qualifiedRowsSet.sorted()

        var dataList = mutableListOf<JSONObject>()
        for (index in indexes) {
            var record: JSONObject?
            if (storeModel.dataList.size > index) {
                record = storeModel.dataList[index]
            } else {
                record = null
            }
            if (record == null) {
                continue
            }
            dataList.add(record)
        }
        val operation = currentOperation
        // With no rows left, selectListMultiField asks the user to select a record, and every
        // other operation says no record meets its conditions; batch mode stays open.
        if(dataList.isEmpty()){
            var hint: String
            if (currentOperation?.operationId == "selectListMultiField") {
                hint = LanguagesHelper.hintPleaseSelectRecord
            } else {
                hint =LanguagesHelper.hintNoRecordOfOperatingConditions
            }
            Global.showMessage(hint)
            return@confirm
        }
        // depart, sign, reach and signout share the outside-record form, and unlisted ids fall
        // through to the generic modify form.
        if (operation != null) {
            if (operation.operationId == "delete") {
                batchOperationDeleteMethod(operation, dataList)
            } else if (operation.operationId == "depart") {
                batchOperationOutsideRecordMethod(operation, dataList)
            } else if (operation.operationId == "toRead") {
                batchOperationToReadMethod(operation, dataList)
            } else if (operation.operationId == "completeTask") {
                batchOperationCompleteTaskMethod(operation, dataList)
            } else if (operation.operationId == "claimTask") {
                batchOperationClaimTaskMethod(operation, dataList)
            } else if (operation.operationId == "sign") {
                batchOperationOutsideRecordMethod(operation, dataList)
            } else if (operation.operationId == "reach") {
                batchOperationOutsideRecordMethod(operation, dataList)
            } else if (operation.operationId == "createfareclaims") {
                batchOperationCreateFareClaimsMethod(operation, dataList)
            } else if (operation.operationId == "transfer") {
                batchOperationTransferMethod(operation, dataList)
            } else if (operation.operationId == "signout") {
                batchOperationOutsideRecordMethod(operation, dataList)
            } else {
                batchOperationModifyMethod(operation, dataList)
            }
        }
    }

    // 进入列表
    private fun operationEnterListMethod(operation: OperationModel) {
        // Opens the full list screen with the same relation parameters, the raw rule text, the
        // default values and the relation data.
        val intent = Intent(activity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", relevantSearchParameters.toJSONObject().toString())
        intent.putExtra("ENTER_SEARCH_CONDITIONS",  relevantItemModel?.rule)
        intent.putExtra("ENTER_INIT_VALUES", relevantInitValues?.toString())
        intent.putExtra("ENTER_PERIGON_ITEM", relevantItemModel?.data.toString())
        startActivity(intent)
    }

    // 新增操作
    private fun operationAddMethod(operation: OperationModel) {
        // The add view is the module's madd, or for planSummary the day, week or month add view;
        // the operation's own viewViewId overrides both.
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        var viewViewId = smallHumpModuleId + "madd"
        if (smallHumpModuleId == "planSummary" && operation.operationId == "dayadd") {
            viewViewId = smallHumpModuleId + "maddday"
        } else if (smallHumpModuleId == "planSummary" && operation.operationId =="weekadd") {
            viewViewId = smallHumpModuleId + "maddweek"
        } else if (smallHumpModuleId == "planSummary" && operation.operationId =="monthadd") {
            viewViewId = smallHumpModuleId + "maddmonth"
        }
        if(operation.viewViewId.isNotEmpty()){
            viewViewId = operation.viewViewId;
        }
        if (moduleModel != null && !moduleModel!!.containsView(viewViewId)) {
            ocrInitValues = null
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // 一对一或一对多的[缺省值]
        val initValues = (relevantInitValues ?: JSONObject()).clone()

        // 使用OCR数据
        val ocrInitValues = ocrInitValues
        // OCR values are merged once and then cleared, so a later plain add starts from the
        // relation defaults only.
        if (ocrInitValues != null) {
            initValues.addAll(ocrInitValues.clone())
            this.ocrInitValues = null
        }

        // An empty submitUrl is passed on as an empty string instead of being built into a full
        // URL.
        val submitUrl = if (operation.submitUrl.isEmpty()) {
            ""
        } else {
            UrlHelper.getNormalUrl(operation.submitUrl)
        }

        val submitParameters = mutableMapOf<String, Any?>()
        submitParameters["mainModuleId"] = mainModuleId


        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewViewId)
        intent.putExtra("FORM_VALUES", initValues.toString())
        intent.putExtra("ENTER_URL", submitUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // Comes back under REQUEST_CODE_INSERT_RECORD, which reloads the list.
        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)

    }

    // OCR操作
    private fun operationOCRMethod(operation: OperationModel) {
        // Offers camera or album. currentOperation is set only once an intent exists, and the
        // chosen path continues in onActivityResult, then ocrUnloadPicture and ocrParsePicture.
        val dialog = ActionSheetDialog(context)
        dialog.addAction(LanguagesHelper.sheetCamera) {
            val file = ExternalStorageHelper.createPhotoPath(context)
            // The path is stored before the camera starts because onActivityResult reads the
            // picture back from it.
            ocrFilePath = file
            val intent = PhotoHelper.goCamera(activity, file)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        dialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intent = PhotoHelper.goAlbum(activity)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        dialog.show()

    }


    // 外页操作
    private fun operationOutPageMethod(operation: OperationModel) {
        val submitUrl = operation.submitUrl
        if (submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }

        // The parameters come from the operation's init conditions, evaluated against an empty
        // record.
        val parameters = operation.parseInitConditionsToParameters(JSONObject())

        // Add Parameters
        var targetUrl = submitUrl
        // Example: a/b with x=1 and y=2 gives a/b?x=1&y=2; a?z=3 with no parameters gives a?z=3
        // once the trailing & is removed; a/b with none gives a/b.
        targetUrl += if (submitUrl.contains("?")) {
            "&"
        } else {
            "?"
        }
        for ((key, value) in parameters) {
            targetUrl += "$key=$value&"
        }
        if (targetUrl.endsWith("&")) {
            targetUrl = targetUrl.removeSuffix("&")
        } else if (targetUrl.endsWith("?")) {
            targetUrl = targetUrl.removeSuffix("?")
        }

        // Open Web Page
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", targetUrl)
        startActivity(intent)
    }

    // 扫码操作
    private fun operationScanMethod(operation: OperationModel) {
        // The scan result comes back under REQUEST_CODE_SCAN and becomes a one-off list filter.
        val intent = Intent(activity, CaptureActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SCAN)

    }

    //  名片扫描
    private fun operationScanCardMethod(operation: OperationModel) {
        // If PhotoHelper gives no intent, nothing starts and the stored file is replaced on the
        // next attempt.
        val file = ExternalStorageHelper.createPhotoPath(context)
        cardFilePath = file

        val intent = PhotoHelper.goCamera(activity, file)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_SCAN_CARD)
        }

    }

    // 拜访操作
    private fun operationVisitScheduleMethod(operation: OperationModel) {
        // Opens the schedule screen with type 3 and the operation's text as its title; no result
        // is awaited.
        val intent = Intent(activity, Schedule2Activity::class.java)
        intent.putExtra("SCHEDULE_TYPE", 3)
        intent.putExtra("ENTER_TITLE", operation.text)
        startActivity(intent)

    }

    // 批量操作
    private fun operationBatchMethod(operation: OperationModel) {
        // 开启批量操作与状态设置
        selectType = 2
        // Only switches the list into selection mode; nothing is sent until the header's confirm.
        // The title starts with the ticked count, which is usually zero because closing batch mode
        // clears the sets.
        currentOperation = operation

        listHeaderView?.openBatchOperation()
        listHeaderView?.setBatchOperationTitle("${operation.text}（${selectedRowsSet.size}）")
        // refreshList redraws every row with its checkbox.
        refreshList()


    }


    /**
     * Batch Operation: Out Record
     */
    private fun batchOperationOutsideRecordMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Needs the outsite_record module. Batch mode closes as soon as the module answers, even
        // if the module or view then turns out to be missing.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, "outsite_record") { moduleModel ->
            waitDialog.dismiss()
            closeBatchOperationView()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            // The operation id picks both the form view and its submit endpoint; sign and any
            // other id map to SignOn.
            val viewViewId = when (operation.operationId) {
                "depart" -> {
                    "outsiteRecordDepart"
                }
                "reach" -> {
                    "outsiteRecordReach"
                }
                "signout" -> {
                    "outsiteRecordSignout"
                }
                else -> {
                    "outsiteRecordSignOn"
                }
            }

            if (!moduleModel.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // 批量操作URL
            val submitUrl = when (operation.operationId) {
                "depart" -> {
                    UrlHelper.insertDepartRecordUrl(moduleId)
                }
                "reach" -> {
                    UrlHelper.insertReachRecordUrl(moduleId)
                }
                "signout" -> {
                    UrlHelper.insertSignOutRecordUrl(moduleId)
                }
                else -> {
                    UrlHelper.insertSignOnRecordUrl(moduleId)
                }
            }
            // 批量操作Id
            val ids = dataList.map { it.parseString("id") }

            // The selected ids go as one JSON array string under ids.
            val submitParameters = mapOf(
                "ids" to ids.toJSONArray().toString()
            )


            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "outsite_record")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("ENTER_URL", submitUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            // Started without a request code, so the list is not reloaded when the form closes.
            startActivity(intent)
        }


    }

    /**
     * Batch Operation: Mark as Read
     */
    private fun batchOperationToReadMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Marks the notifications read, then reloads the list and lowers the stored badge count by
        // the number of ids: a stored 7 with 3 ids becomes 4.
        val ids = dataList.map { it.parseString("id") }

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        NotifyHelper.notifyToRead(ids) { success ->
            waitDialog.dismiss()
            closeBatchOperationView()

            if (!success) {
                Global.showMessage(LanguagesHelper.errorOperationFailure)
                return@notifyToRead
            }

            Global.showMessage(LanguagesHelper.hintOperationSuccess)

            listRefreshLayout?.autoRefresh()
            // 消息小圆圈刷新
            var bagerNum = context.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", 0)
            bagerNum -= ids.size
            val editor = context.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit()
            editor.putInt("BagerNum", bagerNum)
            // commit writes synchronously, and the launcher badge is then set from the same
            // number.
            editor.commit()

            BadgerManager.setBadgeNum1(context, bagerNum)
        }
    }

    /**
     * Batch Operation: Complete Task
     */
    private fun batchOperationCompleteTaskMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Batch mode closes before validation, so a configuration hint also discards the
        // selection.
        closeBatchOperationView()

        if (operation.viewViewId.isEmpty() || (moduleModel != null && !moduleModel!!.containsView(operation.viewViewId))) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        if (operation.submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val submitUrl = UrlHelper.getNormalUrl(operation.submitUrl)

        // 组装[缺省值/初始值]
        val ids = dataList.map { it.parseString("id") }
        // Task ids go as a list under taskIds, unlike the JSON-string ids sent by the other batch
        // forms.
        val submitParameters = mapOf(
            "taskIds" to ids
        )


        // 进入[单条编辑页]
        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID",  operation.viewViewId)
        intent.putExtra("ENTER_URL", submitUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 2)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivity(intent)
    }

    /**
     * Batch Operation: Claim Task
     */
    private fun batchOperationClaimTaskMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // 提示语
        val hint = LanguagesHelper.remindCustomConfirmMessage(operation.text)
        // Asks for confirmation first. Cancel leaves batch mode open; confirm closes it and posts
        // the ids.
        val dialog = AlertDialog(activity).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(hint)

        dialog.setNegativeButton(LanguagesHelper.remindCancel, claimTaskCancelListener)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, claimTaskConfirmListener(dataList))

        dialog.show()
    }

    /**
     * An empty listener, so cancelling changes no state here.
     */
    private val claimTaskCancelListener: View.OnClickListener = View.OnClickListener {}

    /**
     * Captures the selected records at the time the dialog is built.
     */
    private fun claimTaskConfirmListener(dataList: List<JSONObject>): View.OnClickListener {
        return View.OnClickListener {
            closeBatchOperationView()
            val waitDialog = WaitDialog.showProgressDialog(activity, "")
            val ids = dataList.map { it.parseString("id") }

            NotifyHelper.claimTask(ids) { success ->
                waitDialog.dismiss()

                if (!success) {
                    Global.showMessage(LanguagesHelper.errorOperationFailure)
                    return@claimTask
                }

                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                listRefreshLayout?.autoRefresh()
            }
        }
    }

    /**
     * Batch Operation: Transfer
     */
    private fun batchOperationTransferMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Only customer has its own transfer form; other modules take the generic batch modify
        // path.
        if (moduleId != "customer") {
            // 试试其他操作流程
            batchOperationModifyMethod(operation, dataList)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        // Fetches the transfer target configuration and installs it on moduleModel before opening
        // the customerMTransferObject form.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getCustomerTransferObjectUrl(), null) { success, data ->
            waitDialog.dismiss()
            closeBatchOperationView()

            if (!success) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }

            // 进入[单条编辑页]
            moduleModel?.setViewOfCustomerTransferObject(data)

            val submitUrl = UrlHelper.transferUrl(moduleId)
            val ids = dataList.map { it.parseString("id") }
            val submitParameters = mapOf(
                "customerIds" to ids
            )


            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", "customerMTransferObject")
            intent.putExtra("ENTER_URL", submitUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivity(intent)
        }
    }

    /**
     * Batch Operation: Generate Reimbursement
     */
    private fun batchOperationCreateFareClaimsMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // Passes the selected records themselves, not only their ids, as the detail array of a new
        // fare_claims form.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, "fare_claims") { moduleModel ->
            waitDialog.dismiss()
            closeBatchOperationView()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val viewViewId = "fareClaimsMAdd"
            if (!moduleModel.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }


            // 传参
            val initValues = mapOf(
                "detail" to dataList.toJSONArray()
            )


            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "fare_claims")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("FORM_VALUES", initValues.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivity(intent)
        }
    }

    /**
     * Batch Operation: Delete
     */
    private fun batchOperationDeleteMethod(operation: OperationModel, dataList: List<JSONObject>) {
        // 彈窗询问
        val dialog = AlertDialog(activity).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindBatchDeleteRecordMessage)

        // Asks for confirmation first. On confirm the ids are posted to the operation's submitUrl,
        // and on success the list reloads.
        dialog.setNegativeButton(LanguagesHelper.remindCancel, deleteCancelListener)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, deleteConfirmListener(operation, dataList))

        dialog.show()
    }

    private val deleteCancelListener: View.OnClickListener = View.OnClickListener {}

    private fun deleteConfirmListener(operation: OperationModel, dataList: List<JSONObject>): View.OnClickListener {
        return View.OnClickListener {
            closeBatchOperationView()
            val waitDialog = WaitDialog.showProgressDialog(activity, "")
            val ids = dataList.map { it.parseString("id") }
            val submitParameters = mapOf(
                "ids" to ids.toJSONArray().toString()
            )

            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getNormalUrl(operation.submitUrl), submitParameters) { success, data ->
                waitDialog.dismiss()

                // Fails on a transport error or on a reply whose success flag is false; success
                // shows no message, only the reload.
                if (!success || !data.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.errorOperationFailure)
                    closeBatchOperationView() // 关闭批量操作
                    return@requestOfBgThreadPost
                }

                listRefreshLayout?.autoRefresh()
            }
        }
    }

    /**
     * Batch Operation: Modify
     */
    private fun batchOperationModifyMethod(operation: OperationModel, dataList: List<JSONObject>) {

        // Batch mode closes first, so both configuration hints below also end the selection.
        closeBatchOperationView()

        if (operation.viewViewId.isEmpty() || (moduleModel != null && !moduleModel!!.containsView(operation.viewViewId))) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        if (operation.submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val submitUrl = if (operation.submitUrl.isEmpty()) {
            ""
        } else {
            UrlHelper.getNormalUrl(operation.submitUrl)
        }

        // 组装[缺省值/初始值]: 批量操作的 缺省值 只取ids
        val ids = dataList.map { it.parseString("id") }
        val submitParameters = mapOf(
            "ids" to ids.toJSONArray().toString()
        )


        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID",  operation.viewViewId)
        intent.putExtra("ENTER_URL", submitUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
        // Comes back under REQUEST_CODE_BATCH_UPDATE, which reloads the list.
        intent.putExtra("FORM_OPERATION_TYPE", 4)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_BATCH_UPDATE)
    }

    /**
     * Close Batch Operation View
     */
    internal fun closeBatchOperationView() {

        // Resets all batch state together. currentOperation is shared with the OCR flow, so
        // closing batch mode also ends a pending OCR operation.
        selectType = 0
        currentOperation = null
        selectedRowsSet.clear()
        qualifiedRowsSet.clear()

        listHeaderView?.closeBatchOperation()
        listAdapter?.resetCheck()
    }

    /**
     * Singles : Modify Record Data
     */
    private fun updateRowData(recordData: JSONObject) {
        // Consumes showRowIndex once, replaces the stored record and redraws just that row, using
        // the field-set constructor and no batch flags.
        val index = showRowIndex ?: return
        showRowIndex = null

        storeModel.updateItemData(index, recordData)

        // Update View
        val fieldSet = viewModel?.fieldSet ?: listOf()
        val model = ListListItemModel(moduleId, fieldSet, recordData)
        viewModel?.calculateRowColor(recordData)?.run {
            if (this.isNotEmpty()) {
                model.rowColor = this["color"] as Int
                model.imageUrl = this["url"] as String
            }
        }

        // Logo
        model.isLogoHidden = viewModel?.isLogoHidden ?: false

        listAdapter?.updateModel(model, index)
    }

    /* **************************************************** Activity Callbacks **************************************************** */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK is ignored for every request code, so pending state such
        // as ocrFilePath stays until it is replaced.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_SHOW_ROW -> {
                // A returned record patches the opened row in place; without one the whole list
                // reloads.
                val recordData = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_RECORD_DATA)?.toJSONObject()
                if (recordData != null) {
                    updateRowData(recordData)
                } else {
                    listRefreshLayout?.autoRefresh()
                }
            }


            REQUEST_CODE_INSERT_RECORD, REQUEST_CODE_BATCH_UPDATE -> {
                listRefreshLayout?.autoRefresh()
            }


            REQUEST_CODE_SCAN -> {
                val scanResult = data?.extras?.getString(INTENT_EXTRA_BACK_PASS_SCAN_RESULT)
                if (scanResult != null) {
                    // Stored for the next request only; the refresh sends it under encyDeviceNo.
                    scanParameters = mapOf("encyDeviceNo" to scanResult)
                    listRefreshLayout?.autoRefresh()
                }
            }


            REQUEST_CODE_SCAN_CARD -> {
                val waitDialog = WaitDialog.showProgressDialog(activity, "")
                // The photo is compressed first. A missing result file ends the flow with a hint;
                // otherwise the parser callback receives this fragment, the wait dialog and the
                // compressed path.
                var path = cardFilePath?.absolutePath ?: ""
                path = FileHelper.compressImage(activity, path)

                val imageFile = File(path)
                if (!imageFile.exists()) {
                    waitDialog.dismiss()
                    Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    return
                }

                CCOCRHelper.parseVisitingCard(imageFile, ShowRecordRelevantListFragmentScanCardParseCallback(this, waitDialog, Ref.ObjectRef<String>().apply { element = path }))
            }


            REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER -> {
                val recordData = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_RECORD_DATA)?.toJSONObject()
                if (recordData != null) {
                    scanCardSearchCustomerResultEvent(recordData)
                }
            }


            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                // Camera results are read from the path saved before launch, while album results
                // first copy the picked URI to a file.
                val path = ocrFilePath?.absolutePath ?: return
                ocrUnloadPicture(path)
            }


            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                val uri = data?.data ?: return

                val path = PhotoHelper.saveImage(context, uri) ?: return
                ocrUnloadPicture(path)
            }
        }
    }

    /**
     * Prefers the scanned contact data; customerData is used only when no contact part is present.
     */
    internal fun scanCardResultEvent(customerData: JSONObject) {
        scanCardAddContactEvent(scanCardResultData?.second ?: customerData)
    }

    // 扫描名片后选中客户的处理
    private fun scanCardSearchCustomerResultEvent(recordData: JSONObject) {
        // 联系人模块 直接进入新增联系人
        if(moduleId== "contact"){
            // In the contact module the picked customer is linked straight into a new contact
            // form, without the action sheet.
            val contactData = scanCardResultData?.second ?: JSONObject()
            contactData.putAny("customer.id", recordData.parseString("id"))
            contactData.putAny("customer.name", recordData.parseString("name"))
            scanCardAddContactEvent(contactData)
            return;
        }
        // ActionSheet: 更新客户 + 新建客户 + 新建联系人
        val showCopy = recordData.parseInt("owner.id") == LoginHelper.accountModel.id
        // Update and add-customer appear only when the picked customer's owner id equals the
        // logged-in account id; add-contact is always offered.
        val dialog = ActionSheetDialog(activity)
        if (showCopy) {
            dialog.addAction(LanguagesHelper.sheetUpdateCustomer) {
                // 客户信息
                val customerData = recordData
                // Scanned customer fields are written over the picked record itself before the
                // edit form opens.
                val scanCustomerData = scanCardResultData?.first?.toMap()
                if (scanCustomerData != null) {
                    for ((key, value) in scanCustomerData) {
                        customerData.putAny(key, value)
                    }
                }
                scanCardUpdateCustomerEvent(customerData)
            }

            dialog.addAction(LanguagesHelper.sheetAddCustomer) {
                scanCardAddCustomerEvent(scanCardResultData?.first ?: JSONObject())
            }
        }
        dialog.addAction(LanguagesHelper.sheetAddContact) {
            // 联系人信息
            val contactData = scanCardResultData?.second ?: JSONObject()
            contactData.putAny("customer.id", recordData.parseString("id"))
            contactData.putAny("customer.name", recordData.parseString("name"))
            scanCardAddContactEvent(contactData)
        }
        dialog.show()
    }

    // 修改客户页面
    private fun scanCardUpdateCustomerEvent(customerData: JSONObject) {
        // Each card form first loads its target module and checks that the fixed view id exists; a
        // miss shows a hint and stops.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, "customer") { moduleModel ->
            waitDialog.dismiss()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val viewViewId = "customermedit"
            if (!moduleModel.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            startActivity(intent)
        }
    }

    // 添加客户页面
    private fun scanCardAddCustomerEvent(customerData: JSONObject) {
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, "customer") { moduleModel ->
            waitDialog.dismiss()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val viewViewId = "customermadd"
            if (!moduleModel.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // 客户信息
            val values = customerData
            // 一对多的缺省值
            if (relevantInitValues != null) {
                // The relation defaults are merged into the scanned data object itself, so the new
                // customer form also carries them.
                values.addAll(relevantInitValues ?: JSONObject())
            }


            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("FORM_VALUES", values.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            // Started under REQUEST_CODE_INSERT_RECORD, so saving reloads the list.
            startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)

        }
    }

    // 添加联系人页面
    private fun scanCardAddContactEvent(contactData: JSONObject) {
        // Same checks as the customer add form, made against the contact module and contactmadd.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        ModuleHelper.getModule(activity, "contact") { moduleModel ->
            waitDialog.dismiss()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val viewViewId = "contactmadd"
            if (!moduleModel.containsView(viewViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // 联系人信息
            val values = contactData
            // 一对多的缺省值
            if (relevantInitValues != null) {
                values.addAll(relevantInitValues ?: JSONObject())
            }

            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "contact")
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("FORM_VALUES", values.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)

        }
    }

    // OCR: 上传图片
    private fun ocrUnloadPicture(filePath: String) {
        // An empty or missing file ends the flow silently and leaves currentOperation set.
        if (filePath.isEmpty() || !File(filePath).exists()) {
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.uploadImage(context, filePath) {success, data ->
            waitDialog.dismiss()

            if (!success || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                currentOperation = null
                return@uploadImage
            }

            val fileData = JSONObject()
            // The file entry holds an id made of the account id, the current millisecond time and
            // -01 (account 42 gives 42-<millis>-01), plus the server and original file names from
            // the upload reply.
            fileData.putAnyOfCrude("id", LoginHelper.accountModel.id.toString() + "-" + Date().time + "-01")
            fileData.putAnyOfCrude("name", data.parseString("serverFile"))
            fileData.putAnyOfCrude("orgName", data.parseString("orgName"))
            ocrParsePicture(fileData)
        }
    }

    // OCR: 解析照片
    private fun ocrParsePicture(fileData: JSONObject) {
        // Needs the operation chosen in operationOCRMethod; if batch mode has cleared it in the
        // meantime, the parse is skipped.
        val operation = currentOperation ?: return

        val url = UrlHelper.getOcrParseUrl()
        val parameters = mutableMapOf<String, Any?>()
        parameters["ocrType"] = operation.ocrType
        // The file is sent as the text of a one-element list.
        parameters["ocrFile"] = listOf(fileData).toString()

        val waitDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) {success, data ->
            waitDialog.dismiss()

            if (!success || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                currentOperation = null
                return@requestOfBgThreadPost
            }

            // The parsed data is cloned, extended with the operation's init conditions evaluated
            // against it, and handed to operationAddMethod through ocrInitValues.
            val initValues = data.parseJSONObject("data").clone()
            val conditionsInitValues = operation.parseInitConditionsToInitValues(JSONObject(), initValues)
            conditionsInitValues?.run {
                initValues.addAll(this)
            }

            ocrInitValues = initValues
            operationAddMethod(operation)
            // Cleared after the add form starts, so later taps and batch mode begin with no
            // operation set.
            currentOperation = null

        }

    }

}
