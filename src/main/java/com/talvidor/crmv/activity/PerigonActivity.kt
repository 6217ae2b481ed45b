/*
 * Lists related records page by page. onCreate reads the extras into fields and a
 * PerigonItemModel, then initModule fetches the module asynchronously and resolves the list view.
 * Only after both succeed are the refresh, load-more and click listeners attached and the first
 * refresh started. The shared page counter tells each load's callback whether to replace
 * storeModel's rows or append to them. A tapped row is either returned to the caller or opened in
 * ShowRecordActivity, and the record that comes back replaces the row with the same id.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * The records related to one perigon ("360") item of a record: the item's module, filtered by the
 * item's rule and by its extra parameters read from the record's form values, 10 rows a page. A
 * row opens the record screen; with SELECT_TYPE 1 the row is handed back under RECORD_DATA instead.
 */
class PerigonActivity : Activity() {

    companion object {
        const val INTENT_EXTRA_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        /**
         * Only the value 1 selects pick mode; any other value, including the default 0 when the
         * extra is absent, opens the record screen.
         */
        const val INTENT_EXTRA_SELECT_TYPE = "SELECT_TYPE"
        /**
         * With SELECT_TYPE 1, the value of this field of the picked row comes back under the same
         * key, next to RECORD_DATA.
         */
        const val INTENT_EXTRA_SELECT_VALUE_NAME = "SELECT_VALUE_NAME"
        const val INTENT_EXTRA_RECORDS_URL = "RECORDS_URL"
        const val INTENT_EXTRA_RULE = "RULE"
        /**
         * The item's "key:field;key:field" text; each field is read from FORM_VALUES.
         */
        const val INTENT_EXTRA_EXTRA_PARAMETERS = "EXTRA_PARAMETERS"
        /**
         * JSON text of the calling record's form values; the extra parameters take their values
         * from it.
         */
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        /**
         * The same key carries the row handed back in pick mode and the changed record read in
         * onActivityResult.
         */
        const val INTENT_EXTRA_RECORD_DATA = "RECORD_DATA"

        const val REQUEST_CODE_SHOW_ROW = 1001
    }

    private var titleView: CustomTitleView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var listAdapter: ListListAdapter? = null

    private var itemModel: PerigonItemModel? = null
    private var moduleId = ""
    /**
     * May arrive empty; initModule then fills it, and the final value is also sent to the record
     * screen as its list view id.
     */
    private var viewId = ""
    private var selectType = 0
    private var selectValueName = ""
    private var formValues = JSONObject()
    private var enterMenuText = ""

    /**
     * Null until the module loads; while it is null, didSelectRow skips the check that the record
     * view exists.
     */
    private var moduleModel: ModuleModel? = null
    /**
     * Null until the module loads; refreshList falls back to an empty field set and the THREE_ITEM
     * style while it is null.
     */
    private var viewModel: ViewModel? = null
    /**
     * Holds every row loaded so far across pages; a list position is used directly as an index
     * into dataList.
     */
    private val storeModel = StoreModel()
    /**
     * 1-based number of the page being loaded, shared between the listeners and the request
     * callback.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perigon)

        titleView = findViewById(R.id.title_view)
        listRefreshLayout = findViewById(R.id.list_refresh_layout)
        listView = findViewById(R.id.list_view)

        // Must run first: the title below and every later load read itemModel and the fields it
        // sets.
        initEnterData()
        titleView?.setTitle(itemModel?.title ?: "")
        titleView?.bindBack { onBackPressed() }
        initModule()
    }

    /**
     * The item is rebuilt from the extras in the shape of a perigon view entry, so its own parsing
     * of the extra parameters applies.
     */
    private fun initEnterData() {
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        selectType = intent.getIntExtra(INTENT_EXTRA_SELECT_TYPE, 0)
        selectValueName = intent.getStringExtra(INTENT_EXTRA_SELECT_VALUE_NAME) ?: ""
        formValues = (intent.getStringExtra(INTENT_EXTRA_FORM_VALUES) ?: "").toJSONObject()
        enterMenuText = intent.getStringExtra(INTENT_EXTRA_ENTER_MENU_TEXT) ?: ""

        val itemData = JSONObject()
        itemData.putAnyOfCrude("title", intent.getStringExtra(INTENT_EXTRA_TITLE) ?: "")
        itemData.putAnyOfCrude("moduleId", moduleId)
        itemData.putAnyOfCrude("listViewId", viewId)
        itemData.putAnyOfCrude("recordsUrl", intent.getStringExtra(INTENT_EXTRA_RECORDS_URL) ?: "")
        itemData.putAnyOfCrude("rule", intent.getStringExtra(INTENT_EXTRA_RULE) ?: "")
        itemData.putAnyOfCrude("extraParams", intent.getStringExtra(INTENT_EXTRA_EXTRA_PARAMETERS) ?: "")
        itemModel = PerigonItemModel(itemData)
    }

