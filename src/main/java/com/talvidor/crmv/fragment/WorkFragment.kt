/*
 * Shows a grouped menu list fetched from the server, either the work menu with an advertising
 * picture header or the support menu, chosen by isWork before onCreate runs. Tapping a menu item
 * is routed by its fastMenuType and moduleId to a fast form operation, an in-app web page, a
 * dedicated activity or a generic record list. It also runs several multi-step flows that leave
 * the fragment and come back through onActivityResult: a QR scan that searches several modules in
 * turn, a business card scan that OCRs, uploads and then finds or creates a customer or contact,
 * and OCR-driven fast add operations. Data for these flows is kept between steps in the
 * currentMenu, currentOperation, ocrInitValues and scanCardResultData fields. Each step clears
 * that data once it is used or the flow stops.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.AttendenceActivity
import com.talvidor.crmv.activity.ClockInBrowseActivity
import com.talvidor.crmv.activity.EmpLocusActivity
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.GGShowPowerViewController
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.OutsideRecordActivity
import com.talvidor.crmv.activity.OutworkerClockInActivity
import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.activity.ScheduleActivity
import com.talvidor.crmv.activity.SchedulingAttendanceActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.activity.WorkAttendanceActivity
import com.talvidor.crmv.adapter.WorkListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAdPictureModel
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel
import com.talvidor.crmv.views.WorkAdHeaderView
import com.talvidor.crmv.widget.WaitDialog

import java.io.File
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every network callback here runs code that touches the view and the context, such as
 * requireContext and startActivity, so these flows expect the fragment to still be attached when
 * the callbacks arrive.
 */
class WorkFragment : Fragment() {

    /**
     * The view references are nullable because they exist only after onCreateView, while the data
     * requests start earlier in onCreate.
     */
    private var titleTextView : TextView? = null
    private var listView : ListView? = null
    private var adHeaderView : WorkAdHeaderView? = null
    /**
     * Created once in refreshListView and then reused; a non-null adapter in onCreateView means
     * the menu data has already arrived.
     */
    private var listAdapter: WorkListAdapter? = null

    /**
     * Empty until a menu request succeeds, then replaced as a whole by loadWorkMenuData or
     * loadSupportMenuData.
     */
    private var groupList: List<WorkMenuGroupModel> = listOf()

    /**
     * Camera output file for the business card photo, read back when REQUEST_CODE_SCAN_CARD
     * returns.
     */
    private var cardFilePath: File? = null
    /**
     * Form start values produced by OCR; executeOperationOfCustomAdd and
     * preciseScanCardOfValidateContact each take a copy and then set this to null, so one OCR
     * result fills at most one form.
     */
    internal var ocrInitValues: JSONObject? = null
    /**
     * Camera output file for an OCR capture, read back when REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE
     * returns.
     */
    private var ocrFilePath: File? = null

    /**
     * Menu item that started the running OCR flow, kept while the camera or gallery activity is
     * open.
     */
    private var currentMenu: WorkMenuModel? = null
    /**
     * Operation of the running OCR flow; it is set to null once the flow reaches a form, fails, or
     * its customer search is cancelled, and its operationId picks the precisescancard path in
     * onActivityResult.
     */
    private var currentOperation: OperationModel? = null

    /**
     * Position in scanSearchModuleList of the module being searched; it is reset to 0 for each new
     * scan result.
     */
    private var scanSearchIndex = 0
    /**
     * Modules searched, in this order, for a scanned value until one has a match.
     */
    private val scanSearchModuleList = arrayOf("repair_task", "maintain_task", "device_archive")

    /**
     * Read in onCreate, initTitleView and initListView, so it must be set before the fragment is
     * created to take effect.
     */
    var isWork = true

    /**
     * The my_task_wf menu item whose record count is fetched again when the audit task list
     * returns.
     */
    private var auditTaskMenu: WorkMenuModel? = null
    /**
     * Customer (first) and contact (second) JSON parsed from the last business card, used by the
     * action sheet in scanCardSearchCustomerResultEvent.
     */
    var scanCardResultData: Pair<JSONObject, JSONObject>? = null

    /**
     * Request codes let onActivityResult tell apart the activities started for a result;
     * INTENT_EXTRA_BACK_PASS_SCAN_RESULT is the extra key read for the scanned text.
     */
    companion object {
        const val INTENT_EXTRA_BACK_PASS_SCAN_RESULT = "result"
        const val REQUEST_CODE_SCAN = 301
        const val REQUEST_CODE_SCAN_CARD = 302
        const val REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER = 303
        const val REQUEST_CODE_ENTER_AUDIT_TASK = 304
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 305
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 306
    }

