/*
 * Shows one workflow audit task as a read-only form and runs the task's operations against the
 * server. onCreate reads the module id, view id, task id and type and the record JSON from the
 * intent. It then builds everything from the module cached by ModuleHelper: an operation menu, a
 * header view (questionnaire or audit panel), the related-record ("perigon") panel and one
 * FormFieldViewModel per field of the view. setFieldValues fills the fields from formValues and
 * applies splitter and linkage hiding through refreshListView. Operations either post straight to
 * the server and finish with RESULT_OK, or open another screen for a result that onActivityResult
 * routes back by request code. A form edited elsewhere is reloaded through loadFormValues, and the
 * back key then hands the new record to the caller.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ListView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.AuditTaskAuditView
import com.talvidor.crmv.views.AuditTaskTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.GGAuditTaskAuditView
import com.talvidor.crmv.views.GGAuditTaskQuestionView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

import org.json.JSONObject

/**
 * Holds the whole screen's state in its own fields. formValues is the record every request and
 * field reads from, fieldList is the model list that refreshListView filters into the adapter, and
 * currentOperation carries an operation across an employee-picker round trip.
 */
class AuditTaskActivity : Activity() {

    /**
     * The request codes must stay distinct, since onActivityResult picks its branch only by the
     * code a child screen returns with.
     */
    companion object {
        // 选择员工
        const val REQUEST_CODE_EMPLOYEE_SELECT_RECORD = 2009
        // 选择员工
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        // 更新表单数据
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007

        /**
         * Extra keys written by loadTaskIntent and read back by initEnterData; both sides must use
         * the same keys.
         */
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        // 是否是问卷
        const val INTENT_EXTRA_ISQUESTION = "IS_QUESTION"
        const val INTENT_EXTRA_QUESTION_STRING = "QUESTION_STRING"
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_TYPE = "MY_TASK_WF_TASK_TYPE"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_ID = "MY_TASK_WF_TASK_ID"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY = "MY_TASK_WF_ALLOW_MODIFY"

        /**
         * Builds the intent that opens the audit screen for one "my_task_wf" row. The server gives
         * the task's module, view and record by task id; a task nobody is assigned to yet can only
         * be claimed (type 1), any other is handled (type 2). A failed lookup shows its message and
         * calls nothing.
         */
        fun loadTaskIntent(context: Context, taskData: JSONObject, response: (Intent) -> Unit) {
            // The task id is sent to the server here and also stored in the intent, where every
            // later task operation reads it as myTaskWFTaskId.
            val taskId = taskData.parseString("id")
            val wait = WaitDialog.showProgressDialog(context, "")
            // The wait dialog is dismissed first thing in the callback, so it closes on failure as
            // well as on success.
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getMyTaskWFGetModuleIdAndDataUrl(), mapOf("taskId" to taskId)) { isSuccess, data ->
                wait.dismiss()
                if (!isSuccess || !data.parseBoolean("success")) {
                    // A failure with no server message falls back to the generic request-failure
                    // text.
                    Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
                    return@requestOfBgThreadPost
                }
                val intent = Intent(context, AuditTaskActivity::class.java)
                intent.putExtra(INTENT_EXTRA_MODULE_ID, data.parseString("moduleId"))
                intent.putExtra(INTENT_EXTRA_VIEW_ID, data.parseString("viewId"))
                // The record is passed as a JSON string and turned back into an object by
                // toJSONObject in initEnterData.
                intent.putExtra(INTENT_EXTRA_FORM_VALUES, data.parseJSONObject("viewData").toString())
                // For example, a task row whose assigneeName is "" gets type 1, and any named
                // assignee gives type 2. OperationHelper uses this type to choose which operations
                // the menu offers.
                intent.putExtra(INTENT_EXTRA_MY_TASK_WF_TASK_TYPE, if (taskData.parseString("assigneeName").isEmpty()) 1 else 2)
                intent.putExtra(INTENT_EXTRA_MY_TASK_WF_TASK_ID, taskId)
                intent.putExtra(INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY, data.parseBoolean("allowModify"))
                intent.putExtra(INTENT_EXTRA_ISQUESTION, data.parseBoolean("isQuestion"))
                intent.putExtra(INTENT_EXTRA_QUESTION_STRING, data.parseString("questionStr"))
                // The screen reads its module from the cache, so the module is loaded first.
                ModuleHelper.getModule(context, data.parseString("moduleId")) { response(intent) }
            }
        }
    }

    /**
     * The views below come from findViewById and are null if the layout lacks them or holds
     * another type, so every use goes through ?.
     */
    private var titleView: AuditTaskTitleView? = null
    private var listView: ListView? = null
    private var operationView: OperationView? = null
    /**
     * Internal rather than private, so code elsewhere in the module can reach the panel.
     */
    internal var perigonView: FormPerigonView? = null
    private var showBigPictureView: ShowBigPictureView? = null

    /**
     * Only one of questionView and auditViewGG is created, chosen by isQuestion in initListView;
     * the other stays null, and calls on it through ?. do nothing.
     */
    private var questionView: GGAuditTaskQuestionView? = null
    private var auditView: AuditTaskAuditView? = null
    private var auditViewGG: GGAuditTaskAuditView? = null

    private var listAdapter: FormListAdapter? = null
    /**
     * Set by operationSelectRecordMethod before the employee list opens and read when that list
     * returns; if it is null then, the picked record is dropped.
     */
    private var currentOperation: OperationModel? = null

    /**
     * Both models are filled by initModule; when either stays null, initModule stops and no list,
     * operations or field values are built.
     */
    private var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null

    /**
     * Read from the intent; decides whether initListView adds the questionnaire header or the
     * audit header.
     */
    private var isQuestion: Boolean = false
    private var questionStr: String? = null

    /**
     * The module id as it arrives in the intent. It is turned into underline or small-hump form by
     * ModuleHelper wherever the server or a view id needs it.
     */
    internal var moduleId: String = ""
    private var viewId: String = ""
    /**
     * 0 when the intent carries no type; loadTaskIntent sets 1 for an unassigned task and 2
     * otherwise.
     */
    private var myTaskWFTaskType = 0
    internal var myTaskWFTaskId = ""
    private var myTaskWFAllowModify = false

    /**
     * Sent as menuText with several requests and passed on to child screens; nothing in this
     * screen assigns it, so it stays "" unless other code sets it.
     */
    internal var enterMenuText: String = ""
    /**
     * The current record. loadFormValues replaces the whole object after a reload, and fields,
     * perigon requests and operations all read from it.
     */
    internal var formValues: JSONObject = JSONObject()

    /**
     * Becomes true only after loadFormValues succeeds; onBackPressed then returns the new record
     * instead of closing plainly.
     */
    private var isUpdatedFormValues = false

    private var operationList = emptyList<OperationModel>()

    /**
     * One entry per fieldSet item in view order; each entry's index is its position here, and
     * fieldSplitterOpenHandle relies on that to find the fields after a splitter.
     */
    private var fieldList: List<FormFieldViewModel> = emptyList<FormFieldViewModel>()
    /**
     * Name lookup cache filled on the first getFieldViewModel call. If two fields share a name,
     * the later one wins.
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()

    /**
     * Built by initPerigonView from the "<module>MPerigonView" view; an empty list keeps the quick
     * button off and makes loadPerigonItemsRecordNumber return at once.
     */
    private var perigonItemList = emptyList<PerigonItemModel>()

    /**
     * The order of steps matters: views must exist before the title binds to them, and the intent
     * extras must be read before initModule checks the module and view ids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audit_task)

        initInjectViews()
        initEnterData()
        initTitleView()
        initModule()
    }

    /**
     * The safe casts give null rather than throwing when a view of another type sits under these
     * ids.
     */
    private fun initInjectViews() {
        titleView = findViewById<AuditTaskTitleView>(R.id.title_view)
        listView = findViewById<ListView>(R.id.list_view)
        operationView = findViewById<View>(R.id.operation_view) as? OperationView
        perigonView = findViewById<View>(R.id.perigon_view) as? FormPerigonView
        showBigPictureView = findViewById<ShowBigPictureView>(R.id.show_big_picture_view)
    }

    /**
     * Missing string extras become "", so initModule can report an unconfigured module or view
     * instead of failing on null.
     */
    private fun initEnterData() {
        isQuestion = intent.getBooleanExtra(INTENT_EXTRA_ISQUESTION, false)
        questionStr = intent.getStringExtra(INTENT_EXTRA_QUESTION_STRING)

        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        myTaskWFTaskType = intent.getIntExtra(INTENT_EXTRA_MY_TASK_WF_TASK_TYPE, 0)
        myTaskWFTaskId = intent.getStringExtra(INTENT_EXTRA_MY_TASK_WF_TASK_ID) ?: ""
        myTaskWFAllowModify = intent.getBooleanExtra(INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY, false)
        // The record arrives as a string because loadTaskIntent and other callers put it into the
        // intent with toString.
        formValues = (intent.getStringExtra(INTENT_EXTRA_FORM_VALUES) ?: "").toJSONObject()
    }

    /**
     * Each title button gets its own handler; the quick button only becomes usable once
     * initPerigonView calls openQuick.
     */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMyTaskWFAudit)
        titleView?.bindBack(this.titleViewBackHandle)
        titleView?.bindQuick(this.titleViewQuickHandle)
        titleView?.bindRight(this.titleViewRightHandle)
    }

    /**
     * The title back button runs onBackPressed, so it follows the same rule of returning
     * RECORD_DATA after a reload.
     */
    private val titleViewBackHandle: () -> Unit = this::onBackPressed

    /**
     * Record counts are fetched again each time the panel is opened, so they follow the current
     * formValues.
     */
    private val titleViewQuickHandle: () -> Unit = {
        this.perigonView?.visibility = View.VISIBLE
        this.loadPerigonItemsRecordNumber()
    }

    /**
     * The soft keyboard is hidden first so it doesn't cover the operation panel that appears next.
     */
    private val titleViewRightHandle: () -> Unit = {
        (this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                this.currentFocus?.windowToken, 0)
        this.operationView?.visibility = View.VISIBLE
    }

    /**
     * The module is read synchronously from the cache, so it must have been loaded before this
     * screen starts, as loadTaskIntent does. Each early return shows a hint and leaves only the
     * title bar working.
     */
    private fun initModule() {
        if (this.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (this.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The single-argument getModule reads the cache and returns null for a module that was
        // never loaded, which is reported the same way as an empty id.
        this.moduleModel = ModuleHelper.getModule(this.moduleId)
        val moduleModel = this.moduleModel
        if (moduleModel == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        this.viewModel = moduleModel.getViewModel(this.viewId)
        if (this.viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // initListView adds the header before refreshListView, reached through setFieldValues,
        // first attaches the adapter. initFieldList must run before initDataDict and
        // setFieldValues, because both walk fieldList.
        this.initOperationView()
        this.initListView()
        this.initPerigonView()
        this.initFieldList()
        this.initDataDict()
        this.setFieldValues()

        // Runs last and only fills the audit header, so in questionnaire mode its result has
        // nowhere to go.
        this.loadAuditCondition()
    }

    /**
     * The offered operations depend on the task type, whether the task allows edits, and the view;
     * the types that operationViewDidSelectItemHandle does not list are ignored on selection.
     */
    private fun initOperationView() {
        this.operationList = OperationHelper.getMyTaskWFOperations(this.moduleId,
                this.myTaskWFTaskType, this.myTaskWFAllowModify, this.viewId)
        // With no operations, no models or select handler are set, and the right button shows an
        // empty panel.
        if (this.operationList.isEmpty()) {
            return
        }

        // Each model carries the OperationModel itself, so the select handler gets the full
        // operation back rather than only its text or id.
        val models = this.operationList.map { operation ->
            OperationView.OperationViewModel(operation.text, operation.operationId, operation)
        }
        this.operationView?.setModelList(models)
        this.operationView?.bindDidSelectItem(this.operationViewDidSelectItemHandle)
    }

    /**
     * Exactly one header view is added to the list, and it takes list position 0; the item click
     * handler below depends on that.
     */
    private fun initListView() {
        // Both headers submit through a new AuditViewSubmitAuditHandler bound to this activity;
        // only the audit header also gets the employee picker.
        if (this.isQuestion) {
            this.questionView = GGAuditTaskQuestionView(this)
            this.questionView!!.bindSubmitQuestionAudit(AuditViewSubmitAuditHandler(this))
            this.questionView!!.setQuestionStr(questionStr ?: "")
            this.listView?.addHeaderView(questionView)
        } else {
            this.auditViewGG = GGAuditTaskAuditView(this)
            this.auditViewGG!!.bindSubmitAudit(AuditViewSubmitAuditHandler(this))
            this.auditViewGG!!.bindSelectEmployee(this.selectEmployee)
            this.listView?.addHeaderView(this.auditViewGG)
        }

        this.listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 第 0 行是审核头部视图
                if (position == 0) {
                    return
                }

                // A null adapter or item is ignored, so a tap before the list is built does
                // nothing.
                val field = (this@AuditTaskActivity.listAdapter
                        ?.getItem(position - 1))
                if (field != null) {
                    this@AuditTaskActivity.fieldItemClickHandle.invoke(field)
                }
            }
        }
    }

    /**
     * Opens the employee list with isExcludeEmp set; the chosen record returns under
     * REQUEST_CODE_EMPLOYEE_SELECT_RECORD and becomes the audit header's node employee.
     */
    private val selectEmployee: () -> Unit = {
        val params = mapOf<String, Any>(
                Pair("isExcludeEmp", true)
        )
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS",
                params.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_EMPLOYEE_SELECT_RECORD)
    }

    /**
     * Builds the audit submission by copying the caller's params and adding the module id in
     * underline form, menu text, the task id wrapped as "[id]" (task "42" is sent as "[42]"), the
     * fixed auditing operation id, the record's "form" object and its manageCfg.groupId.
     */
    private val auditViewSubmitAuditHandler: (Map<String, Any>, String) -> Unit = { params, text ->
        val url = UrlHelper.myTaskWFOperationUrl
        val values = params.toMutableMap()

        values.put("moduleId", ModuleHelper.getUnderLineModuleId(this.moduleId))
        values.put("menuText", this.enterMenuText)
        values.put("taskIds", "[" + this.myTaskWFTaskId + "]")
        values.put("operationId", OperationModel.AUDITING_OPERATION_ID)
        values.put("formValue", this.formValues.parseJSONObject("form"))
        values.put("groupId", this.formValues.parseString("manageCfg.groupId"))

        val wait = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, values) { isSuccess, data ->
            wait.dismiss()

            // A request counts as done only when the transport succeeds and the body says success;
            // the screen then finishes with RESULT_OK so the caller can refresh its task list.
            if (isSuccess && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                this@AuditTaskActivity.setResult(Activity.RESULT_OK)
                this@AuditTaskActivity.finish()
            } else {
                Global.showMessage(data.parseString("msg"))
            }
        }
    }


    /**
     * The related-record view id is the small-hump module id followed by "MPerigonView"; a module
     * without that view leaves the panel unused.
     */
    private fun initPerigonView() {
        val moduleId = ModuleHelper.getSmallHumpModuleId(this.moduleId) + "MPerigonView"
        val moduleModel = this.moduleModel
        if (moduleModel == null) {
            return
        }
        val viewModel = moduleModel.getViewModel(moduleId) ?: return
        // Each item is built with the formValues current at this moment; a later reload replaces
        // formValues without rebuilding these items.
        this.perigonItemList = viewModel.fieldSet.map { jsonItem ->
            PerigonItemModel(jsonItem, this.formValues)
        }
        // Only a non-empty list binds the select handler, fills the panel and enables the title's
        // quick button.
        if (this.perigonItemList.isEmpty()) {
            return
        }

        this.perigonView?.bindSelectItem(
                this.perigonViewSelectItemHandle)
        this.perigonView?.setModelList(this.perigonItemList)
        // Turning on the quick button is what lets titleViewQuickHandle open this panel.
        this.titleView?.openQuick(true)
    }

    /**
     * Only text, location and detail fields react to a tap; every other field type is shown and
     * nothing more.
     */
    private val fieldItemClickHandle: (FormFieldViewModel) -> Unit = { field ->
        when (field.fieldModel.xtype) {
            FieldModel.FieldType.TEXT_FIELD -> this.fieldEditOfTextField(field)
            FieldModel.FieldType.LOCATION_FIELD -> this.fieldEditOfLocationField(field)
            FieldModel.FieldType.DETAIL_FIELD -> this.fieldEditOfDetailField(field)
            else -> {
            }
        }
    }

    /**
     * The field's externalLinkCfg is a JSON string whose "url" and "cfg" parts ParametersHelper
     * combines with the record into the final address; an empty result means nothing is opened and
     * a hint is shown.
     */
    private val fieldItemClickTitleHandler: (FormFieldViewModel) -> Unit = { field ->
        val externalLinkCfg = field.fieldModel.externalLinkCfg
        val cfg = externalLinkCfg.toJSONObject()
        val enterURL = cfg.parseString("url")
        val dataSource = cfg.parseString("cfg")
        val url = ParametersHelper.getURLOfURLAndCfg(enterURL, dataSource,
                this@AuditTaskActivity.formValues)
        if (!url.isEmpty()) {
            // The web page opens as a plain child screen, with no result expected back.
            var intent = Intent(this@AuditTaskActivity, WebViewActivity::class.java)
            intent.putExtra(
                    "ENTER_URL", url)
            this@AuditTaskActivity.startActivity(intent)
        } else {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
        }
    }

    /**
     * Walks fieldList from the tapped splitter and shows or hides the run of fields that follows
     * the next "end" splitter, up to the next "start" splitter. Example: [start0, A, end, B, C,
     * start1, D] tapped at start0 toggles only B and C. Fields between the tapped splitter and the
     * end splitter stay as they are.
     */
    private val fieldSplitterOpenHandle: (FormFieldViewModel) -> Unit = { field ->
        val list = this@AuditTaskActivity.fieldList
        var isRange = false
        for (item in list) {
            // fieldList is in index order, so this skips everything above the tapped field.
            if (item.index < field.index) {
                continue
            }
            // A later "start" splitter opens the next section, so the walk stops there. The index
            // test keeps the tapped splitter itself from ending the walk.
            if (item.fieldModel.xtype == FieldModel.FieldType.SPLITTER
                    && item.fieldModel.name == "start"
                    && item.index > field.index) {
                break
            }
            // The end splitter only switches range on; it is not toggled itself, so the hidden
            // state initFieldList gave it is kept.
            if (item.fieldModel.xtype == FieldModel.FieldType.SPLITTER
                    && item.fieldModel.name == "end"
                    && item.index > field.index) {
                isRange = true
                continue
            }
            // Fields in range are hidden when the tapped splitter's splitterIsOpen is false and
            // shown when it is true.
            if (isRange) {
                item.isHiddenOfSplitter = !field.splitterIsOpen
            }
        }
        this@AuditTaskActivity.refreshListView()
    }

    /**
     * Non-phone fields ignore the call button.
     */
    private val fieldCallHandle: (FormFieldViewModel) -> Unit = { field ->
        if (field.fieldModel.isPhone || field.fieldModel.isFixedPhone) {
            this@AuditTaskActivity.callTelephone(field)
        }
    }

    /**
     * Values ending in ".png", ".jpg" or "jpeg" open in the in-screen image view; any other value
     * goes to whatever app handles ACTION_VIEW for that Uri, for example "report.pdf".
     */
    private var fieldShowBigPictureHandle: (String) -> Unit = { value ->
        if (value.endsWith(".png") || value.endsWith(".jpg") || value.endsWith("jpeg")) {
            this.showBigPictureView?.visibility = View.VISIBLE
            this.showBigPictureView?.setImage(value)
        } else {
            // startActivity here throws if no app can handle the Uri.
            val uri = Uri.parse(value)
            if (uri != null) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                this.startActivity(intent)
            }
        }
    }

    /**
     * Maps operation ids to handlers. Both claimTask and cancleClaimTask go through the confirm
     * dialog, which picks the claim or unclaim URL by id; any id not listed does nothing.
     */
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = { operation ->
        when (operation.operationId) {
            "completeTask" ->
                this.operationCompleteTaskMethod(operation)
            "editDataModify" ->
                this.operationEditDataModifyMethod(operation)
            "update" ->
                this.operationUpdateMethod(operation)
            "claimTask" ->
                this.operationConfirmUpdateMethod(operation)
            "lookObjectData" ->
                this.operationLookObjectDataMethod(operation)
            "cancleClaimTask" ->
                this.operationConfirmUpdateMethod(operation)
            "auditchart" ->
                this.operationAuditProcessChartMethod(operation)
            "jointCheckupTask",
            "transferHandleTask" ->
                this.operationSelectRecordMethod(operation)
            else -> {
            }
        }
    }

    /**
     * Opens the related-record list for one panel item, passing its module, list view, select
     * settings, records URL, rule, extra parameters and the whole current record. It expects no
     * result back.
     */
    private val perigonViewSelectItemHandle: (PerigonItemModel) -> Unit = { model ->
        val intent = Intent(this@AuditTaskActivity, PerigonActivity::class.java)

        intent.putExtra(PerigonActivity.INTENT_EXTRA_TITLE, model.title)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_MODULE_ID, model.moduleId)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_VIEW_ID, model.listViewId)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_SELECT_TYPE, model.data.parseInt("selectType"))
        intent.putExtra(PerigonActivity.INTENT_EXTRA_SELECT_VALUE_NAME,
                model.data.parseString("selectValueName"))
        intent.putExtra(PerigonActivity.INTENT_EXTRA_RECORDS_URL, model.recordsUrl)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_RULE, model.rule)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_EXTRA_PARAMETERS, model.extraParams)
        intent.putExtra(PerigonActivity.INTENT_EXTRA_FORM_VALUES, formValues.toString())
        intent.putExtra(PerigonActivity.INTENT_EXTRA_ENTER_MENU_TEXT,
                this@AuditTaskActivity.enterMenuText)

        this@AuditTaskActivity.startActivity(intent)
    }

    /**
     * Builds one FormFieldViewModel per fieldSet entry, then sets the first splitter-based hidden
     * states before any values are applied.
     */
    private fun initFieldList() {
        val fieldJsonList = this.viewModel?.fieldSet ?: return

        // The third argument is the list index, the one the splitter handler compares to find the
        // fields below a splitter.
        this.fieldList = fieldJsonList.mapIndexed { index, jsonItem ->
            FormFieldViewModel(FieldModel(jsonItem), true, index)
        }

        // State for the walk: a field is hidden while isRange holds, and isRange turns on at an
        // "end" splitter and off at any other splitter. Example: for [start0, A, end, B, start1,
        // D], the end splitter and B are hidden, while A and D are shown.
        var startSplitter: FormFieldViewModel? = null
        var isRange = false
        for (field in this.fieldList) {
            // A splitter with a name other than "start" or "end" also clears isRange and is itself
            // shown.
            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                if (field.fieldModel.name == "start") {
                    startSplitter = field
                }
                // The end splitter is hidden along with its range, because isHiddenOfSplitter
                // takes the new isRange.
                isRange = field.fieldModel.name == "end"
                field.isHiddenOfSplitter = isRange
            } else {
                field.isHiddenOfSplitter = isRange
                // Every later field overwrites this flag, so the start splitter ends up openable
                // exactly when the last non-splitter field before the next "start" is inside a
                // hidden range.
                startSplitter?.splitterOpenEnable = isRange
            }
        }
    }

    /**
     * Fetches select options for select fields that use the client cache or the express-company
     * list. Each request shows its own wait dialog, and a field with both flags makes two
     * requests.
     */
    private fun initDataDict() {
        for (field in this.fieldList) {
            val fieldModel = field.fieldModel
            if (fieldModel.xtype != FieldModel.FieldType.SELECT_FIELD) {
                continue
            }

            // These callbacks can land after setFieldValues has run, so each one sets the field's
            // current value again to show the text of the loaded option.
            if (fieldModel.isCacheClient) {
                val wait = WaitDialog.showProgressDialog(this, "")
                CacheDataDictHelper.getCacheDataDict(
                        fieldModel.dataDictId) { model ->
                    wait.dismiss()
                    if (model == null) {
                        return@getCacheDataDict
                    }
                    // A null model from the cache leaves the field without linkage options, and
                    // its value then shows as it is.
                    field.selectCacheLinkageOptions = model.optionList
                    this.setFieldValue(field, field.value)
                }
            }

            // An empty option list is treated as a failure and changes nothing.
            if (fieldModel.isExpressCompany) {
                val wait = WaitDialog.showProgressDialog(this, "")
                CacheDataDictHelper.getExpressCompanyOptions { options ->
                    wait.dismiss()
                    if (options.isEmpty()) {
                        return@getExpressCompanyOptions
                    }
                    field.selectCacheLinkageOptions = options
                    this@AuditTaskActivity.setFieldValue(field,
                            field.value)
                }
            }
        }
    }

    /**
     * Refills every field from formValues. It runs at start-up and again after each reload, so
     * each field is first cleared, and any hiding left over from earlier linkage is reset.
     */
    private fun setFieldValues() {
        for (field in this.fieldList) {
            // Clearing first keeps a value from an older record from surviving when the new record
            // lacks that key.
            field.setFieldValue(null)
            field.isHiddenOfLinkage = false

            val fieldName = field.fieldModel.name
            when (field.fieldModel.xtype) {
                // A list-select field named "customer.name" reads the whole "customer" object; an
                // empty object leaves the field null.
                FieldModel.FieldType.SELECT_LIST_FIELD,
                FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    val objectName = fieldName.split(".").first()

                    val value = this.formValues.parseJSONObject(objectName)
                    if (value.length() > 0) {
                        field.setFieldValue(value)
                    }
                }
            // The location is read from the flat keys "location", "latitude" and "longtitude", and
            // repacked with the key "longitude".
            FieldModel.FieldType.LOCATION_FIELD -> {
                val location = this.formValues.parseString("location")
                val latitude = this.formValues.parseDouble("latitude")
                val longitude = this.formValues.parseDouble("longtitude")
                // All three parts must be present; a coordinate of exactly 0.0 counts as missing,
                // so the field stays empty.
                if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                    val text = JSONObject().put("location", location).put("latitude", latitude).put("longitude", longitude)
                    field.setFieldValue(text)
                }
            }
                // Detail fields load their rows in a separate request and are filled when it
                // returns.
                FieldModel.FieldType.DETAIL_FIELD -> this.setFieldValueOfDetail(field)
                else -> field.setFieldValue(formValues.parseAny(fieldName))
            }
        }
        // Applies linkage after every value is set. When a field's value in the record equals a
        // filter's "value", mode 1 hides the field named in linkageField. Example: filter
        // {linkageField "reason", mode 1, value "2"} on field "status" hides "reason" when status
        // is "2".
        for (field in fieldList) {
            for (filter in field.fieldModel.fieldFilters) {
                val linkageField = filter.parseString("linkageField")
                val mode = filter.parseInt("mode")
                val value = filter.parseString("value")
                // optString gives "" for a missing key, so a filter whose value is "" matches a
                // record that lacks the field.
                val fieldValue = this.formValues.optString(field.fieldModel.name)
                if (value != fieldValue) {
                    continue
                }

                val fieldViewModel = this.getFieldViewModel(linkageField)
                if (fieldViewModel != null) {
                    when (mode) {
                        // Only mode 1 is handled; other modes are read and change nothing.
                        1 -> fieldViewModel.isHiddenOfLinkage = true
                    }
                }
            }
        }

        // The list is rebuilt once, after both passes, so hiding from splitters and linkage shows
        // together.
        this.refreshListView()
    }

    /**
     * Keeps only fields that are not hidden fields, not hidden from the start, and not hidden by a
     * splitter or linkage. The adapter is created on the first call and only given a new list on
     * later calls.
     */
    private fun refreshListView() {
        val fields = this.fieldList.filter { field ->
            field.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD
                    && !field.fieldModel.initHidden
                    && !field.isHiddenOfSplitter
                    && !field.isHiddenOfLinkage
        }
        // 下一项是分隔符时隐藏上一项的分割线
        for (i in 1..(fields.size - 1)) {
            // For example, for visible [A, splitter, B], A's divider is hidden and B's is left as
            // it was. With zero or one visible field the range is empty and the loop does not run.
            fields[i - 1].hideSplitLine = (fields[i].fieldModel.xtype
                    == FieldModel.FieldType.SPLITTER)
        }

        // All item handlers are bound once, together with the adapter, so later refreshes keep
        // them.
        if (this.listAdapter == null) {
            listAdapter = FormListAdapter(this,
                    R.layout.form_field_view, fields.toMutableList())
            listAdapter!!.bindItemClick(this.fieldItemClickHandle)
            listAdapter!!.bindItemClickTitle(this.fieldItemClickTitleHandler)
            listAdapter!!.bindSplitterOpen(this.fieldSplitterOpenHandle)
            listAdapter!!.bindCall(this.fieldCallHandle)
            listAdapter!!.bindShowBigPicture(this.fieldShowBigPictureHandle)
            listView?.adapter = listAdapter
        } else {
            // Later calls only swap the list, so scroll position and bindings stay with the same
            // adapter.
            listAdapter!!.updateModelList(fields)
        }
    }

    /**
     * After a reload the caller gets RECORD_DATA with RESULT_OK, so it can update its own copy of
     * the record; otherwise the screen closes the default way.
     */
    override fun onBackPressed() {
        if (this.isUpdatedFormValues) {
            val intent = Intent()
            intent.putExtra("RECORD_DATA",
                    formValues.toString())
            this.setResult(Activity.RESULT_OK, intent)
            this.finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Cancelled or failed child screens are ignored; only RESULT_OK is routed by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK stops here for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // An edit form's OK reloads the record, an operation's employee pick carries out the
        // pending operation, and the audit header's pick sets its node employee.
        when (requestCode) {
            REQUEST_CODE_UPDATE_FORM_VALUES -> this.loadFormValues()
            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                val recordJson = data?.getStringExtra(
                        "RECORD_DATA")?.toJSONObject()
                val operation = currentOperation
                // Both the picked record and the operation remembered before the picker opened are
                // needed; if either is missing, nothing is sent.
                if (recordJson != null && operation != null) {
                    this.operationSelectedRecordMethod(operation, recordJson)
                }
            }
            // Only the picked employee's id and name are handed to the audit header.
            REQUEST_CODE_EMPLOYEE_SELECT_RECORD -> {
                val recordJson = data?.getStringExtra(
                        "RECORD_DATA")?.toJSONObject()
                if (recordJson != null) {
                    this.auditViewGG?.setNodeEmployee(recordJson.parseString("id"),
                            recordJson.parseString("name"))
                }
            }
        }
    }


    /**
     * Asks the server for the audit conditions of the current task id and gives the whole response
     * to the audit header.
     */
    private fun loadAuditCondition() {
        val url = UrlHelper.getMyTaskWFFetchAuditConditionUrl()
        val params: MutableMap<String, Any> = mutableMapOf()
        params.put("taskId", this.myTaskWFTaskId)

        val wait = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            wait.dismiss()

            // Only a transport failure shows the server message; a reply that arrives is passed on
            // as it is.
            if (!isSuccess) {
                Global.showMessage(data.parseString("msg"))
            } else {
                // In questionnaire mode auditViewGG is null, so the reply is dropped.
                this@AuditTaskActivity.auditViewGG?.setAuditConditions(data)
            }
        }
    }

    /**
     * Reloads the record by its "id" after a child screen changed it; a record without "id" cannot
     * be reloaded and is left alone.
     */
    internal fun loadFormValues() {
        // has("id") is checked rather than the parsed value, so a record with an "id" key that is
        // empty still goes to the store.
        if (!this.formValues.has("id")) {
            return
        }

        val recordId = this.formValues.parseString("id")

        val wait = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadDataById(this.moduleId, recordId) { isSuccess, data ->
            wait.dismiss()

            if (isSuccess) {
                // The order matters: formValues is replaced before setFieldValues reads it, and
                // the flag is set only after a successful load.
                this@AuditTaskActivity.formValues = data
                this@AuditTaskActivity.setFieldValues()
                this@AuditTaskActivity.isUpdatedFormValues = true
            }
        }
    }


    /**
     * Fetches the record count of each related item in parallel under one wait dialog, then shows
     * the panel again with the counts.
     */
    private fun loadPerigonItemsRecordNumber() {
        if (this.perigonItemList.isEmpty()) {
            return
        }

        // Starts at the item count and drops by one on each reply, success or not. For three
        // items, the dialog closes and the panel redraws on the third reply.
        var completeCount = perigonItemList.size
        val wait = WaitDialog.showProgressDialog(this, "")
        for (item in perigonItemList) {
            // An item without its own records URL uses the standard record URL of its module.
            val url = if (item.recordsUrl.isEmpty())
                UrlHelper.getRecordUrl(item.moduleId)
            else
                UrlHelper.getNormalUrl(item.recordsUrl)

            // Each item's extra parameters are worked out from the current record, then the module
            // ids and getTotalCount are added so the server returns a total.
            val params = item.parseExtraParameters(this.formValues)
                    .toMutableMap()
            params.put("mainModuleId", this.moduleId)
            params.put("module_id", item.moduleId)
            params.put("moduleId", item.moduleId)
            params.put("getTotalCount", true)
            if (item.rule.isNotEmpty()) {
                params.put("searchCondition", item.rule)
            }

            // The success flag is ignored; a failed reply just gives whatever parseInt reads from
            // its "total".
            HttpRequestHelper.requestOfBgThreadPost(url, params) { _, data ->
                item.recordNumber = data.parseInt("total")

                // The counter is only touched inside these callbacks; if they run on different
                // threads the decrement is not atomic.
                completeCount -= 1
                if (completeCount == 0) {
                    wait.dismiss()
                    perigonView?.setModelList(perigonItemList)
                }
            }
        }
    }

    /**
     * Sets a single field's value and redraws just that row, without rerunning filtering or
     * linkage.
     */
    private fun setFieldValue(field: FormFieldViewModel, value: Any?) {
        field.setFieldValue(value)

        // Before the first refreshListView there is no adapter, and the model change shows once
        // the list is built.
        if (this.listAdapter != null) {
            this.listAdapter!!.updateModel(field)
        }
    }

    /**
     * Loads the child rows of a detail field: a non-paged record query on the detail module,
     * filtered by the current record's id. The rows become the field's value.
     */
    private fun setFieldValueOfDetail(field: FormFieldViewModel) {
        // An unsaved record (no id) has no child rows, so the field stays null.
        val formId = this.formValues.parseString("id")
        if (formId.isEmpty()) {
            return
        }
        // A detail field without its own module id has nowhere to load rows from.
        if (field.fieldModel.moduleId.isEmpty()) {
            return
        }

        val url = UrlHelper.getRecordUrl(field.fieldModel.moduleId)
        val params: MutableMap<String, Any> = mutableMapOf()
        params.put("module_id", field.fieldModel.moduleId)
        params.put("moduleId", field.fieldModel.moduleId)
        params.put("isPaging", false)
        params.put("isExcludeEmp", true)
        // The main module id comes from the view model, not from the intent's moduleId.
        val moduleId = this.viewModel?.moduleId ?: ""
        params.put("main_module_id", moduleId)
        // The link column is the field's relatedFieldName when set, otherwise "object_id".
        if (field.fieldModel.relatedFieldName.isEmpty()) {
            params.put("object_id", formId)
        } else {
            params.put(field.fieldModel.relatedFieldName, formId)
        }
        val wait = WaitDialog.showProgressDialog(this, "")
        // Only a successful request sets the value; a failure leaves the null that setFieldValues
        // wrote.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            wait.dismiss()
            if (isSuccess) {
                val array = data.parseJSONArray("data")
                this@AuditTaskActivity.setFieldValue(field, array)
            }
        }
    }

    /**
     * Finds a field model by field name; it returns null for unknown names.
     */
    private fun getFieldViewModel(name: String): FormFieldViewModel? {
        // The map is filled once, on the first lookup, from the fieldList of that moment.
        if (this.fieldMap.isEmpty()) {
            for (item in this.fieldList) {
                this.fieldMap.put(item.fieldModel.name, item)
            }
        }

        return this.fieldMap[name]
    }

    /**
     * Only courier-number fields linked to an express-company field react to a tap; any other text
     * field does nothing.
     */
    private fun fieldEditOfTextField(field: FormFieldViewModel) {
        // Both the courier number and the linked company value must be non-null before the
        // logistics page opens.
        if (field.fieldModel.isCourierNumber
                && !field.fieldModel.expressCompanyField.isEmpty()) {
            if (field.value == null) {
                return
            }
            val expressCompanyField = this.getFieldViewModel(field.fieldModel.expressCompanyField) ?: return

            // The company field's value is sent as the company code; the courier field's own value
            // is the tracking number.
            val courierCompanyNumber = expressCompanyField.value ?: return
            val courierNumber = field.value ?: return

            val params = mutableMapOf<String, Any>()
            params.put("courierNumber", courierNumber)
            params.put("expressCompanyCode", courierCompanyNumber)

            // The two values go to the logistics screen as a JSON string of search parameters.
            val intent = Intent(this, SeeLogisticsActivity::class.java)
            intent.putExtra("ENTER_SEARCH_PARAMETERS",
                    params.toJSONObject().toString())
            this.startActivity(intent)
        }
    }

    /**
     * Opens the field editor with the field's JSON and value. It is not started for a result, so
     * any change made there is not written back to this screen.
     */
    private fun fieldEditOfLocationField(field: FormFieldViewModel) {
        val intent = Intent(this@AuditTaskActivity,
                FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL",
                field.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE",
                field.value?.toString())
        intent.putExtra("READONLY",
                field.readOnly)
        this@AuditTaskActivity.startActivity(intent)
    }

    /**
     * Checks the detail field's module and view ids, then loads the module (which may need a
     * network fetch) before opening the field editor.
     */
    private fun fieldEditOfDetailField(field: FormFieldViewModel) {
        if (field.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (field.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The editor opens only if the loaded module really contains the field's view; otherwise
        // the matching hint is shown.
        ModuleHelper.getModule(this, field.fieldModel.moduleId) { module ->
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (module.getViewModel(field.fieldModel.viewId) == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL",
                    field.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE",
                    field.value?.toString())
            intent.putExtra("READONLY",
                    field.readOnly)
            this.startActivity(intent)
        }
    }

    /**
     * 调用电话
     */
    private fun callTelephone(field: FormFieldViewModel) {
        // A null value becomes "", which fails the check below with the format hint.
        val phone = (field.value ?: "").toString()

        // The number must match the phone pattern before any dialing or server call.
        if (phone.isEmpty() || !PatternMatchHelper.matchPhoneNumber(phone)) {
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)
            return
        }

        // Without call permission, this returns without calling; PermissionHelper is passed the
        // activity and 0.
        if (!PermissionHelper.checkCallPhonePermission(this, 0)) {
            return
        }

        // Dials directly unless both the account and the field allow virtual numbers; only then is
        // a relay number asked of the server.
        if (!LoginHelper.accountModel.enableVirtualNumber
                || !field.fieldModel.enableVirtualNumber) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:".plus(
                    phone)))
            this.startActivity(intent)
            return
        }

        // The server gets the callee as telB and returns the number to dial as telX.
        val url = UrlHelper.getGetVirtualNumberUrl()
        val params = HashMap<String, Any>()
        params.put("telB", phone)

        val wait = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, jsonData ->
            wait.dismiss()

            // A failure shows the server's message, or the virtual-number hint when the message is
            // empty.
            if (!isSuccess || !JSONHelper.parseBoolean(jsonData, "success")) {
                val msg = JSONHelper.parseString(jsonData, "msg")
                Global.showMessage(if (msg.isEmpty())
                    LanguagesHelper.hintFailedToGetVirtualTrumpet
                else
                    msg)
                return@requestOfBgThreadPost
            }
            val phoneNumber = JSONHelper.parseString(jsonData, "telX")
            val optType = JSONHelper.parseInt(jsonData, "optType")

            // Dials only when optType is 1 and telX is a valid number; any other reply ends with
            // no call and no message.
            if (optType == 1 && PatternMatchHelper.matchPhoneNumber(phoneNumber)) {
                val intent = Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:".plus(phoneNumber)))
                this@AuditTaskActivity.startActivity(intent)
            }
        }
    }

    /**
     * Opens FormActivity to edit or complete the record, expecting a result; RESULT_OK then
     * reloads the record through REQUEST_CODE_UPDATE_FORM_VALUES.
     */
    private fun operationUpdateMethod(operation: OperationModel) {
        // The view id is picked in order: the small-hump module id plus "medit", then the
        // operation's mobile view when enableMobile is set, else "mcomplete" for the complete
        // operation, and finally a row-based view when the record yields one.
        var viewId = ModuleHelper.getSmallHumpModuleId(this.moduleId) +
                "medit"
        if (operation.enableMobile) {
            viewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            viewId = ModuleHelper.getSmallHumpModuleId(this.moduleId) + "mcomplete"
        }

        // A non-empty row view id overrides every earlier choice.
        val rowViewId = operation.calculateRowEditViewId(this.formValues)
        if (rowViewId.isNotEmpty()) {
            viewId = rowViewId
        }
        // With no module model, the ?: true lets any non-empty view id through; with a model, the
        // view must exist in it.
        if (viewId.isEmpty() || !(this.moduleModel?.containsView(viewId) ?: true)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }


        // The submit address is the operation's own URL, or the module's complete URL for
        // "complete"; otherwise it is "", and FormActivity gets no address.
        val url = when {
            operation.submitUrl.isNotEmpty() -> UrlHelper
                    .getNormalUrl(operation.submitUrl)
            operation.operationId == "complete" -> UrlHelper
                    .completeUrl(this.moduleId)
            else -> ""
        }

        val params = mutableMapOf<String, Any>()
        params.put("auditUpdateFlag", true)

        // A many-record operation sends the id as a JSON array string, e.g. ["7"] for id 7, with
        // form type 4; a single-record one uses type 2.
        val operationType = if (operation.optRecordType == OperationModel.OperationRecordType.MANY) {
            params.put("ids", "[\"" + this.formValues.parseString("id") + "\"]")
            4
        } else {
            // The re-audit test ignores case, so both "xRe-Audit" and "xre-audit" set isReAudit.
            val operationId = operation.operationId.toLowerCase()
            if (operationId.endsWith("re-audit")) {//是否是反审核
                params.put("isReAudit", true)
            }
            2
        }

        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID",
                this.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES",
                this.formValues.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS",
                params.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE",
                operationType)
        intent.putExtra("ENTER_MENU_TEXT",
                this.enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID",
                operation.id)
        // The result is routed by REQUEST_CODE_UPDATE_FORM_VALUES in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
    }

    /**
     * Asks for confirmation, then claims the task or gives it back. Cancel does nothing, and
     * success finishes the screen with RESULT_OK.
     */
    private fun operationConfirmUpdateMethod(operation: OperationModel) {
        // The operation's own confirm text wins; otherwise a generic message is built from the
        // operation's text.
        var confirmText = operation.confirmText
        if (confirmText.isEmpty()) {
            confirmText = LanguagesHelper
                    .remindCustomConfirmMessage(operation.text)
        }

        val builder = AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindRemind).setMsg(confirmText)
        builder.setNegativeButton(LanguagesHelper.remindCancel,
                View.OnClickListener { })
        // The request is built only after the user confirms, so cancelling sends nothing.
        builder.setPositiveButton(LanguagesHelper.remindConfirm,
                View.OnClickListener {
                    val params = mutableMapOf<String, Any>()
                    params.put("moduleId", ModuleHelper.getUnderLineModuleId(this.moduleId))
                    params.put("menuText", this.enterMenuText)
                    // The task id is wrapped the same way as in the other task requests, e.g.
                    // "[42]".
                    params.put("taskIds", "[" + this.myTaskWFTaskId + "]")
                    params.put("operationId", operation.operationId)

                    val wait = WaitDialog.showProgressDialog(this, "")
                    // Only "claimTask" goes to the claim URL; every other id reaching this method
                    // goes to the unclaim URL.
                    HttpRequestHelper.requestOfBgThreadPost(if (operation.operationId == "claimTask") UrlHelper.getMyTaskWFClaimTasksUrl() else UrlHelper.getMyTaskWFUnClaimTasksUrl(),
                            params) { isSuccess, data ->
                        wait.dismiss()

                        if (isSuccess && data.parseBoolean("success")) {
                            Global.showMessage(LanguagesHelper.hintOperationSuccess)
                            this@AuditTaskActivity.setResult(Activity.RESULT_OK)
                            this@AuditTaskActivity.finish()
                        } else {
                            val msg = data.parseString("msg")
                            Global.showMessage(if (msg.isEmpty())
                                LanguagesHelper.errorOperationFailure
                            else
                                msg)
                        }
                    }
                })
        builder.show()
    }

    /**
     * Loads the "my_task_wf" module and hands the wait dialog, the view id "myTaskWFMCompleteTask"
     * and the operation to CompleteTaskModuleCallback, which runs once the module is available.
     */
    private fun operationCompleteTaskMethod(operation: OperationModel) {
        val taskModuleId = "my_task_wf"
        val taskViewId = "myTaskWFMCompleteTask"
        val wait = WaitDialog.showProgressDialog(this, "")
        // The form's view is built from the task's audit condition once the module is loaded.
        ModuleHelper.getModule(this, taskModuleId, CompleteTaskModuleCallback(this, wait, taskModuleId, taskViewId, operation))
    }

    /**
     * Remembers the operation, then opens the employee list for a single pick; the pick returns
     * under REQUEST_CODE_OPERATION_SELECT_RECORD and is sent by operationSelectedRecordMethod.
     */
    private fun operationSelectRecordMethod(operation: OperationModel) {
        this.currentOperation = operation

        // The search parameters depend on the operation: "allocate" lists service staff, while
        // joint-check and transfer-handle exclude employees.
        val params = LinkedHashMap<String, Any>()
        if (operation.operationId == "allocate") {
            params.put("isServiceMan", true)
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            params.put("isExcludeEmp", true)
        }

        // The same employee list as selectEmployee, with its own request code so the two picks are
        // told apart.
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID",
                "employee")
        intent.putExtra("VIEW_ID",
                "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS",
                params.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    /**
     * 查看源单据编辑页
     */
    private fun operationLookObjectDataMethod(operation: OperationModel) {
        // The source document's module id is read from the record's "module" object; without it
        // the source cannot be opened.
        val objectModuleId = this.formValues.parseString("module.moduleId")
        if (objectModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val wait = WaitDialog.showProgressDialog(this, "")
        // The module must be loaded, and may be fetched, before FormActivity can show its "medit"
        // view.
        ModuleHelper.getModule(this, objectModuleId) { module ->
            wait.dismiss()
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", objectModuleId)
            intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(objectModuleId) + "medit")
            // The form is filled with the record's "module" object, not the task record, and opens
            // without expecting a result.
            intent.putExtra("FORM_VALUES", this.formValues.parseJSONObject("module").toString())
            this.startActivity(intent)
        }
    }

    /**
     * 编辑变更申请
     */
    private fun operationEditDataModifyMethod(operation: OperationModel) {
        // The change-request fields come from the current module's view; the source module's own
        // edit view is asked of the server once that module has loaded.
        val followerFieldSet = this.moduleModel?.getViewModel("dataModifyMAdd")?.fieldSet
                ?: emptyList<JSONObject>()

        val objectModuleId = this.formValues.parseString("module.moduleId")
        if (objectModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        // The wait dialog goes to AuditTaskOperationEditDataModifyHandler together with the
        // change-request fields, and that handler runs once the source module is loaded.
        val wait = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, objectModuleId,
                AuditTaskOperationEditDataModifyHandler(this, wait, objectModuleId, followerFieldSet, operation))
    }

    /**
     * Fetches the workflow instance of the record and opens the process chart screen with the full
     * response; any failure shows one fixed hint.
     */
    private fun operationAuditProcessChartMethod(operationModel: OperationModel) {
        val url = UrlHelper.getMyTaskWFSearchProcessInstanceInfo()
        val params = mutableMapOf<String, Any>()
        params.put("id", this.formValues.parseString("id"))
        params.put("moduleId", ModuleHelper.getUnderLineModuleId(this.moduleId))

        val wait = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            wait.dismiss()

            // Both the transport and the body's success flag must hold before the chart screen
            // opens.
            if (isSuccess && data.parseBoolean("success")) {
                val intent = Intent(this@AuditTaskActivity,
                        ShowAuditProcessActivity::class.java)
                intent.putExtra("PROCESS_DATA", data.toString())
                this@AuditTaskActivity.startActivity(intent)
            } else {
                Global.showMessage(LanguagesHelper.hintFailedToGetAuditParam)
            }
        }
    }

    /**
     * Sends an operation that needed a picked employee or department. The URL and body depend on
     * the operation id, and success finishes the screen with RESULT_OK.
     */
    private fun operationSelectedRecordMethod(operation: OperationModel,
                                              record: JSONObject) {
        // An id not listed here gives an empty URL, and the method returns without sending.
        val url = when {
            operation.operationId == "transfer" -> UrlHelper.transferUrl(this.moduleId)
            operation.operationId == "allocate" -> UrlHelper.allocateUrl(this.moduleId)
            operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask"
            -> UrlHelper.getMyTaskWFDelegateTasksUrl()
            else -> ""
        }
        // Only "transfer", "allocate", "jointCheckupTask" and "transferHandleTask" get past this
        // check.
        if (url.isEmpty()) {
            return
        }

        val params = LinkedHashMap<String, Any>()
        params.put("moduleId", ModuleHelper.getUnderLineModuleId(this.moduleId))
        if (this.enterMenuText.isNotEmpty()) {
            params.put("menuText", this.enterMenuText)
        }
        // This sends the operation's id field, not its operationId string as the claim requests
        // do.
        params.put("operationId", operation.id)

        // In "dept_customer" a transfer moves customers to the picked department; in any other
        // module it gives the record a new owner.
        if (operation.operationId == "transfer") {
            if (this.moduleId == "dept_customer") {
                params.put("customers", "[" + this.formValues.parseString("id") + "]")
                params.put("deptId", record.parseString("id"))
            } else {
                params.put("id", this.formValues.parseString("id"))
                params.put("owner", record.parseString("id"))
            }
        } else if (operation.operationId == "allocate") {
            params.put("id", this.formValues.parseString("id"))
            params.put("owner", record.parseString("id"))
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            params.put("taskIds", "[" + this.myTaskWFTaskId + "]")
            params.put("delegateEmployee", record.parseString("id"))
            // The delegation type is 1 for a joint check and 2 for a handling transfer; the same
            // task-id array format as elsewhere is sent.
            val type = if (operation.operationId == "jointCheckupTask") 1 else 2
            params.put("type", type)
        }

        val wait = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            wait.dismiss()

            if (isSuccess && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                this@AuditTaskActivity.setResult(Activity.RESULT_OK)
                this@AuditTaskActivity.finish()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty())
                    LanguagesHelper.errorOperationFailure
                else
                    msg)
            }
        }
    }
}