    /**
     * Without a view id the module's "<module>mlist" view is used.
     */
    private fun initModule() {
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        // Dismissed first thing in the callback, so it closes whether the module is found or not.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { model ->
            waitDialog.dismiss()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            moduleModel = model
            if (viewId.isEmpty()) {
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
            }
            viewModel = model.getViewModel(viewId)
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            // autoRefresh fires the refresh listener attached in initListView, which loads page 1.
            initListView()
            listRefreshLayout?.autoRefresh()
        }
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            page = 1
            // Load-more may have been switched off once all rows were loaded; a refresh starts
            // over, so it is turned back on.
            listRefreshLayout?.setEnableLoadMore(true)
            loadStoreData()
        }
        listRefreshLayout?.setOnLoadMoreListener {
            // Advanced before the request; a failed load rolls it back in the callback.
            page++
            loadStoreData()
        }
        listView?.setOnItemClickListener { _, _, position, _ ->
            didSelectRow(position)
        }
    }

    /**
     * The item's own records URL wins over the module's record list.
     */
    private fun loadStoreData() {
        val item = itemModel ?: return
        val url = if (item.recordsUrl.isEmpty()) UrlHelper.getRecordUrl(moduleId) else UrlHelper.getNormalUrl(item.recordsUrl)
        // The extra parameters go in first, so the paging and module keys set below replace any
        // entry with the same name.
        val parameters = item.parseExtraParameters(formValues).toMutableMap()
        parameters["page"] = page
        // Zero-based row offset: page 3 gives start 20 and, with limit 10, asks for rows 21 to 30.
        parameters["start"] = (page - 1) * 10
        parameters["limit"] = 10
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (item.rule.isNotEmpty()) {
            parameters["searchCondition"] = item.rule
        }

        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            if (page == 1) {
                listRefreshLayout?.finishRefresh()
            } else {
                listRefreshLayout?.finishLoadMore()
            }
            if (!success || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                // The rollback keeps the next load-more on the same page: a failed page 2 sets
                // page back to 1, so the next attempt asks for 2 again.
                if (page > 1) page--
                return@requestOfBgThreadPost
            }
            if (page == 1) {
                storeModel.setStoreData(data)
            } else {
                storeModel.addStoreData(data)
            }
            // With total 25, the third page brings dataList to 25 rows, 25 <= 25 holds, and
            // load-more is switched off.
            if (storeModel.total <= storeModel.dataList.size) {
                listRefreshLayout?.setEnableLoadMore(false)
            }
            refreshList()
        }
    }

    private fun refreshList() {
        val fieldSet = viewModel?.fieldSet ?: listOf()
        val models = storeModel.dataList.map { recordData ->
            ListListItemModel(moduleId, fieldSet, recordData).apply {
                isLogoHidden = viewModel?.isLogoHidden ?: false
            }
        }
        // Page 1 gets a new adapter so refreshed data drops the old rows; later pages pass the
        // full model list to the existing adapter.
        if (page == 1 || listAdapter == null) {
            listAdapter = ListListAdapter(this, viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM, models)
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(models)
        }
    }

    /**
     * The record screen opens with the module's "<module>mview" view, or the view the list view
     * computes for the row.
     */
    private fun didSelectRow(position: Int) {
        val rowData = storeModel.dataList.getOrNull(position) ?: return
        // Pick mode: the row goes back to the caller as JSON text, and this screen closes without
        // opening anything.
        if (selectType == 1) {
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_RECORD_DATA, rowData.toString())
            if (selectValueName.isNotEmpty()) {
                intent.putExtra(INTENT_EXTRA_SELECT_VALUE_NAME, rowData.parseString(selectValueName))
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }

        var viewViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
        val calculateViewId = viewModel?.calculateRowViewId(rowData) ?: ""
        if (calculateViewId.isNotEmpty()) {
            viewViewId = calculateViewId
        }
        // The comparison is with false, so a null moduleModel lets the record screen open without
        // the check.
        if (moduleModel?.containsView(viewViewId) == false) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val intent = Intent(this, ShowRecordActivity::class.java)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_MODULE_ID, moduleId)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_VIEW_ID, viewViewId)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_LIST_VIEW_ID, viewId)
        // The record screen also gets the module's default perigon view id, built like the mlist
        // and mview ids.
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_PERIGON_VIEW_ID, ModuleHelper.getSmallHumpModuleId(moduleId) + "mperigonview")
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_RECORD_DATA, rowData.toString())
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_ENTER_MENU_TEXT, enterMenuText)
        startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
    }

    /**
     * A record changed on the record screen comes back under RECORD_DATA and replaces its row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_SHOW_ROW || resultCode != Activity.RESULT_OK) {
            return
        }
        val recordData = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject() ?: return
        // Rows are matched by their "id" field compared as strings; a record that is not among the
        // loaded rows changes nothing.
        val index = storeModel.dataList.indexOfFirst { it.parseString("id") == recordData.parseString("id") }
        if (index < 0) {
            return
        }
        // refreshList then rebuilds the adapter when page is 1 and otherwise updates it with the
        // full list.
        storeModel.updateItemData(index, recordData)
        refreshList()
    }
}