    /**
     * Data is loaded once per fragment instance rather than per view, so a view that is created
     * again reuses groupList and the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isWork) {
            loadWorkMenuData()
            loadWorkAdPictureData()
        } else {
            loadSupportMenuData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container.
        val view = inflater.inflate(R.layout.fragment_work, container, false)

        this.initInjectViews(view)
        this.initTitleView()
        this.initListView()

        // If the menu has already loaded (for example after the view was destroyed and created
        // again), the existing adapter is attached to the new ListView here; otherwise the menu
        // request callback attaches it later.
        if (this.listAdapter != null) {
            this.refreshListView()
        }

        return view
    }

    private fun initInjectViews(view: View) {

        // as? gives null when the id is missing or has another type, and the later uses of these
        // fields are all null-safe.
        this.titleTextView = view.findViewById(R.id.title_text_view) as? TextView
        this.listView = view.findViewById(R.id.list_view) as? ListView

    }

    private fun initTitleView() {
        // Only the title text depends on isWork; the rest of the layout is the same for both
        // modes.
        titleTextView?.text = if (isWork) LanguagesHelper.uiTabBarWorkTitle else LanguagesHelper.uiTabBarSupportTitle
    }

    /**
     * Only the work mode gets the advertising header.
     */
    private fun initListView() {

        if (isWork) {
            // The header view is built once with a single placeholder model whose filePath is
            // empty; loadWorkAdPictureData later swaps in the real pictures.
            if (adHeaderView == null) {
                adHeaderView = WorkAdHeaderView(requireContext())
                val json = "{\"filePath\":\"\",\"url\":\"www.crm-vendor.example\"}".toJSONObject()
                val model = WorkAdPictureModel(json)
                adHeaderView?.setModelList(listOf(model))
                // Tapping a picture passes its url to adHeaderViewSelectAdPictureHandle.
                adHeaderView?.bindSelectAdPicture(adHeaderViewSelectAdPictureHandle)
            }
            (adHeaderView?.parent as? ViewGroup)?.removeViewInLayout(adHeaderView)
            // The header is first removed from any old ListView parent, because a view can have
            // only one parent and the header outlives view recreation.
            listView?.addHeaderView(adHeaderView)
        }

    }

    /**
     * Attaches the adapter to the current ListView, creating it from groupList on first use.
     */
    private fun refreshListView() {

        if (listAdapter == null) {
            // The adapter is given the groupList held at this moment.
            listAdapter = WorkListAdapter(requireContext(), groupList)
            listAdapter?.bindSelectItem(groupSelectItemHandle)
        }

        listView?.adapter = listAdapter
    }

