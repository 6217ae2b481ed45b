/*
 * Shows one record's detail screen and runs the operations configured for it. onCreate reads
 * module and view ids plus the record JSON from the launching intent, binds the header, and hands
 * the module load to ModuleHelper.getModule with an InitModuleCallback that holds this activity.
 * The internal init methods depend on moduleModel and viewModel and build the header, a pager
 * whose page 0 is the base-info form and whose later pages list related records, and the operation
 * menu. A chosen operation is routed by type to a handler that either posts to the server, asks
 * for confirmation, or starts another activity for a result, often storing currentOperation first.
 * onActivityResult matches results by request code, and most successful paths end in
 * loadFormValues, which reloads the record, refreshes the screen and makes back return the new
 * data to the caller.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.fragment.ShowRecordBaseInfoFragment
import com.talvidor.crmv.fragment.ShowRecordRelevantListFragment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.viewModels.PopupInputInfoItemModel
import com.talvidor.crmv.viewModels.PopupInputInfoModel
import com.talvidor.crmv.views.PopupInputInfoView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.views.ShowRecordHeaderView
import com.talvidor.crmv.views.ShowRecordOperationView
import com.talvidor.crmv.views.ShowRecordRelevantListOperationView
import com.talvidor.crmv.views.ShowRecordRelevantTitleView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject
import java.io.File
import java.util.Date

class ShowRecordActivity : FragmentActivity() {

    /**
     * Module of the shown record. An empty value stops initModule, and many handlers build server
     * urls and derived module ids from it, such as "${moduleId}_follow".
     */
    internal var moduleId = ""
    internal var viewId = ""
    /**
     * View whose field set supplies the three summary values in repeatHeaderView. If the module
     * has no such view, the record title line is never set.
     */
    private var listViewId = ""
    /**
     * View whose fieldSet defines the related-record tabs. If the module lacks it,
     * initRelevantTitleView binds its handlers and then stops with no tabs.
     */
    private var perigonViewId = ""
    /**
     * Title supplied by the caller. When it is empty, repeatHeaderView falls back to the view
     * model's title.
     */
    private var enterTitle = ""
    /**
     * Passed on to every form that is started and sent as "menuText" in server requests, but only
     * when it is non-empty.
     */
    internal var enterMenuText = ""
    /**
     * Current values of the shown record. loadFormValues replaces the whole object, and most
     * operations read its "id", so code that keeps a reference to the old object sees stale data.
     */
    internal var recordData = JSONObject()
    /**
     * Operation ids from the caller, parsed from a JSON array string and passed to
     * OperationHelper.getFormOperations together with the module's operations.
     */
    private var enterFilterOperationIds = listOf<String>()
    /**
     * Pager pages in display order. Entry 0 is the ShowRecordBaseInfoFragment, and each later
     * entry is a relevant-list fragment whose page position is its relevant item index plus one.
     */
    internal val fragmentList = arrayListOf<Fragment>()
    /**
     * Set only after loadFormValues succeeds. onBackPressed then returns RESULT_OK with the
     * reloaded record instead of the default back behaviour.
     */
    internal var isUpdatedFormValues = false

    /**
     * Read from the perigon view's "isHiddenZeroTab" flag. When true, tabs and relevant pages are
     * built only after every count request has answered, and only for tabs with a positive total.
     */
    private var isShowNotDataItem = false
    /**
     * Output file handed to the camera. It is kept in a field because the path is needed again
     * when REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE comes back.
     */
    private var ocrFilePath: File? = null
    /**
     * OCR results waiting to be merged into the next insert form. operationInsertAndCopyMethod
     * consumes it, and clears it when the target view is missing.
     */
    private var ocrInitValues: JSONObject? = null
    /**
     * Operation waiting on another activity or an upload. Handlers set it before
     * startActivityForResult so that onActivityResult and the OCR steps know which operation the
     * result belongs to.
     */
    private var currentOperation: OperationModel? = null
    /**
     * Created on first use in operationCustomerApplyAndAllocationOfPopupInputInfo and kept
     * afterwards. Later calls only make it visible again.
     */
    private var popupInputInfoView: PopupInputInfoView? = null
    /**
     * Relevant-list fragment on the selected pager page, updated in onPageSelected. It is null
     * while the base-info page is shown, so relevant-list operations are then ignored.
     */
    private var currentRelevantList: ShowRecordRelevantListFragment? = null

    //View
    internal var viewModel: ViewModel? = null

    /**
     * Bound once in initInjectViews from activity_show_record. Every use goes through ?., so a
     * missing id just skips that call.
     */
    private var contentLayout: ConstraintLayout? = null
    private var headerView: ShowRecordHeaderView? = null
    private var relevantTitleView: ShowRecordRelevantTitleView? = null
    private var viewPager: ViewPager? = null
    private var operationView: ShowRecordOperationView? = null
    private var showBigPictureView: ShowBigPictureView? = null
    private var relevantListOperationView: ShowRecordRelevantListOperationView? = null

    //Module
    internal var moduleModel: ModuleModel? = null
    /**
     * Cached result of getOperationList. repeatHeaderView recomputes it on every call, and
     * initOperationView recomputes it only while it is empty.
     */
    private var operationList = listOf<OperationModel>()
    /**
     * Relevant tabs left after filtering against the record. In hide-zero mode it is replaced by
     * the tabs whose total came back above zero.
     */
    private var relevantItemList = listOf<PerigonItemModel>()

    /**
     * Routes the header back button through onBackPressed, so it also returns updated record data
     * to the caller.
     */
    private val headerViewBackHandle: () -> Unit = {
        onBackPressed()
    }
    /**
     * Opens the operation menu overlay. The header shows its menu button only when operationList
     * is non-empty, as decided in repeatHeaderView.
     */
    private val headerViewMenuHandle: () -> Unit = {
        operationView?.visibility = View.VISIBLE
    }

    /**
     * Page 0 is always the base-info fragment, because initViewPage adds it first.
     */
    private val relevantTitleViewSelectBaseInfoHandler: () -> Unit = {
        viewPager?.currentItem = 0
    }
    /**
     * The index is used as the pager position unchanged. onPageSelected passes the pager position
     * back through selectItem, so both sides count the base-info page as 0.
     */
    private val relevantTitleViewSelectRelevantItemHandler: (Int) -> Unit = { index ->
        viewPager?.currentItem = index
    }

    /**
     * Urls ending in ".png", ".jpg" or "jpeg" open in the in-screen picture overlay. Any other url
     * is parsed and handed to the system with ACTION_VIEW, so a ".pdf" link, for example, leaves
     * the app.
     */
    private val baseInfoFragmentShowBigPictureHandle: (String) -> Unit = { url ->
        if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(url)
        } else {
            Uri.parse(url)?.let {
                val intent = Intent(Intent.ACTION_VIEW, it)
                startActivity(intent)
            }
        }
    }

    /**
     * A relevant-list fragment reports its new record count here, and the matching tab title is
     * redrawn from the item model.
     */
    private val relevantListUpdateRecordNumHandler: (Int, PerigonItemModel) -> Unit = { index, itemModel ->
        relevantTitleView?.updateItemTitle(index, itemModel)
    }

    /**
     * A relevant-list fragment supplies its own operations, and they are shown in the separate
     * relevant-list operation overlay.
     */
    private val relevantListOperationClickHandler: (List<OperationModel>) -> Unit = { list ->
        relevantListOperationView?.modelList = list
        relevantListOperationView?.visibility = View.VISIBLE
    }

    /**
     * Maps an operation's optType to its handler. APPLY and APPLY_AUDIT share one handler, as do
     * INSERT and COPY, and any type without a branch does nothing.
     */
    private val operationViewOperationHandler: (OperationModel) -> Unit = {
        val optType = it.optType
        when (optType) {
            OperationModel.OperationType.UPDATE -> {
                operationUpdateMethod(it)
            }
            OperationModel.OperationType.CONFIRM_UPDATE -> {
                operationConfirmUpdateMethod(it)
            }
            OperationModel.OperationType.SELECT_RECORD -> {
                operationSelectRecordMethod(it)
            }
            OperationModel.OperationType.SHARE -> {
                operationShareMethod(it)
            }
            OperationModel.OperationType.TRANSFER -> {
                operationTransferMethod(it)
            }
            OperationModel.OperationType.APPLY, OperationModel.OperationType.APPLY_AUDIT -> {
                operationApplyAndApplyAuditMethod(it)
            }
            OperationModel.OperationType.ALLOCATION -> {
                operationAllocationMethod(it)
            }
            OperationModel.OperationType.RECOVER -> {
                operationRecoverMethod(it)
            }
            OperationModel.OperationType.DATA_MODIFY -> {
                operationDataModifyMethod(it)
            }
            OperationModel.OperationType.EDIT_DATA_MODIFY -> {
                operationEditDataModifyMethod(it)
            }
            OperationModel.OperationType.INSERT, OperationModel.OperationType.COPY -> {
                operationInsertAndCopyMethod(it)
            }
            OperationModel.OperationType.OCR -> {
                operationOCRMethod(it)
            }
            OperationModel.OperationType.TASK -> {
                operationTaskMethod(it)
            }
            OperationModel.OperationType.REVIEW -> {
                operationReviewMethod(it)
            }
            OperationModel.OperationType.DELETE -> {
                operationDeleteMethod(it)
            }
            OperationModel.OperationType.COMMENT_LIST -> {
                operationCommentListMethod(it)
            }
            OperationModel.OperationType.PHOTOGRAPH -> {
                operationPhotographMethod(it)
            }
            OperationModel.OperationType.OUTSIDE_RECORD -> {
                operationOutsideRecordMethod(it)
            }
            OperationModel.OperationType.LOOK_OBJECT_DATA -> {
                operationLookObjectDataMethod(it)
            }
            OperationModel.OperationType.OUT_PAGE -> {
                operationOutPageMethod(it)
            }
            OperationModel.OperationType.AUDIT_PROCESS_CHART -> {
                operationAuditProcessChartMethod(it)
            }
            OperationModel.OperationType.LOCATION -> {
                operationLocationMethod(it)
            }
            OperationModel.OperationType.TRANSPORT_LOCUS -> {
                operationTransportLocusMethod(it)
            }
            OperationModel.OperationType.LINK_VIEW -> {
                operationLinkViewMethod(it)
            }
            OperationModel.OperationType.PRINT_MODEL -> {
                operationPrintModelMethod(it)
            }
            else -> {

            }
        }
    }
    /**
     * Operations picked in the relevant-list overlay go to the fragment of the selected page. The
     * call does nothing while currentRelevantList is null.
     */
    private val relevantListOperationViewOperationHandler: (OperationModel) -> Unit = {
        currentRelevantList?.listOperationMethod(it)
    }

    /**
     * The order matters. Views must be bound before the header is configured, intent data must be
     * read before the header title and the module load use it, and initModule comes last because
     * it needs moduleId and viewId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_record)

        initInjectViews()
        initEnterData()
        initHeaderView()
        initModule()
    }

    private fun initInjectViews() {
        contentLayout = findViewById(R.id.content_layout)
        headerView = findViewById(R.id.header_view)
        relevantTitleView = findViewById(R.id.relevant_title_view)
        viewPager = findViewById(R.id.view_pager)
        operationView = findViewById(R.id.operation_view)
        showBigPictureView = findViewById(R.id.show_big_picture_view)
        relevantListOperationView = findViewById(R.id.relevant_list_operation_view)
    }

    private fun initEnterData() {
        // Without an intent every field keeps its empty default, and initModule then reports that
        // the module is not configured.
        intent ?: return
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        listViewId = intent.getStringExtra(INTENT_EXTRA_LIST_VIEW_ID) ?: ""
        perigonViewId = intent.getStringExtra(INTENT_EXTRA_PERIGON_VIEW_ID) ?: ""
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        enterMenuText = intent.getStringExtra(INTENT_EXTRA_ENTER_MENU_TEXT) ?: ""
        // The extra is a JSON array string of ids. If it is missing, the list stays empty.
        enterFilterOperationIds = intent.getStringExtra(INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS)?.toJSONArray()?.toStringList() ?: listOf()
        // The record arrives as a JSON string and is parsed into the recordData that drives the
        // whole screen.
        recordData = (intent.getStringExtra(INTENT_EXTRA_RECORD_DATA) ?: "").toJSONObject()
    }

    private fun initHeaderView() {
        headerView?.setTitle(enterTitle)
        headerView?.bindBack(headerViewBackHandle)
        headerView?.bindMenu(headerViewMenuHandle)
    }

    /**
     * Checks the module id before the view id, so a missing module id produces only the module
     * message. The module then loads asynchronously, and the result is handled by
     * InitModuleCallback, which receives this activity.
     */
    private fun initModule() {
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        ModuleHelper.getModule(applicationContext, moduleId, InitModuleCallback(this))
    }

    /**
     * Runs at setup and again after each reload. It does nothing until viewModel is set, and it
     * recomputes the operation list because the operations available depend on the current
     * recordData.
     */
    internal fun repeatHeaderView() {
        viewModel ?: return

        if (enterTitle.isEmpty()) {
            headerView?.setTitle(viewModel?.title ?: "")
        }
        operationList = getOperationList()
        headerView?.showMenu(operationList.isNotEmpty())

        val listViewModel = moduleModel?.getViewModel(listViewId)
        if (listViewModel == null) return
        // ListListItemModel reads the list view's fields against the record. The first value
        // becomes the main title, and the second and third values are joined by "   |   ", so the
        // values A, B, C show as A and "B   |   C".
        val listItemModel = ListListItemModel(moduleId, listViewModel.fieldSet, recordData)
        headerView?.setRecordTitle(listItemModel.firstVal, "${listItemModel.secondVal}   |   ${listItemModel.thirdVal}")
    }

    /**
     * The tab handlers are bound even when the perigon view is missing, so tapping the base-info
     * tab still works.
     */
    internal fun initRelevantTitleView() {
        relevantTitleView?.bindSelectBaseInfo(relevantTitleViewSelectBaseInfoHandler)
        relevantTitleView?.bindSelectRelevantItem(relevantTitleViewSelectRelevantItemHandler)

        val perigonViewModel = moduleModel?.getViewModel(perigonViewId) ?: return
        isShowNotDataItem = perigonViewModel.data.parseBoolean("isHiddenZeroTab")
        val perigonArray = perigonViewModel.fieldSet
        // Each perigon field becomes a PerigonItemModel. filterOperation runs against the record
        // first, then items for which hiddenRelue returns true for this record are dropped.
        relevantItemList = perigonArray.map { PerigonItemModel(it).apply { filterOperation(recordData) } }.filter { !it.hiddenRelue(recordData) }
        if (relevantItemList.isEmpty()) {
            return
        }

        // In hide-zero mode the titles are set later, in loadRelevantItemsRecordNumber, once the
        // totals are known.
        if (!isShowNotDataItem) {
            relevantTitleView?.setModelList(relevantItemList)
        }
        loadRelevantItemsRecordNumber()
    }

    /**
     * The base-info fragment is always added first, so it becomes page 0. In hide-zero mode the
     * relevant pages and the adapter are created later, after the counts load.
     */
    internal fun initViewPage() {
        val baseInfoFragment = ShowRecordBaseInfoFragment()
        baseInfoFragment.viewModel = viewModel
        baseInfoFragment.formValues = recordData
        baseInfoFragment.bindFieldShowBigPicture(baseInfoFragmentShowBigPictureHandle)
        fragmentList.add(baseInfoFragment)

        if (!isShowNotDataItem) {
            initRelevantItemView()
        }
    }

    /**
     * Reuses the list computed by repeatHeaderView when there is one. With no operations, the menu
     * view is left unconfigured.
     */
    internal fun initOperationView() {
        if (operationList.isEmpty()) {
            operationList = getOperationList()
        }

        if (operationList.isEmpty()) {
            return
        }
        operationView?.modelList = operationList
        operationView?.bindOperation(ShowRecordActivityOperationViewOperationHandler(this))
    }

    internal fun initRelevantListOperationView() {
        relevantListOperationView?.bindOperation(relevantListOperationViewOperationHandler)
    }

    /**
     * Returns an empty list until moduleModel is loaded. Otherwise OperationHelper filters the
     * module operations against the record and the caller's filter ids.
     */
    private fun getOperationList(): List<OperationModel> {
        val moduleOperationList = moduleModel?.operationList ?: return listOf()
        return OperationHelper.getFormOperations(moduleOperationList, recordData, enterFilterOperationIds)
    }

    /**
     * After a reload, the screen finishes with RESULT_OK and the record JSON under RECORD_DATA, so
     * the caller can update its copy. Otherwise back behaves as normal.
     */
    override fun onBackPressed() {
        if (isUpdatedFormValues) {
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_RECORD_DATA, recordData.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code, so currentOperation
        // keeps its last value in that case.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_UPDATE_FORM_VALUES -> {
                loadFormValues()
            }
            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                // A single record picked in ListActivity2. Only the operation whose operationId is
                // "allocation" goes through the allocation flow, and every other operation goes to
                // operationSelectedRecordMethod.
                val recordData = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject()
                val currentOperation = this.currentOperation
                if (recordData != null && currentOperation != null) {
                    if (currentOperation.operationId == "allocation") {
                        operationSelectedRecordAllocationMethod(currentOperation, recordData)
                    } else {
                        operationSelectedRecordMethod(currentOperation, recordData)
                    }
                }
            }
            REQUEST_CODE_OPERATION_LOCATION -> {
                // The map screen returns its result as JSON under "GEO_INFO". It is confirmed in a
                // dialog before anything is submitted.
                val recordData = data?.getStringExtra("GEO_INFO")?.toJSONObject()
                val currentOperation = this.currentOperation
                if (recordData != null && currentOperation != null) {
                    operationSubmitLocationMethod(currentOperation, recordData)
                }
            }
            // A record was created from an insert or copy form. The shown record is reloaded, the
            // tab for the module the new record went to is refreshed, and the pending operation is
            // cleared.
            REQUEST_CODE_OPERATION_INSERT_RECORD -> {
                loadFormValues()
                val moduleId = this.currentOperation?.viewModuleId ?: ""
                loadRelevantItemAccordingToModuleId(moduleId)
                this.currentOperation = null
            }
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                // The camera wrote its image to the path stored before it was launched, so the
                // upload reads the file from there.
                ocrFilePath?.absolutePath?.let { ocrUnloadPicture(it) }
            }
            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                val uri = data?.data
                uri ?: return
                // The gallery returns a content uri. PhotoHelper.saveImage copies it to a file,
                // and nothing is uploaded if no path comes back.
                val filePath = PhotoHelper.saveImage(this, uri)
                filePath?.let { ocrUnloadPicture(it) }
            }
        }
    }

    /**
     * Sends one total-count request per tab and counts the replies down in size. When the last
     * reply arrives, the wait dialog closes and the results are applied. In hide-zero mode, tabs
     * with totals 0, 5 and 2 leave two tabs, added in the order their replies arrived; if every
     * total is 0, no relevant pages are built.
     */
    private fun loadRelevantItemsRecordNumber() {
        if (relevantItemList.isEmpty()) {
            return
        }

        var size = relevantItemList.size
        val newRelevantItemList = arrayListOf<PerigonItemModel>()
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        for (relevantItem in relevantItemList) {
            // A tab with its own recordsUrl uses it. Otherwise the module's standard record url is
            // used.
            val calculateUrl = if (relevantItem.recordsUrl.isEmpty()) UrlHelper.getRecordUrl(relevantItem.moduleId) else UrlHelper.getNormalUrl(relevantItem.recordsUrl)
            // Extra parameters come from the item, resolved against the record, and the fixed keys
            // set after them replace any with the same name. A non-empty rule is sent as
            // searchCondition.
            val parameters = relevantItem.parseExtraParameters(recordData).toMutableMap()
            parameters["mainModuleId"] = moduleId
            parameters["module_id"] = relevantItem.moduleId
            parameters["moduleId"] = relevantItem.moduleId
            parameters["getTotalCount"] = true
            if (relevantItem.rule.isNotEmpty()) {
                parameters["searchCondition"] = relevantItem.rule
            }

            HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters) { isOK, responseBody ->
                size--
                //显示有数据的项
                if (!isShowNotDataItem) {
                    relevantItem.recordNumber = responseBody.parseInt("total")
                } else {
                    if (responseBody.parseInt("total") > 0) {
                        relevantItem.recordNumber = responseBody.parseInt("total")
                        newRelevantItemList.add(relevantItem)
                    }
                }
                // Runs once, after every request has answered, whether or not each request
                // succeeded.
                if (size == 0) {
                    progressDialog.dismiss()
                    if (!isShowNotDataItem) {
                        relevantTitleView?.setModelList(relevantItemList)
                    } else {
                        if (newRelevantItemList.size > 0) {
                            relevantItemList = newRelevantItemList
                            initRelevantItemView()
                            relevantTitleView?.setModelList(newRelevantItemList)
                            relevantTitleView?.setModelList(newRelevantItemList)
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one fragment per relevant item. Each fragment's index is the item index, and its
     * pager position is that index plus one. The fragments load nothing here; onPageSelected hands
     * each one its item when its page is first shown.
     */
    private fun initRelevantItemView() {
        for ((index, relevantItem) in relevantItemList.withIndex()) {
            val fragment = ShowRecordRelevantListFragment()
            fragment.index = index
            fragment.bindUpdateRecordNum(relevantListUpdateRecordNumHandler)
            fragment.bindOperationClick(relevantListOperationClickHandler)
            fragmentList.add(fragment)
        }

        val adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(p: Int): Fragment {
                return fragmentList[p]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }
        viewPager?.run {
            this.adapter = adapter
            // Keeps every page alive, so loaded relevant lists survive switching tabs and
            // fragment.index stays usable in loadRelevantItemAccordingToModuleId.
            offscreenPageLimit = fragmentList.size
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                // Position 0 is the base-info page, and position pos shows relevantItemList[pos -
                // 1], so position 2, for example, shows the second item. The selected fragment
                // becomes currentRelevantList, which receives relevant-list operations.
                override fun onPageSelected(pos: Int) {
                    val fragment = fragmentList[pos]
                    if (fragment is ShowRecordRelevantListFragment) {
                        if (relevantItemList.size > pos - 1) {
                            fragment.setRelevantItemModel(relevantItemList[pos - 1], moduleId, recordData)
                            currentRelevantList = fragment
                        } else {
                            currentRelevantList = null
                        }
                    } else {
                        currentRelevantList = null
                    }
                    // Keeps the tab strip in step with swipes as well as taps.
                    relevantTitleView?.selectItem(pos)
                }
            })
        }
    }

    /**
     * Finds the first tab whose module matches the newly inserted record and refreshes that tab's
     * fragment. When refreshData returns false, only the tab count is fetched, through
     * loadRelevantItemRecordNumber.
     */
    private fun loadRelevantItemAccordingToModuleId(moduleID: String) {
        if (moduleID.isEmpty()) {
            return
        }
        var selectItemIndex = -1
        var selectItem: PerigonItemModel? = null
        for ((index, relevantItem) in relevantItemList.withIndex()) {
            if (relevantItem.moduleId == moduleID) {
                selectItemIndex = index
                selectItem = relevantItem
                break
            }
        }
        if (selectItemIndex >= 0 && selectItem != null) {
            for (fragment in fragmentList) {
                if (fragment is ShowRecordRelevantListFragment && fragment.index == selectItemIndex) {
                    val result = fragment.refreshData()
                    if (!result) {
                        loadRelevantItemRecordNumber(selectItemIndex, selectItem)
                    }
                    break
                }
            }
        }
    }

    /**
     * Same request as the batch count in loadRelevantItemsRecordNumber, but for one tab. The title
     * at the given index is redrawn with the new total.
     */
    private fun loadRelevantItemRecordNumber(index: Int, itemModel: PerigonItemModel) {
        val calculateUrl = if (itemModel.recordsUrl.isEmpty()) {
            UrlHelper.getRecordUrl(itemModel.moduleId)
        } else {
            UrlHelper.getNormalUrl(itemModel.recordsUrl)
        }
        val parameters = itemModel.parseExtraParameters(recordData).toMutableMap()
        parameters["mainModuleId"] = moduleId
        parameters["module_id"] = itemModel.moduleId
        parameters["moduleId"] = itemModel.moduleId
        parameters["getTotalCount"] = true
        if (itemModel.rule.isNotEmpty()) {
            parameters["searchCondition"] = itemModel.rule
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters) { _, responseBody ->
            waitDialog.dismiss()
            itemModel.recordNumber = responseBody.parseInt("total")
            relevantTitleView?.updateItemTitle(index, itemModel)
        }
    }

    /**
     * Requires an "id" in the record. On success it replaces recordData, rebuilds the header and
     * menu, pushes the values into the base-info page, and flags the data as changed for
     * onBackPressed. On failure only the wait dialog closes.
     */
    internal fun loadFormValues() {
        if (!recordData.has("id")) {
            return
        }
        val recordId = recordData.parseString("id")
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadDataById(moduleId, recordId) { result, data ->
            waitDialog.dismiss()
            if (result) {
                recordData = data
                repeatHeaderView()
                initOperationView()
                val baseInfoFragment = fragmentList.firstOrNull()
                if (baseInfoFragment is ShowRecordBaseInfoFragment) {
                    baseInfoFragment.updateFormValues(recordData)
                }
                isUpdatedFormValues = true
            }
        }
    }

    /**
     * Returns without doing anything if the file is missing. A failed upload clears
     * currentOperation, so the OCR flow ends there.
     */
    private fun ocrUnloadPicture(filePath: String) {
        if (filePath.isEmpty() || !File(filePath).exists()) return

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.uploadImage(this, filePath) { result, data ->
            waitDialog.dismiss()
            if (!result || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                currentOperation = null
                return@uploadImage
            }
            val ocrFile = JSONObject()
            // Builds a file id from the account id, the current time in milliseconds and the
            // suffix "-01", in the form "<accountId>-<millis>-01".
            ocrFile.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
            ocrFile.putAnyOfCrude("name", data.parseString("serverFile"))
            ocrFile.putAnyOfCrude("orgName", data.parseString("orgName"))
            ocrParsePicture(ocrFile)
        }
    }

    /**
     * Captures the pending operation locally before the async call, so the callback still has it
     * after the field is cleared. The file is sent as a one-element JSON list string along with
     * the operation's ocrType.
     */
    private fun ocrParsePicture(fileData: JSONObject) {
        val currentOperation = this.currentOperation ?: return
        val calculateUrl = UrlHelper.getOcrParseUrl()
        val parameters = linkedMapOf<String, Any?>()
        parameters["ocrType"] = currentOperation.ocrType
        parameters["ocrFile"] = listOf(fileData).toString()
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters) { isOK, responseBody ->
            waitDialog.dismiss()
            if (!isOK || !responseBody.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                this.currentOperation = null
                return@requestOfBgThreadPost
            }

            // The OCR data is cloned before the operation's init conditions are merged in, so the
            // response object itself is left unchanged.
            val ocrData = responseBody.parseJSONObject("data").clone()
            val ocrInitConditions = currentOperation.parseInitConditionsToInitValues(recordData, ocrData)
            ocrInitConditions?.let { ocrData.addAll(it) }

            // operationInsertAndCopyMethod reads ocrInitValues and merges them into the new form
            // after all other initial values.
            ocrInitValues = ocrData
            operationInsertAndCopyMethod(currentOperation)
            this.currentOperation = null
        }
    }

    /**
     * Chooses the edit view id in steps. The default is "<small-hump id>medit"; a mobile-enabled
     * operation uses its own viewViewId, and "complete" uses "<small-hump id>mcomplete". A
     * non-empty value from calculateRowEditViewId for this record then overrides all of these.
     */
    internal fun operationUpdateMethod(operation: OperationModel) {
        var viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}medit"
        if (operation.enableMobile) {
            viewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}mcomplete"
        }
        val calculateViewId = operation.calculateRowEditViewId(recordData)
        if (calculateViewId.isNotEmpty()) {
            viewId = calculateViewId
        }
        val moduleModel = this.moduleModel
        // The check that the view exists is skipped when moduleModel is null; only an empty view
        // id is rejected in that case.
        if (viewId.isEmpty() || (moduleModel != null && !moduleModel.containsView(viewId))) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // An explicit submitUrl takes priority. "complete" has its own url, and any other
        // operation passes an empty url to FormActivity.
        val url = if (operation.submitUrl.isNotEmpty()) {
            UrlHelper.getNormalUrl(operation.submitUrl)
        } else if (operation.operationId == "complete") {
            UrlHelper.completeUrl(moduleId)
        } else {
            ""
        }
        val parameters = linkedMapOf<String, Any>()
        var operationType = 2
        // A MANY operation sends this record's id as a one-element JSON array, for example ["42"],
        // with form operation type 4. Otherwise the type stays 2, and any operation id ending in
        // "re-audit", in any letter case, adds isReAudit.
        if (operation.optRecordType == OperationModel.OperationRecordType.MANY) {
            parameters["ids"] = "[\"${recordData.parseString("id")}\"]"
            operationType = 4
        } else {
            if (operation.operationId.toLowerCase().endsWith("re-audit")) {
                parameters["isReAudit"] = true
            }
        }
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", recordData.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", operationType)
        intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // A RESULT_OK from the form triggers loadFormValues through
        // REQUEST_CODE_UPDATE_FORM_VALUES.
        startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
    }

    /**
     * Uses the operation's confirmText, or a default message built from the operation text when
     * that is empty. The update itself happens in ConfirmUpdateClickListener, which receives this
     * activity and the operation.
     */
    internal fun operationConfirmUpdateMethod(operation: OperationModel) {
        val message = operation.confirmText.ifEmpty {
            LanguagesHelper.remindCustomConfirmMessage(operation.text)
        }
        val builder = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(message)
        builder.setNegativeButton(LanguagesHelper.remindCancel, ConfirmUpdateNoOpClickListener)
        builder.setPositiveButton(LanguagesHelper.remindConfirm, ConfirmUpdateClickListener(this, operation))
        builder.show()
    }

    /**
     * Opens a single-select employee list. "allocate" adds isServiceMan to the search. The pick
     * comes back through REQUEST_CODE_OPERATION_SELECT_RECORD and goes to
     * operationSelectedRecordMethod.
     */
    internal fun operationSelectRecordMethod(operation: OperationModel) {
        currentOperation = operation
        val parameters = linkedMapOf<String, Any>()
        if (operation.operationId == "allocate") {
            parameters["isServiceMan"] = true
        }
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    /**
     * Checks the record's state codes before anything is sent. Each case that fails shows its
     * message and stops. Only the codes customerState and deptAllocateState are compared, and the
     * numbers carry no other meaning here.
     */
    internal fun operationApplyAndApplyAuditMethod(operation: OperationModel) {
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        val isApplyOperation = operation.operationId == "apply"

        // "apply" requires customerState to be 1 or 4, whatever the module.
        if (isApplyOperation && customerState != 1 && customerState != 4) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }
        when (moduleId) {
            "public_customer" -> {
                // In public_customer, "apply" with dept customers enabled also requires
                // deptAllocateState 1 or 3. "applyaudit" is refused only when neither state is 2.
                if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState != 1 && deptAllocateState != 3) {
                    Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                    return
                }
                if (operation.operationId == "applyaudit" && deptAllocateState != 2 && customerState != 2) {
                    Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                    return
                }
            }
            "dept_customer" -> {
                if (isApplyOperation && deptAllocateState != 3) {
                    Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                    return
                }
                // In dept_customer, "applyaudit" needs deptAllocateState 3 and customerState 2
                // together.
                if (operation.operationId == "applyaudit" && (deptAllocateState != 3 || customerState != 2)) {
                    Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                    return
                }
            }
        }
        // An "apply" on a record with deptAllocateState 1 and dept customers enabled applies
        // directly. It first asks for a note when the account's applyNeedNote is set.
        if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            if (LoginHelper.accountModel.applyNeedNote) {
                operationCustomerApplyAndAllocationOfPopupInputInfo(operation)
            } else {
                operationCustomerApplyAndAllocationMethod(operation)
            }
            return
        }

        val recordOwnerId = recordData.parseString("owner.id")
        // An "applyaudit" on a record with no owner id goes to the approve or reject sheet and
        // skips the validation request.
        if (operation.operationId == "applyaudit" && recordOwnerId.isEmpty()) {
            operationCustomerApplyAuditMethod(operation)
            return
        }

        val calculateUrl = UrlHelper.getPublicCustomerValidateRecoverUrl()
        val parameters = linkedMapOf<String, Any>()
        // For "apply" the owner sent is the logged-in account. For any other operation it is the
        // record's owner id in brackets, for example "[7]", and the record id is sent as "[42]".
        // ApplyAuditResultCallback handles the reply.
        if (operation.operationId == "apply") {
            parameters["ownerId"] = LoginHelper.accountModel.id
        } else {
            parameters["ownerId"] = "[$recordOwnerId]"
        }
        parameters["customers"] = "[${recordData.parseString("id")}]"
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters, ApplyAuditResultCallback(this, waitDialog, operation))
    }

    internal fun operationAllocationMethod(operation: OperationModel) {
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")

        // Allocation accepts only customerState 1 or 4. dept_customer additionally requires
        // deptAllocateState 3, and public_customer with dept customers enabled requires 1.
        if ((customerState == 1 || customerState == 4).not()) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }

        val moduleId = moduleId
        if (moduleId == "public_customer") {
            if (ModuleHelper.existDeptCustomer && deptAllocateState != 1) {
                Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                return
            }
        } else if (moduleId == "dept_customer") {
            if (deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }
        }

        val tarModuleId: String
        val tarViewId: String
        // When dept customers are enabled and the record has deptAllocateState 1, a department is
        // picked; otherwise an employee is picked. The pick returns through onActivityResult, and
        // the allocation path is taken only for the operationId "allocation".
        if (ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            tarModuleId = "dept"
            tarViewId = "deptMList"
        } else {
            tarModuleId = "employee"
            tarViewId = "employeeMList"
        }

        currentOperation = operation
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", tarModuleId)
        intent.putExtra("VIEW_ID", tarViewId)
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    internal fun operationRecoverMethod(operation: OperationModel) {
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        // Recover is refused when customerState is 1 or 4 while deptAllocateState is 1, and
        // whenever either state is 2.
        if ((customerState == 1 || customerState == 4) && deptAllocateState == 1) {
            Global.showMessage(LanguagesHelper.hintCustomerIsInIdleStateAndCannotRecover)
            return
        }
        if (customerState == 2 || deptAllocateState == 2) {
            Global.showMessage(LanguagesHelper.hintCustomerIsApplyingAndCannotRecover)
            return
        }

        val calculateUrl = UrlHelper.getPublicCustomerRecoverUrl()
        val parameters = linkedMapOf<String, Any>()
        parameters["customers"] = "[${recordData.parseString("id")}]"
        // The module id is sent in underline form from ModuleHelper. A successful reply reloads
        // the record, and a failure shows the server's "msg" or a generic error.
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            parameters["menuText"] = enterMenuText
        }
        parameters["operationId"] = operation.id

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters) { isOK, responseBody ->
            waitDialog.dismiss()
            if (isOK && responseBody.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = responseBody.parseString("msg").ifEmpty { LanguagesHelper.errorOperationFailure }
                Global.showMessage(msg)
            }
        }
    }

    /**
     * The operation's viewViewId must be a view of the current module. Its title and fields,
     * together with the field set of data_modify's "dataModifyMAdd" view, are passed to
     * setViewOfDataModify on the current module model. The form then opens "<small-hump
     * id>MCDataModify" with operation type 5.
     */
    internal fun operationDataModifyMethod(operation: OperationModel) {
        val viewModel = moduleModel?.getViewModel(operation.viewViewId)
        if (viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, "data_modify") {
            waitDialog.dismiss()

            val modifyViewModel = it?.getViewModel("dataModifyMAdd")
            // If the data_modify module fails to load, the selectable field set is empty and the
            // form still opens.
            val selectFieldSet = modifyViewModel?.fieldSet ?: listOf()
            moduleModel?.setViewOfDataModify(viewModel.title, viewModel.fieldSet, selectFieldSet)

            val viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MCDataModify"
            val url = UrlHelper.insertRecordUrl("dataModify")

            val parameters = linkedMapOf<String, Any>()
            parameters["objectId"] = recordData.parseString("id")
            parameters["dataModifyModuleId"] = moduleId
            parameters["moduleId"] = "data_modify"

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", recordData.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 5)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    /**
     * The target module comes from the record's "module.moduleId", and the rest runs in
     * EditDataModifyModuleCallback after that module loads.
     */
    internal fun operationEditDataModifyMethod(operation: OperationModel) {
        val selectFieldSet = moduleModel?.getViewModel("dataModifyMAdd")?.fieldSet ?: listOf()

        val operationModuleId = recordData.parseString("module.moduleId")
        if (operationModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, operationModuleId, EditDataModifyModuleCallback(this, waitDialog, operationModuleId, selectFieldSet, operation))
    }

    /**
     * Picks the module and view of the record to create. A mobile-enabled operation names them
     * itself. Fixed ids add a suffix, so moduleId "order" with "follow" gives module
     * "order_follow" and view "<small-hump of order_follow>MAdd". "createfareclaims" always uses
     * fare_claims. Any other id is rejected.
     */
    internal fun operationInsertAndCopyMethod(operation: OperationModel) {
        var optModuleId: String
        var optViewId: String
        if (operation.enableMobile) {
            optModuleId = operation.viewModuleId
            optViewId = operation.viewViewId
        } else if (operation.operationId == "follow") {
            optModuleId = "${moduleId}_follow"
            optViewId = "${ModuleHelper.getSmallHumpModuleId(optModuleId)}MAdd"
        } else if (operation.operationId == "revisit") {
            optModuleId = "${moduleId}_revisit"
            optViewId = "${ModuleHelper.getSmallHumpModuleId(optModuleId)}MAdd"
        } else if (operation.operationId == "feedback") {
            optModuleId = "${moduleId}_feed_back"
            optViewId = "${ModuleHelper.getSmallHumpModuleId(optModuleId)}MAdd"
        } else if (operation.operationId == "financeincome") {
            optModuleId = "${moduleId}_income"
            optViewId = "${ModuleHelper.getSmallHumpModuleId(optModuleId)}MAdd"
        } else if (operation.operationId == "createfareclaims") {
            optModuleId = "fare_claims"
            optViewId = "fareClaimsMAdd"
        } else {
            optModuleId = ""
            optViewId = ""
        }

        // OCR values are discarded here so that they cannot leak into a later, unrelated insert.
        if (optModuleId.isEmpty() || optViewId.isEmpty()) {
            ocrInitValues = null
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }


        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, optModuleId) {
            waitDialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            it?.let { tarModuleModel ->
                if (tarModuleModel.containsView(optViewId).not()) {
                    ocrInitValues = null
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
            }

            // Stored so that the INSERT result can find which module's tab to refresh.
            currentOperation = operation

            var formData = JSONObject()
            // A copy starts from the live, possibly unsaved values of the base-info page, or from
            // a clone of the record, and drops "id" so the form submits it as a new record.
            if (operation.optType == OperationModel.OperationType.COPY) {
                val baseInfoFragment = fragmentList.firstOrNull()
                formData = (if (baseInfoFragment is ShowRecordBaseInfoFragment) baseInfoFragment.getRealTimeFormValues() else null) ?: recordData.clone()
                formData.remove("id")
            } else {
                // A new linked record gets this record under its small-hump module key. Module
                // init values come next, then operation init values and the per-operation extras,
                // and OCR values last, so for a repeated key the later source wins.
                formData.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(moduleId), recordData)
                val initConditions = moduleModel?.parseInitConditionsToInitValues(recordData)
                initConditions?.let { formData.addAll(it) }
                val operationInitConditions = operation.parseInitConditionsToInitValues(recordData)
                operationInitConditions?.let { formData.addAll(it) }
                if (operation.operationId == "revisit") {
                    formData.putAnyOfCrude("revisitType", 6)
                }
                if (operation.operationId == "createfareclaims") {
                    formData.putAnyOfCrude("detail", listOf(recordData).toString().toJSONArray())
                }
                ocrInitValues?.let {
                    formData.addAll(it.clone())
                    ocrInitValues = null
                }
            }
            val calculateUrl = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", optModuleId)
            intent.putExtra("VIEW_ID", optViewId)
            intent.putExtra("FORM_VALUES", formData.toString())
            intent.putExtra("ENTER_URL", calculateUrl)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_OPERATION_INSERT_RECORD)
        }
    }

    /**
     * Lets the user choose camera or gallery. currentOperation is set only when PhotoHelper
     * returns an intent, so the image result can be tied to this operation.
     */
    internal fun operationOCRMethod(operation: OperationModel) {
        val sheet = ActionSheetDialog(this)
        sheet.addAction(LanguagesHelper.sheetCamera) {
            val filePath = ExternalStorageHelper.createPhotoPath(this)
            ocrFilePath = filePath
            val intent = PhotoHelper.goCamera(this, filePath)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        sheet.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intent = PhotoHelper.goAlbum(this)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        sheet.show()
    }

    /**
     * Appends the operation's init parameters to submitUrl as a query string, using "&" when a "?"
     * is already present. Values are URI-encoded, so "page" with k = "a b" becomes "page?k=a%20b".
     * The url is used as configured, not passed through getNormalUrl.
     */
    internal fun operationOutPageMethod(operation: OperationModel) {
        val parameter = operation.submitUrl
        if (parameter.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        var parameters = operation.parseInitConditionsToParameters(recordData)
        var str = parameter + (if (parameter.contains("?")) "&" else "?")
        parameters.forEach {
            str += "${it.key}=${Uri.encode("${it.value}")}&"
        }
        // Strips the separator left after the last pair, or the lone "?" when there are no
        // parameters.
        str = when {
            str.endsWith("&") -> {
                str.removeSuffix("&")
            }
            str.endsWith("?") -> {
                str.removeSuffix("?")
            }
            else -> {
                str
            }
        }
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", str)
        startActivity(intent)
    }

    /**
     * Each outside-record operation id has its own view and insert url, and unknown ids fall back
     * to sign-on. The outsite_record module and view are checked before the form opens.
     */
    internal fun operationOutsideRecordMethod(operation: OperationModel) {
        val viewId = when (operation.operationId) {
            "signout" -> "outsiteRecordSignout"
            "depart" -> "outsiteRecordDepart"
            "reach" -> "outsiteRecordReach"
            else -> "outsiteRecordSignOn"
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, "outsite_record") {
            waitDialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            it?.let { tarModuleModel ->
                if (tarModuleModel.containsView(viewId).not()) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
            }

            val calculateUrl = when (operation.operationId) {
                "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                else -> UrlHelper.insertSignOnRecordUrl(moduleId)
            }
            val finalUrl = if (operation.submitUrl.isEmpty()) calculateUrl else UrlHelper.getNormalUrl(operation.submitUrl)
            val parameters = linkedMapOf<String, Any>()
            // The record id is sent under the key that getModulePath gives for the current module.
            parameters[UrlHelper.getModulePath(moduleId)] = recordData.parseString("id")

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "outsite_record")
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("ENTER_URL", finalUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    /**
     * Only the part not yet built is offered: with num 5 and yzazrwnum 3, the form is prefilled
     * with num 2, and a result below 1 is refused before any module load.
     */
    internal fun operationTaskMethod(operation: OperationModel) {
        val moduleId = operation.viewModuleId
        val viewId = operation.viewViewId
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        val num = recordData.parseInt("num")
        val yzazrwnum = recordData.parseInt("yzazrwnum")
        val operationNum = num - yzazrwnum
        if (operationNum < 1) {
            Global.showMessage(LanguagesHelper.hintAlreadyBuiltInstallOrderAndCannotBuild)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) {
            waitDialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            it?.let { tarModuleModel ->
                if (tarModuleModel.containsView(viewId).not()) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
            }

            val formData = JSONObject()
            // Keyed by the host module's id. this.moduleId is needed because the local moduleId
            // shadows it with the target module.
            formData.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this.moduleId), recordData)
            val initConditions = moduleModel?.parseInitConditionsToInitValues(recordData)
            initConditions?.let { formData.addAll(it) }
            val operationInitConditions = operation.parseInitConditionsToInitValues(recordData)
            operationInitConditions?.let { formData.addAll(it) }
            formData.putAnyOfCrude("num", operationNum)

            val calculateUrl = UrlHelper.getOperationDetailToTaskUrl()
            val parameters = linkedMapOf<String, Any>()
            parameters["installOrderDetail.id"] = recordData.parseString("id")

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formData.toString())
            intent.putExtra("ENTER_URL", calculateUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    internal fun operationReviewMethod(operation: OperationModel) {
        var moduleId = operation.viewModuleId
        var viewId = operation.viewViewId
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            // When either id is missing, both fall back to the "review" module and its
            // "reviewMAdd" view.
            moduleId = "review"
            viewId = "reviewMAdd"
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) {
            waitDialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            it?.let { tarModuleModel ->
                if (tarModuleModel.containsView(viewId).not()) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
            }

            val formData = JSONObject()
            formData.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this.moduleId), recordData)
            val initConditions = moduleModel?.parseInitConditionsToInitValues(recordData)
            initConditions?.let { formData.addAll(it) }
            val operationInitConditions = operation.parseInitConditionsToInitValues(recordData)
            operationInitConditions?.let { formData.addAll(it) }

            val calculateUrl = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
            val parameters = linkedMapOf<String, Any>()
            // The review is tied to this record through the host module id and linkId.
            parameters["module.moduleId"] = this.moduleId
            parameters["linkId"] = recordData.parseString("id")

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formData.toString())
            intent.putExtra("ENTER_URL", calculateUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    /**
     * Deletion runs only in DeleteConfirmListener, after the user confirms.
     */
    internal fun operationDeleteMethod(operation: OperationModel) {
        val builder = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindDeleteMessage)
        builder.setNegativeButton(LanguagesHelper.remindCancel, DeleteNoOpListener)
        builder.setPositiveButton(LanguagesHelper.remindConfirm, DeleteConfirmListener(this, operation))
        builder.show()
    }

    /**
     * Started without a result, so nothing is reloaded afterwards. ENTER_URL is set only when the
     * operation has a submitUrl.
     */
    internal fun operationPhotographMethod(operation: OperationModel) {
        val intent = Intent(this, OutsideRecordPhotoListActivity::class.java)
        val actionUrl = if (operation.submitUrl.isNotEmpty()) UrlHelper.getNormalUrl(operation.submitUrl) else ""
        if (actionUrl.isNotEmpty()) {
            intent.putExtra("ENTER_URL", actionUrl)
        }
        intent.putExtra("HOST_MODULE_ID", moduleId)
        intent.putExtra("HOST_OBJECT_ID", recordData.parseString("id"))
        startActivity(intent)
    }

    /**
     * The target module comes from the record's "module.moduleId". LookObjectModuleCallback
     * continues once that module loads.
     */
    internal fun operationLookObjectDataMethod(operation: OperationModel) {
        val operationModuleId = recordData.parseString("module.moduleId")
        if (operationModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, operationModuleId, LookObjectModuleCallback(this, waitDialog, operationModuleId))
    }

    internal fun operationShareMethod(operation: OperationModel) {
    }

    internal fun operationTransferMethod(operation: OperationModel) {
        if (moduleId == "dept_customer") {
            val customerState = recordData.parseInt("customerState")
            val deptAllocateState = recordData.parseInt("deptAllocateState")
            // dept_customer is refused only when customerState is neither 1 nor 4 and
            // deptAllocateState is not 3 as well.
            if (customerState != 1 && customerState != 4 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerDoNotMeetTransferRequirements)
                return
            }
        } else if (moduleId == "customer") {
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            // For customer, the transfer-target data is fetched first and given to the module
            // model through setViewOfCustomerTransferObject before the transfer form opens. That
            // path returns without using the selection list.
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getCustomerTransferObjectUrl(), null) { success, result ->
                waitDialog.dismiss()
                if (!success) {
                    Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                    return@requestOfBgThreadPost
                }
                moduleModel?.setViewOfCustomerTransferObject(result)
                val calculateUrl = UrlHelper.transferUrl(moduleId)
                val parameters = linkedMapOf<String, Any>()
                parameters["customerIds"] = "[${recordData.parseString("id")}]"

                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", "customerMTransferObject")
                intent.putExtra("ENTER_URL", calculateUrl)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operation.id)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
            }
            return
        }

        currentOperation = operation
        val parameters = linkedMapOf<String, Any>()
        val tarModuleId: String
        val tarViewId: String
        // Other modules pick the new holder from a list: departments for dept_customer, members of
        // the record's remaintainTeam when it has a team id, and employees otherwise.
        if (moduleId == "dept_customer") {
            tarModuleId = "dept"
            tarViewId = "deptMList"
        } else {
            if (recordData.has("remaintainTeam") && recordData.parseString("remaintainTeam.id").isNotEmpty()) {
                parameters["id"] = recordData.parseString("remaintainTeam.id")
                tarModuleId = "remaintainTeamMember"
                tarViewId = "remaintainTeamMemberMList"
            } else {
                tarModuleId = "employee"
                tarViewId = "employeeMList"
            }
        }
        val intent = Intent(this@ShowRecordActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", tarModuleId)
        intent.putExtra("VIEW_ID", tarViewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    internal fun operationCommentListMethod(operation: OperationModel) {
    }

    /**
     * The whole response body is passed to ShowAuditProcessActivity as the process data.
     */
    internal fun operationAuditProcessChartMethod(operation: OperationModel) {
        val calculateUrl = UrlHelper.getMyTaskWFSearchProcessInstanceInfo()
        val parameters = linkedMapOf<String, Any>()
        parameters["id"] = recordData.parseString("id")
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(calculateUrl, parameters) { isOK, body ->
            waitDialog.dismiss()
            if (isOK && body.parseBoolean("success")) {
                val intent = Intent(this, ShowAuditProcessActivity::class.java)
                intent.putExtra("PROCESS_DATA", body.toString())
                startActivity(intent)
            } else {
                Global.showMessage(LanguagesHelper.hintFailedToGetAuditParam)
            }
        }
    }

    /**
     * Work type 3 asks the map screen for a position. The result arrives as GEO_INFO and is
     * confirmed through operationSubmitLocationMethod.
     */
    internal fun operationLocationMethod(operation: OperationModel) {
        currentOperation = operation
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_LOCATION)
    }

    /**
     * Loads every transportState entry for this record in one page, newest first. out_storage
     * records are matched by "outStorage" and other modules by "object_id". No entries shows an
     * error; otherwise the map opens in work type 2.
     */
    internal fun operationTransportLocusMethod(operation: OperationModel) {
        val parameters = linkedMapOf<String, Any?>()
        parameters["isPaging"] = false
        parameters["mainModuleId"] = moduleId
        parameters["order"] = "DESC"
        parameters["sort"] = "dateCreated"
        parameters["isExcludeEmp"] = true
        if (moduleId == "out_storage") {
            parameters["outStorage"] = recordData.parseString("id")
        } else {
            parameters["object_id"] = recordData.parseString("id")
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadData("transportState", parameters) { _, responseBody ->
            waitDialog.dismiss()
            val dataArray = responseBody.parseJSONArray("data")
            if (dataArray.length() == 0) {
                Global.showMessage(LanguagesHelper.errorLoadTransportLocusFailure)
                return@loadData
            }

            val intent = Intent(this, BaiduMapActivity::class.java)
            intent.putExtra("ENTER_WORK_TYPE", 2)
            intent.putExtra("TRANSPORT_LOCUS_DATA", dataArray.toString())
            startActivity(intent)
        }
    }

    /**
     * Needs both the linked record id and its module id from the record. LinkViewModuleCallback
     * opens the linked record after its module loads.
     */
    internal fun operationLinkViewMethod(operation: OperationModel) {
        val linkId = recordData.parseString("linkId")
        val linkModuleId = recordData.parseString("module.moduleId")
        if (linkId.isEmpty() || linkModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, linkModuleId, LinkViewModuleCallback(this, waitDialog, linkModuleId, linkId))
    }

    internal fun operationPrintModelMethod(operation: OperationModel) {
        // Uses the record's "name" as the display name, or "subject" when name is empty.
        var objectName = recordData.parseString("name")
        if (objectName.isEmpty()) {
            objectName = recordData.parseString("subject")
        }
        val objectId = recordData.parseString("id")
        val intent = Intent(this, PrintModelActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("OBJECT_ID", objectId)
        intent.putExtra("OBJECT_NAME", objectName)

        // Only these three operation ids pass their own title and file url to the print screen.
        val operationIds = listOf("exportbjdc", "exportnbbj", "exportpjqd")
        if (operationIds.contains(operation.operationId)) {
            intent.putExtra("ENTER_TITLE", operation.text)
            intent.putExtra("ENTER_GET_FILE_URL", UrlHelper.getNormalUrl(operation.submitUrl))
        }
        startActivity(intent)
    }

    /**
     * The recordData parameter is the record picked in the list, while this.recordData is the
     * shown record. Only "transfer" and "allocate" send anything; any other id returns silently.
     */
    private fun operationSelectedRecordMethod(operation: OperationModel, recordData: JSONObject) {
        val requestUrl = when (operation.operationId) {
            "transfer" -> {
                UrlHelper.transferUrl(moduleId)
            }
            "allocate" -> {
                UrlHelper.allocateUrl(moduleId)
            }
            else -> {
                ""
            }
        }
        if (requestUrl.isEmpty()) {
            return
        }

        val parameters = linkedMapOf<String, Any>()
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            parameters["menuText"] = enterMenuText
        }
        parameters["operationId"] = operation.id

        // For dept_customer, a transfer sends the shown customer in brackets and the picked
        // department as deptId. Every other transfer, and every allocate, sends the shown record
        // id with the picked record as owner.
        if (operation.operationId == "transfer") {
            if (moduleId == "dept_customer") {
                parameters["customers"] = "[${this.recordData.parseString("id")}]"
                parameters["deptId"] = recordData.parseString("id")
            } else {
                parameters["id"] = this.recordData.parseString("id")
                parameters["owner"] = recordData.parseString("id")
            }
        } else if (operation.operationId == "allocate") {
            parameters["id"] = this.recordData.parseString("id")
            parameters["owner"] = recordData.parseString("id")
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(requestUrl, parameters) { isOK, responseBody ->
            waitDialog.dismiss()
            if (isOK && responseBody.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = responseBody.parseString("msg").ifEmpty { LanguagesHelper.errorOperationFailure }
                Global.showMessage(msg)
            }
        }
    }

    /**
     * With deptAllocateState 1, the customer is allocated directly to the picked employee.
     * Otherwise the allocation is validated first, and AllocationResultCallback continues with the
     * picked employee.
     */
    private fun operationSelectedRecordAllocationMethod(operation: OperationModel, selectedEmployee: JSONObject) {
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        if (deptAllocateState == 1) {
            operationCustomerApplyAndAllocationMethod(operation, selectedEmployee)
            return
        }

        val requestUrl = UrlHelper.getPublicCustomerValidateRecoverUrl()
        val parameters = linkedMapOf<String, Any>()
        parameters["ownerId"] = selectedEmployee.parseString("id")
        parameters["customers"] = "[${recordData.parseString("id")}]"

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(requestUrl, parameters, AllocationResultCallback(this, waitDialog, operation, selectedEmployee))
    }

    /**
     * Adds a full-screen input overlay to contentLayout with a single text field, "applyNote".
     * Submitting runs the apply with the collected values as popupData.
     */
    internal fun operationCustomerApplyAndAllocationOfPopupInputInfo(operation: OperationModel) {
        if (popupInputInfoView == null) {
            popupInputInfoView = PopupInputInfoView(this)
            popupInputInfoView?.bindSubmit {
                val validParameters = linkedMapOf<String, Any>()
                it.itemArray.forEach { inputItem ->
                    if (inputItem.type == 1) {
                        validParameters[inputItem.name] = inputItem.valueText
                    } else {
                        validParameters[inputItem.name] = inputItem.valueJSONArray.toJSONArray().toString()
                    }
                }
                operationCustomerApplyAndAllocationMethod(operation, popupData = validParameters)
            }
            val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            contentLayout?.addView(popupInputInfoView, params)

            val showData = PopupInputInfoModel(operation.text, listOf(PopupInputInfoItemModel(LanguagesHelper.uiFormApplyReason, "applyNote", 1)))
            popupInputInfoView?.setModel(showData)
        }
        popupInputInfoView?.visibility = View.VISIBLE
    }

    /**
     * "apply" uses the apply url, and any other operation uses the allocation url.
     */
    internal fun operationCustomerApplyAndAllocationMethod(operation: OperationModel, selectedEmployee: JSONObject? = null, popupData: Map<String, Any?>? = null) {
        val requestUrl = if (operation.operationId == "apply") {
            UrlHelper.getPublicCustomerApplyUrl()
        } else {
            UrlHelper.getPublicCustomerAllocationUrl()
        }
        val parameters = linkedMapOf<String, Any?>()
        if (operation.operationId == "allocation") {
            // ownerId is sent only for "allocation", and is empty when no employee was passed in.
            parameters["ownerId"] = selectedEmployee?.parseString("id") ?: ""
        }
        parameters["customers"] = "[${recordData.parseString("id")}]"
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            parameters["menuText"] = enterMenuText
        }
        parameters["operationId"] = operation.id
        // Popup values are added last, so a popup field with the same name as a fixed key replaces
        // it.
        popupData?.let { parameters.putAll(popupData) }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(requestUrl, parameters) { isOK, responseBody ->
            waitDialog.dismiss()
            if (isOK && responseBody.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = responseBody.parseString("msg").ifEmpty { LanguagesHelper.errorOperationFailure }
                Global.showMessage(msg)
            }
        }
    }

    /**
     * Approve and reject each run through their own action object, which receives this activity
     * and the operation.
     */
    internal fun operationCustomerApplyAuditMethod(operation: OperationModel) {
        val sheet = ActionSheetDialog(this)
        sheet.addAction(LanguagesHelper.sheetAdopt, CustomerApplyPassAction(this, operation))
        sheet.addAction(LanguagesHelper.sheetNotAdopt, CustomerApplyRejectAction(this, operation))
        sheet.show()
    }

    /**
     * The location is submitted only when the user confirms, in
     * ShowRecordActivityOperationSubmitLocationConfirmListener, which receives the geo info.
     */
    private fun operationSubmitLocationMethod(operation: OperationModel, geoInfo: JSONObject) {
        val builder = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindSubmitLocationMessage)
        builder.setNegativeButton(LanguagesHelper.remindCancel, ShowRecordActivityOperationSubmitLocationCancelListener)
        builder.setPositiveButton(LanguagesHelper.remindConfirm, ShowRecordActivityOperationSubmitLocationConfirmListener(this, geoInfo))
        builder.show()
    }

    /**
     * The intent extra keys are shared with callers that start this screen and read its result.
     * The request codes must stay distinct because onActivityResult tells results apart by code
     * alone.
     */
    companion object {
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_LIST_VIEW_ID = "LIST_VIEW_ID"
        const val INTENT_EXTRA_PERIGON_VIEW_ID = "PERIGON_VIEW_ID"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        const val INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS = "ENTER_FILTER_OPERATION_IDS"
        const val INTENT_EXTRA_RECORD_DATA = "RECORD_DATA"
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_OPERATION_LOCATION = 2009
        const val REQUEST_CODE_OPERATION_INSERT_RECORD = 2010
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 2012
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 2013
    }

}