    /**
     * Handles the result of every activity this fragment starts for a result, dispatching on the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The audit task count is fetched again whatever the result code, since records may have
        // changed in the list.
        if (requestCode == REQUEST_CODE_ENTER_AUDIT_TASK) {
            auditTaskMenu?.let { model -> loadAuditTaskNum(model) }
        }

        // Cancelling the similar-customer list ends the OCR flow, so its stored operation and
        // values are dropped here.
        if (requestCode == REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER && resultCode != Activity.RESULT_OK) {
            currentOperation = null
            ocrInitValues = null
        }

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_SCAN -> {

                    // Each new scan restarts the module search at repair_task.
                    scanSearchIndex = 0
                    val result = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_SCAN_RESULT)

                    // An empty or missing result string shows a hint instead of searching.
                    if (result != null && result.isNotEmpty()) {
                        scanSearchData(result)
                    } else {
                        Global.showMessage(LanguagesHelper.hintUnScannedResults)
                    }

                }
                REQUEST_CODE_SCAN_CARD -> {
                    // Business card flow: compress the photo, OCR it into customer and contact
                    // JSON, upload the compressed file, then search for existing customers by
                    // name.
                    val progressDialog = WaitDialog.showProgressDialog(activity, "")
                    val filePath = this.cardFilePath?.absolutePath ?: ""
                    val resultFilePath = FileHelper.compressImage(requireActivity(), filePath)
                    val resultFile = File(resultFilePath)

                    if (resultFile.exists()) {
                        // The OCR callback gives null customer or contact when parsing fails, and
                        // errorMsg is then shown.
                        CCOCRHelper.parseVisitingCard(resultFile) { customer: JSONObject?, contact: JSONObject?, errorMsg: String ->
                            if (customer != null && contact != null) {
                                // Builds a one-item file list holding the local path, the input
                                // format FileHelper.uploadFiles is called with here.
                                val fileDataStr = "[{\"localPath\":\"${resultFilePath}\"}]"
                                FileHelper.uploadFiles(requireActivity(), fileDataStr.toJSONArray().toJSONList()) { data: List<JSONObject> ->

                                    progressDialog.dismiss()

                                    // When the upload returns file records, they are stored as a
                                    // JSON array string under "card" in both objects, so either
                                    // saved form keeps the card image.
                                    if (data.isNotEmpty()) {
                                        customer.putAnyOfCrude("card", data.toJSONArray().toString())
                                        contact.putAnyOfCrude("card", data.toJSONArray().toString())
                                    }

                                    // Kept for scanCardSearchCustomerResultEvent, which runs after
                                    // the user picks a customer in the similar-customer list.
                                    this.scanCardResultData = Pair(customer, contact)

                                    this.scanCardResultEvent(customer)
                                }
                            } else {
                                progressDialog.dismiss()
                                Global.showMessage(errorMsg)
                            }
                        }
                    } else {
                        progressDialog.dismiss()
                        Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    }
                }
                REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER  -> {
                    // RECORD_DATA is the record the user selected in the list activity, given as a
                    // JSON string.
                    val recordData = data?.getStringExtra("RECORD_DATA")?.toJSONObject()
                    if (recordData != null) {
                        // precisescancard goes on to validate and add a contact for the chosen
                        // customer; any other flow shows the update or add action sheet.
                        if (currentOperation?.operationId == "precisescancard") {
                            this.preciseScanCardOfValidateContact(recordData)
                            currentOperation = null
                        } else {
                            this.scanCardSearchCustomerResultEvent(recordData)
                        }
                    }
                }
                REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                    // The camera wrote its image to ocrFilePath, so the result intent itself is
                    // not read.
                    ocrFilePath?.absolutePath?.let { this.ocrUnloadPicture(it) }
                }
                REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                    // A gallery Uri is first copied to a local file by PhotoHelper.saveImage; the
                    // chained let skips the upload when the Uri or the saved path is null.
                    data?.data?.let {
                        PhotoHelper.saveImage(requireContext(), it)
                    }?.let {
                        this.ocrUnloadPicture(it)
                    }
                }
            }
        }
    }

    /**
     * Fetches the work menu, groups it, shows it, registers it with ModuleHelper and starts the
     * audit task count.
     */
    private fun loadWorkMenuData() {

        val progressDialog = WaitDialog.showProgressDialog(context, "")

        HttpRequestHelper.requestOfBgThreadPostAndAryResponse(
            UrlHelper.getWorkMenuUrl(),
            null
        ) { success: Boolean, dataAry: JSONArray ->

            progressDialog.dismiss()
            if (!success) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPostAndAryResponse
            }

            // Each JSON item becomes a WorkMenuModel; the raw JSON list is also kept for
            // ModuleHelper.setMenuList.
            val menuJsonList = dataAry.toJSONList()

            val menuModels = menuJsonList.map { WorkMenuModel(it) }
            // Distinct sorted group numbers, for example menus with groups 2, 0, 1, 2 give 0, 1,
            // 2.
            val groudNumberList = menuModels.map { it.groudNumber }.distinct().sorted()
            this.groupList = parseGroupList(groudNumberList, menuModels)

            // A saved preference can open every group at once when the menu loads.
            if (SharedPreferencesHelper.getOpenWorkMenu(requireContext())) {
                for (menuGroup in this.groupList) {
                    menuGroup.isOpen = true
                }
            }

            this.refreshListView()

            // The menu configuration is given to ModuleHelper for other screens to read.
            ModuleHelper.setMenuList(menuJsonList)

            // Only the first my_task_wf item gets a count and is remembered, because of the break.
            for (model in menuModels) {
                if (model.moduleId == "my_task_wf") {
                    this.loadAuditTaskNum(model)
                    auditTaskMenu = model
                    break
                }
            }
        }
    }

    /**
     * Same flow as loadWorkMenuData, but the support menu is shown as one group.
     */
    private fun loadSupportMenuData() {

        val progressDialog = WaitDialog.showProgressDialog(context, "")

        HttpRequestHelper.requestOfBgThreadPostAndAryResponse(
            UrlHelper.getSupportMenuUrl(),
            null
        ) { success: Boolean, dataAry: JSONArray ->

            progressDialog.dismiss()
            if (!success) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPostAndAryResponse
            }

            val menuJsonList = dataAry.toJSONList()
            val menuModels = menuJsonList.map { WorkMenuModel(it) }
            // One group with an empty title, number 0 and index 0 holds every support menu item.
            val groupModel = WorkMenuGroupModel("", 0, 0, menuModels)
            this.groupList = listOf(groupModel)

            // 刷新列表展示
            this.refreshListView()

            // 设置菜单配置
            ModuleHelper.setMenuList(menuJsonList)

            for (model in menuModels) {
                if (model.moduleId == "my_task_wf") {
                    this.loadAuditTaskNum(model)
                    auditTaskMenu = model
                    break
                }
            }

        }
    }

    /**
     * Fetches up to four advertising pictures for the header view.
     */
    private fun loadWorkAdPictureData() {

        val progressDialog = WaitDialog.showProgressDialog(context, "")

        // A failed request leaves the placeholder picture in place without any message.
        HttpRequestHelper.requestOfBgThreadPost(
            UrlHelper.getWorkImageUrl(),
            null
        ) { success: Boolean, data: JSONObject ->

            progressDialog.dismiss()
            if (!success) {
                return@requestOfBgThreadPost
            }

            // The response is read under the fixed keys image1 to image4; an entry is kept only
            // when its filePath is not empty.
            val modelList = arrayListOf<WorkAdPictureModel>()

            val model1 = WorkAdPictureModel(data.parseJSONObject("image1"))
            if (model1.filePath.isNotEmpty()) {
                modelList.add(model1)
            }
            val model2 = WorkAdPictureModel(data.parseJSONObject("image2"))
            if (model2.filePath.isNotEmpty()) {
                modelList.add(model2)
            }
            val model3 = WorkAdPictureModel(data.parseJSONObject("image3"))
            if (model3.filePath.isNotEmpty()) {
                modelList.add(model3)
            }
            val model4 = WorkAdPictureModel(data.parseJSONObject("image4"))
            if (model4.filePath.isNotEmpty()) {
                modelList.add(model4)
            }

            // If none of the four has a file, the placeholder stays rather than the header being
            // emptied.
            if (modelList.isNotEmpty()) {
                this.adHeaderView?.setModelList(modelList)
            }
        }
    }

    /**
     * Asks the record list of the menu's module for a single page and stores the server's "total"
     * as the menu's badge count.
     */
    private fun loadAuditTaskNum(model: WorkMenuModel) {

        val url = UrlHelper.getRecordUrl(model.moduleId)
        val params = LinkedHashMap<String, Any>()
        params["start"] = 0
        params["page"] = 1
        // Page size 10 is only the request's page; the count shown comes from "total", not from
        // the number of returned rows.
        params["limit"] = 10
        params["dir"] = "DESC"
        params["sort"] = "createTime"
        params["isExcludeEmp"] = true
        // taskType "2" is sent as a string, while start, page and limit go as numbers.
        params["taskType"] = "2"
        params["module_id"] = model.moduleId
        params["moduleId"] = model.moduleId

        HttpRequestHelper.requestOfBgThreadPost(url, params) { _, data ->
            val recordsNum = data.parseInt("total")
            model.recordsNum = recordsNum

            // The adapter redraws so the new recordsNum appears on the existing item.
            this.listAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds one group per non-zero group number, in the order of groupList, and puts all menus
     * with group 0 into one last group.
     */
    private fun parseGroupList(groupList: List<Int>, menuList: List<WorkMenuModel>): List<WorkMenuGroupModel> {
        val resultList = arrayListOf<WorkMenuGroupModel>()
        // Menus with group number 0 are gathered separately so their group comes after all
        // numbered groups.
        val withoutGroups = arrayListOf<WorkMenuModel>()

        for (number in groupList) {
            val menuList2 = arrayListOf<WorkMenuModel>()

            for (model in menuList) {
                // Group 0 is handled while its number comes up in the loop; since groupList is
                // sorted, this happens first, but its group is only added at the end.
                if (number == 0) {
                    if (model.groudNumber == 0) {
                        withoutGroups.add(model)
                    }
                } else {
                    if (number == model.groudNumber) {
                        menuList2.add(model)
                    }
                }
            }

            if (menuList2.isNotEmpty()) {
                // The group title comes from the first member's groudTitle, and the third argument
                // is the group's position in the result; for group numbers 0, 1, 3 the result is
                // group 1 at index 0, group 3 at index 1, and the ungrouped menus at index 2.
                val groupModel = WorkMenuGroupModel(menuList2.first().groudTitle, number, resultList.size, menuList2)
                resultList.add(groupModel)
            }
        }

        // The ungrouped menus are added only if there are any, so an empty group is never shown.
        if (withoutGroups.isNotEmpty()) {
            val groupModel = WorkMenuGroupModel(withoutGroups.first().groudTitle, 0, resultList.size, withoutGroups)
            resultList.add(groupModel)
        }

        return resultList
    }

    /**
     * Routes a tapped menu item: fastMenuType 1 runs a configured operation, 2 opens an external
     * link, known moduleIds open their own screens, and all others open a generic record list.
     */
    private fun groupSelectItemEvent(menuModel: WorkMenuModel) {

        if (menuModel.fastMenuType == 1) {
            this.executeFastOperation(menuModel)
            return
        }

        if (menuModel.fastMenuType == 2) {
            this.executeOutLinkMenu(menuModel)
            return
        }

        when (menuModel.moduleId) {
            "scan_card" -> {

                // 名片扫描
                val file = ExternalStorageHelper.createPhotoPath(requireContext())

                this.cardFilePath = file
                val intent = PhotoHelper.goCamera(requireActivity(), file)

                // If goCamera returns null, nothing is started and the tap has no effect.
                intent?.apply {
                    startActivityForResult(this, REQUEST_CODE_SCAN_CARD)
                }
                return
            }
            "scan" -> {

                // 进入二维码扫描界面
                val intent = Intent(context, CaptureActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SCAN)
                return
            }
            "atd_punch" -> {

                val intent = Intent(context, WorkAttendanceActivity::class.java)
                intent.putExtra("ENTER_TITLE", menuModel.title)
                startActivity(intent)
                return
            }
            "atd_data_browse" -> {

                val intent = Intent(context, ClockInBrowseActivity::class.java)
                intent.putExtra("ENTER_TITLE", menuModel.title)
                startActivity(intent)
                return
            }
            "schedule" -> {

                val intent = Intent(context, ScheduleActivity::class.java)
                startActivity(intent)
                return
            }
            "atd_schedule" -> {

                // 个人排班
                val intent = Intent(context, SchedulingAttendanceActivity::class.java)
                startActivity(intent)
                return
            }
            "attendance_data" -> {

                // 考勤数据
                val intent = Intent(context, AttendenceActivity::class.java)
                startActivity(intent)
                return
            }
            "real_time_trajectory" -> {

                // 实时轨迹
                val intent = Intent(context, EmpLocusActivity::class.java)
                startActivity(intent)
                return
            }
            "outsite_record" -> {

                val intent = Intent(context, OutsideRecordActivity::class.java)
                intent.putExtra("ENTER_TITLE", menuModel.title)
                startActivity(intent)
                return
            }
            "outsite_record_card" -> {

                // 外勤打卡
                val intent = Intent(context, OutworkerClockInActivity::class.java)
                intent.putExtra("ENTER_TITLE", menuModel.title)
                startActivity(intent)
                return
            }
            "my_task_wf" -> {

                // Started for a result so that returning from the audit list refreshes the task
                // count in onActivityResult.
                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", menuModel.moduleId)
                intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(menuModel.moduleId) + "Mlist")
                intent.putExtra("ENTER_TITLE", menuModel.title)
                intent.putExtra("MENU_ID", menuModel.id)
                startActivityForResult(intent, REQUEST_CODE_ENTER_AUDIT_TASK)
                return
            }
            "my_pick" -> {

                var moduleId = ""
                var viewId = ""
                // With neither install nor repair tasks the user sees a hint; repair tasks are
                // used only when install tasks are absent; otherwise install tasks are used.
                if (!ModuleHelper.existInstallTask && !ModuleHelper.existRepairTask) {
                    Global.showMessage(LanguagesHelper.hintNoOrderTakingPower)
                    return
                } else if (!ModuleHelper.existInstallTask && ModuleHelper.existRepairTask) {
                    moduleId = "repairTask"
                    viewId = "repairtaskmlist"
                } else {
                    moduleId = "installTask"
                    viewId = "installTaskMList"
                }

                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("ENTER_TITLE", menuModel.title)
                intent.putExtra("MENU_ID", menuModel.id)
                intent.putExtra("IS_MY_PICK", true)
                startActivity(intent)
                return
            }
            "nearby_customers" -> {

                // 附近客户
                val intent = Intent(context, GGShowPowerViewController::class.java)
                startActivity(intent)
                return
            }
        }

        // Generic case: list view id is the module id as converted by getSmallHumpModuleId plus
        // "Mlist", except plan_summary, which uses a fixed daily list view.
        val intent = Intent(context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", menuModel.moduleId)
        if (menuModel.moduleId == "plan_summary") {
            intent.putExtra("VIEW_ID", "plansummarymlistday")
        } else {
            intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(menuModel.moduleId) + "Mlist")
        }
        intent.putExtra("ENTER_TITLE", menuModel.title)
        intent.putExtra("MENU_ID", menuModel.id)
        startActivity(intent)
    }

    /**
     * Loads the module and the configured operation, then picks the handler; an empty moduleId or
     * operationId stops before any request.
     */
    private fun executeFastOperation(menuModel: WorkMenuModel) {
        if (menuModel.moduleId.isEmpty() || menuModel.operationId.isEmpty()) {
            Global.showMessage(LanguagesHelper.errorFastOperationConfigureError)
            return
        }

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        // The module is loaded asynchronously, so the progress dialog covers the wait and is
        // dismissed first in the callback.
        ModuleHelper.getModule(requireContext(), menuModel.moduleId) { moduleModel ->
            progressDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val optModel = moduleModel.getOperationModel(menuModel.operationId)
            if (optModel == null) {
                Global.showMessage(LanguagesHelper.hintOperationNotConfigure)
                return@getModule
            }

            // ADD and OCR operations need to be enabled for mobile and not auto-disabled;
            // precisescancard on customer and visitschedule on customer_follow are matched without
            // those checks when the earlier branches do not apply.
            if (!optModel.autoDisabled
                && optModel.enableMobile
                && optModel.optType == OperationModel.OperationType.ADD) {
                this.executeOperationOfCustomAdd(optModel, moduleModel, menuModel)

            } else if (!optModel.autoDisabled
                && optModel.enableMobile
                && optModel.optType == OperationModel.OperationType.OCR) {
                this.executeOperationOfCustomOCR(optModel, menuModel)

            } else if (optModel.operationId == "precisescancard"
                && menuModel.moduleId == "customer") {
                this.executeOperationOfCustomOCR(optModel, menuModel)

            } else if (optModel.operationId == "visitschedule"
                && menuModel.moduleId == "customer_follow") {
                this.executeOperationOfVisitSchedule(optModel)

            } else {
                Global.showMessage(LanguagesHelper.hintFastOperationMustBeCustomAdded)
            }
        }
    }

    /**
     * Opens the menu's mobile URL in the in-app web view after filling two placeholders.
     */
    private fun executeOutLinkMenu(menuModel: WorkMenuModel) {
        var url = menuModel.mobileSkipUrl
        if (url.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }

        // Every "authToken" substring becomes "authToken=<token>", for example "page?authToken"
        // turns into "page?authToken=abc" when the token is abc.
        if (url.contains("authToken")) {
            url = url.replace("authToken", "authToken=${LoginHelper.accountModel.authToken}")
        }
        // "{moduleId}" is replaced by the menu's module id wherever it appears.
        if (url.contains("{moduleId}")) {
            url = url.replace("{moduleId}", menuModel.moduleId)
        }

        val intent = Intent(this.activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    /**
     * Opens a picture's url with any app that handles ACTION_VIEW; when no app can handle it, the
     * exception is caught and nothing happens.
     */
    private var adHeaderViewSelectAdPictureHandle: (String) -> Unit = { url: String ->
        val webUri = Uri.parse(url)
        webUri?.let {
            val intent = Intent(Intent.ACTION_VIEW, it)
            try {
                this.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Passed to the adapter in refreshListView so item taps reach groupSelectItemEvent.
     */
    private val groupSelectItemHandle: (WorkMenuModel) -> Unit = {
        this.groupSelectItemEvent(it)
    }

    /**
     * Opens an add form for the module, prefilled with any OCR values.
     */
    private fun executeOperationOfCustomAdd(optModel: OperationModel,
                                            moduleModel: ModuleModel,
                                            menuModel: WorkMenuModel) {
        // The default view id is the converted module id plus "madd"; an operation's viewViewId
        // takes precedence, and the form is opened only if the module defines that view.
        var viewId = ModuleHelper.getSmallHumpModuleId(moduleModel.moduleId) + "madd"
        if (optModel.viewViewId.isNotEmpty()) {
            viewId = optModel.viewViewId
        }
        if (!moduleModel.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        var initValues: JSONObject? = null
        // The OCR values are cloned for the form and cleared here, so a later add operation does
        // not reuse them.
        if (this.ocrInitValues != null) {
            initValues = this.ocrInitValues!!.clone()
            this.ocrInitValues = null
        }

        val intent = Intent(requireContext(), FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleModel.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        // FORM_OPERATION_TYPE is 1 for the add forms in this class and 2 for the customer edit
        // form.
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("FORM_VALUES", initValues?.toString() ?: "")
        intent.putExtra("ENTER_OPERATION_ID", optModel.id)
        intent.putExtra("ENTER_MENU_TEXT", menuModel.title)
        // ENTER_URL is set only when the operation has its own submit URL.
        if (optModel.submitUrl.isNotEmpty()) {
            intent.putExtra("ENTER_URL", UrlHelper.getNormalUrl(optModel.submitUrl))
        }
        startActivity(intent)
    }

    /**
     * Lets the user take a photo or choose one from the gallery for OCR; the result arrives in
     * onActivityResult.
     */
    private fun executeOperationOfCustomOCR(optModel: OperationModel,
                                            menuModel: WorkMenuModel) {

        val actionSheetDialog = ActionSheetDialog(requireContext())
        actionSheetDialog.addAction(LanguagesHelper.sheetCamera) {
            val file = ExternalStorageHelper.createPhotoPath(requireContext())
            ocrFilePath = file
            val intent = PhotoHelper.goCamera(requireActivity(), file)
            // currentMenu and currentOperation are set only when an intent was created, so a
            // failed camera or gallery launch leaves the earlier state unchanged.
            intent?.apply {
                currentMenu = menuModel
                currentOperation = optModel
                startActivityForResult(this, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        actionSheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intent = PhotoHelper.goAlbum(requireActivity())
            intent?.apply {
                currentMenu = menuModel
                currentOperation = optModel
                startActivityForResult(this, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        actionSheetDialog.show()
    }

    /**
     * Opens the visit schedule screen with type 3 and the operation's text as its title.
     */
    private fun executeOperationOfVisitSchedule(optModel: OperationModel) {
        val intent = Intent(context, Schedule2Activity::class.java)
        intent.putExtra("SCHEDULE_TYPE", 3)
        intent.putExtra("ENTER_TITLE", optModel.text)
        startActivity(intent)
    }

    // Searches the scan modules one after another until one has matching records
    private fun scanSearchData(searchValue: String) {

        // When every module has been tried without a match, the user is told nothing was found.
        if (scanSearchIndex >= scanSearchModuleList.size) {
            Global.showMessage(LanguagesHelper.hintNoResultWasQuerying)
            return
        }

        val moduleId = scanSearchModuleList[scanSearchIndex]
        // The scanned text is searched in each module under the encyDeviceNo parameter.
        val params = mapOf("encyDeviceNo" to searchValue)
        val progressDialog = WaitDialog.showProgressDialog(context, "")

        StoreHelper.loadData(moduleId, params) { _, data ->
            progressDialog.dismiss()

            // A match opens that module's list filtered by the same value; otherwise the next
            // module is tried, so a value found only in maintain_task is reached on the second
            // request.
            val total = data.parseInt("total")

            if (total > 0) {
                val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                // JSONObject.quote escapes the scanned text so it forms a valid JSON string.
                intent.putExtra("ENTER_SEARCH_PARAMETERS", "{\"encyDeviceNo\":${JSONObject.quote(searchValue)}}")
                startActivity(intent)
            } else {
                scanSearchIndex++
                scanSearchData(searchValue)
            }
        }
    }

    /**
     * Searches customers by the card's name; any match shows a selectable list of similar
     * customers, and no match opens the add customer form directly.
     */
    fun scanCardResultEvent(customerData: JSONObject) {
        val name = customerData.parseString("name")
        val params = LinkedHashMap<String, Any>()
        params["searchValue"] = name
        params["isExcludeEmp"] = true

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData("customer", params) { _, total ->
            progressDialog.dismiss()
            if (total.parseInt("total") > 0) {
                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                // The same search parameters are passed to the list so it shows the same matches
                // the count was based on.
                intent.putExtra("ENTER_SEARCH_PARAMETERS", params.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)
                this@WorkFragment.startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
            } else {
                scanCardAddCustomerEvent(customerData)
            }
        }
    }

    private fun scanCardSearchCustomerResultEvent(data: JSONObject) {

        // Only the owner of the selected customer is offered to update it or add a new customer;
        // every user can add a contact.
        val ownerId = data.parseInt("owner.id")
        val isOwner = ownerId == LoginHelper.accountModel.id
        val actionDialog = ActionSheetDialog(requireContext())

        if (isOwner) {
            actionDialog.addAction(LanguagesHelper.sheetUpdateCustomer) {
                // Card fields are copied onto the selected record, overwriting keys they share,
                // and the merged record prefills the edit form.
                val dataMap = this@WorkFragment.scanCardResultData?.first?.toMap()

                dataMap?.let {
                    for ((key, value) in dataMap) {
                        data.putAny("$key", value)
                    }
                }

                this@WorkFragment.scanCardUpdateCustomerEvent(data)
            }
            actionDialog.addAction(LanguagesHelper.sheetAddCustomer) {
                val customer = this@WorkFragment.scanCardResultData?.first ?: JSONObject()
                this@WorkFragment.scanCardAddCustomerEvent(customer)
            }
        }
        actionDialog.addAction(LanguagesHelper.sheetAddContact) {
            val contact = this@WorkFragment.scanCardResultData?.second ?: JSONObject()
            // The new contact is linked to the selected customer by its id and name.
            contact.putAny("customer.id", data.parseString("id"))
            contact.putAny("customer.name", data.parseString("name"))
            this@WorkFragment.scanCardAddContactEvent(contact)
        }
        actionDialog.show()
    }

    /**
     * Opens the customer edit form with the merged record, if the customer module defines the
     * customermedit view.
     */
    private fun scanCardUpdateCustomerEvent(data: JSONObject) {

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(requireContext(), "customer") { module ->

            progressDialog.dismiss()

            module?.let {
                if (!it.containsView("customermedit")) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }

                val intent = Intent(context, FormActivity::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermedit")
                intent.putExtra("FORM_VALUES", data.toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
                intent.putExtra("ENTER_OPERATION_ID", "scanCard")
                startActivity(intent)
            } ?: Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        }
    }

    /**
     * Opens the customer add form prefilled with card data, if the customer module defines the
     * customermadd view.
     */
    private fun scanCardAddCustomerEvent(data: JSONObject) {

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(requireContext(), "customer") { module ->

            progressDialog.dismiss()

            module?.let {
                if (!it.containsView("customermadd")) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }

                val intent = Intent(context, FormActivity::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermadd")
                intent.putExtra("FORM_VALUES", data.toString())
                intent.putExtra("FORM_OPERATION_TYPE", 1)
                intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
                intent.putExtra("ENTER_OPERATION_ID", "scanCard")
                startActivity(intent)
            } ?: Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        }
    }

    /**
     * Opens the contact add form prefilled with card data and the chosen customer, if the contact
     * module defines the contactmadd view.
     */
    private fun scanCardAddContactEvent(data: JSONObject) {

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(requireContext(), "contact") { module ->

            progressDialog.dismiss()

            module?.let {
                if (!it.containsView("contactmadd")) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }

                val intent = Intent(context, FormActivity::class.java)
                intent.putExtra("MODULE_ID", "contact")
                intent.putExtra("VIEW_ID", "contactmadd")
                intent.putExtra("FORM_VALUES", data.toString())
                intent.putExtra("FORM_OPERATION_TYPE", 1)
                intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
                intent.putExtra("ENTER_OPERATION_ID", "scanCard")
                startActivity(intent)
            } ?: Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        }
    }

    /**
     * Uploads the OCR image and passes the stored file's description to ocrParsePicture; an empty
     * path or a missing file returns without a message.
     */
    private fun ocrUnloadPicture(filePath: String) {
        if (filePath.isEmpty() || !File(filePath).exists()) {
            return
        }

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.uploadImage(requireContext(), filePath) { success: Boolean, data: JSONObject ->

            progressDialog.dismiss()

            if (success && data.parseBoolean("success")) {
                val fileData = JSONObject()
                // The file id is built from the account id, the current time in milliseconds and
                // "-01", for example "42-1000-01" for account 42 at time 1000.
                fileData.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
                fileData.putAnyOfCrude("name", data.parseString("serverFile"))
                fileData.putAnyOfCrude("orgName", data.parseString("orgName"))
                this.ocrParsePicture(fileData)

            } else {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                currentOperation = null
            }
        }
    }

    /**
     * Sends the uploaded file to the OCR parse service and turns the result into form values for
     * the running operation.
     */
    private fun ocrParsePicture(fileData: JSONObject) {

        // If the flow state or the cached module is gone, the method returns without a message.
        val optModel = currentOperation ?: return
        val menuModel = currentMenu ?: return
        val moduleModel = ModuleHelper.getModule(menuModel.moduleId) ?: return

        val url = UrlHelper.getOcrParseUrl()
        val params = LinkedHashMap<String, Any>()
        params["ocrType"] = optModel.ocrType
        // A Kotlin list's toString joins the elements' JSON text inside brackets, so the parameter
        // is a JSON array with the one file object.
        params["ocrFile"] = listOf(fileData).toString()

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success: Boolean, data: JSONObject ->

            progressDialog.dismiss()

            if (success && data.parseBoolean("success")) {
                // The parsed data is cloned, then values from the operation's init conditions are
                // added on top.
                val initValues = data.parseJSONObject("data").clone()
                val addValues = optModel.parseInitConditionsToInitValues(JSONObject(), initValues)
                addValues?.let {
                    initValues.addAll(it)
                }
                this.ocrInitValues = initValues

                // precisescancard keeps currentOperation for the customer search that follows;
                // other operations open the add form at once and end the flow.
                if (optModel.operationId == "precisescancard") {
                    this.preciseScanCardOfSearchCustomer(initValues)
                } else {
                    this.executeOperationOfCustomAdd(optModel, moduleModel, menuModel)
                    this.currentOperation = null
                }

            } else {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                currentOperation = null
            }
        }
    }

    /**
     * Looks for existing customers whose name matches the OCR name (ilike) within the user's
     * branch, then chooses the next step by the number of matches.
     */
    private fun preciseScanCardOfSearchCustomer(initValues: JSONObject) {

        val customerName = initValues.parseString("name")
        val customerNameParams = "[{\"searchFieldName\":\"name\", \"searchFieldOperation\":\"ilike\", \"searchFieldValue\":${JSONObject.quote(customerName)},\"dbType\":\"java.lang.String\"}]"
        val params = LinkedHashMap<String, Any>()
        params["searchCondition"] = customerNameParams
        params["isExcludeEmp"] = true
        params["branch"] = LoginHelper.accountModel.branchId

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData("customer", params) { _, data ->

            progressDialog.dismiss()

            val total = data.parseInt("total")

            // No match: the add form for the running operation opens with the OCR values, if the
            // flow state is still present.
            if (total == 0) { // 客户不重复：进入客户添加界面
                val optModel = currentOperation
                val menuModel = currentMenu
                val moduleId = menuModel?.moduleId ?: ""
                val moduleModel = ModuleHelper.getModule(moduleId)

                if (optModel != null && menuModel != null && moduleModel != null) {
                    this.executeOperationOfCustomAdd(optModel, moduleModel, menuModel)
                    currentOperation = null
                }

            } else if (total == 1) { // 客户重复 ：进入联系人添加

                // One match: the flow ends here and goes on to add a contact under that customer,
                // if the contact module exists.
                this.currentOperation = null

                if (!ModuleHelper.existContact) {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                    return@loadData
                }

                data.parseJSONArray("data").toJSONList().getOrNull(0)?.let {
                    this.preciseScanCardOfValidateContact(it)
                }

            } else { // 如果有多条记录，需要展示出来
                if (!ModuleHelper.existContact) {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                    return@loadData
                }

                // More than one match: the user picks one from a list; the pick comes back in
                // onActivityResult and goes to preciseScanCardOfValidateContact, since
                // currentOperation is still precisescancard.
                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", params.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)
                this@WorkFragment.startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
            }
        }
    }

    /**
     * Checks that the user owns the customer and that no contact with the OCR mobile number exists
     * under it, then opens the contact add form.
     */
    private fun preciseScanCardOfValidateContact(customerData: JSONObject) {

        // The OCR values are taken and cleared before any check, so they are dropped even when the
        // owner check fails.
        val ocrValues = this.ocrInitValues
        this.ocrInitValues = null
        val customerId = customerData.parseInt("owner.id")
        if (customerId != LoginHelper.accountModel.id) { // 只有客户拥有者才能新增联系人
            Global.showMessage(LanguagesHelper.hintCustomerOwnerValidate)
            return
        }

        // With no OCR values the mobile search value is an empty string.
        val mobile = ocrValues?.let { it.parseString("contact.mobile1") } ?: ""
        val mobileParams = "[{\"searchFieldName\":\"mobile1\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":${JSONObject.quote(mobile)},\"dbType\":\"java.lang.String\"}]"
        val params = LinkedHashMap<String, Any>()
        params["searchCondition"] = mobileParams
        params["customer"] = customerData.parseInt("id")
        params["isExcludeEmp"] = true

        val progressDialog = WaitDialog.showProgressDialog(context, "")
        // When no duplicate is found, the progress dialog stays open through the module request
        // and is dismissed in its callback.
        StoreHelper.loadData("contact", params) { _, data: JSONObject ->

            if (data.parseInt("total") > 0) {
                progressDialog.dismiss()
                Global.showMessage(LanguagesHelper.hintContactAlreadyExists)
                return@loadData
            }

            ModuleHelper.getModule(requireContext(), "contact") { moduleModel ->

                progressDialog.dismiss()

                moduleModel?.let {
                    // If the contact module has no "add" operation, one is built from a literal
                    // JSON with id "add".
                    val optModel = it.getOperationModel("add") ?: OperationModel("contact", "{\"id\":\"add\",\"text\":\"${LanguagesHelper.operationAdd}\"}".toJSONObject())

                    // The OCR "contact" object is used as the form values, with the full customer
                    // record put under "customer".
                    val ocrContact = ocrValues?.let { it.parseJSONObject("contact") } ?: JSONObject()
                    ocrContact.putAnyOfCrude("customer", customerData)
                    this.preciseScanCardOfInsertContact(optModel, ocrContact)

                } ?: Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            }
        }
    }

    /**
     * Opens the contact add form with the given values; the view id defaults to "contactMAdd"
     * unless the operation names one.
     */
    internal fun preciseScanCardOfInsertContact(optModel: OperationModel, initValues: JSONObject?) {

        val contactModule = ModuleHelper.getModule("contact")
        var viewId = if (optModel.viewViewId.isEmpty()) "contactMAdd" else optModel.viewViewId

        // If the contact module is not cached, nothing opens and no message is shown.
        contactModule?.let {

            if (!contactModule.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@let
            }

            // An operation without a submit URL sends an empty ENTER_URL extra.
            val url = if (optModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(optModel.submitUrl)

            val intent = Intent(context, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "contact")
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", initValues?.toString() ?: "")
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", "扫名片")
            intent.putExtra("ENTER_OPERATION_ID", optModel.id)
            startActivity(intent)
        }
    }
}
