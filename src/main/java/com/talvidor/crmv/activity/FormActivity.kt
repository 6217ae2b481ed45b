/*
 * Shows one record of a module as a list of field rows and drives their editing, submission and
 * the record's operations. onCreate reads the intent extras, then loads the module asynchronously;
 * its callback resolves the view, builds fieldList from the view's field set, fills the fields
 * from formValues and hands the visible ones to FormListAdapter. A row tap records
 * currentEditField and opens a picker, camera or editor for a result. onActivityResult applies
 * what comes back through setFieldValue, which also posts the live values on the event bus.
 * Submitting checks required and unique fields and then posts getSubmitParameters. On a look form
 * the title button opens an operation menu instead, whose choices open this screen again or call
 * the server.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ListView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.CalendarProviderUtil
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.ProvenceCityHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomSignatureView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The record form of a module: looks at, inserts, updates, batch-updates or data-modifies one
 * record, or edits one detail row for FieldEditActivity.
 */
class FormActivity : Activity() {

    /**
     * FORM_OPERATION_TYPE 0..5 map to these in order.
     */
    enum class FormOperationType {
        /**
         * The ordinal is the intent number, so 2 is UPDATE and 4 is BATCH_UPDATE. Appending keeps
         * existing numbers; reordering changes them.
         */
        LOOK_FORM, INSERT, UPDATE, DETAIL, BATCH_UPDATE, DATA_MODIFY
    }

    companion object {
        /**
         * Request codes that onActivityResult switches on. REQUEST_CODE_UPDATE_FORM_VALUES and
         * REQUEST_CODE_LOOK_FORM both lead to a reload of the record.
         */
        const val REQUEST_CODE_FIELD_EDIT = 2001
        const val REQUEST_CODE_FIELD_SELECT_RECORD = 2002
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val REQUEST_CODE_LOOK_FORM = 1001
        const val REQUEST_CODE_BUSINESS_INFO_QUERY = 2009
        const val REQUEST_CODE_SELECT_DATE = 2010
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 2012

        /**
         * Intent keys read in initEnterData; operationUpdateMethod writes the same key texts as
         * literals.
         */
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        /**
         * JSON text of the record's values; a detail form also returns its row under this key.
         */
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        const val INTENT_EXTRA_FORM_VALUES1 = "FORM_VALUES1"
        const val INTENT_EXTRA_FORM_OPERATION_TYPE = "FORM_OPERATION_TYPE"
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"
        const val INTENT_EXTRA_ENTER_SUBMIT_PARAMETERS = "ENTER_SUBMIT_PARAMETERS"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        const val INTENT_EXTRA_ENTER_OPERATION_ID = "ENTER_OPERATION_ID"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_IS_DISABLE_OPERATION = "IS_DISABLE_OPERATION"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_ID = "MY_TASK_WF_TASK_ID"
        const val INTENT_EXTRA_FORMHOME = "FORMHOME"
        const val INTENT_EXTRA_ENTER_DETAILS = "ENTER_DETAILS"
        /**
         * Read as a Serializable Int; together with ENTER_DETAILS it selects the row a DETAIL form
         * edits.
         */
        const val INTENT_EXTRA_ENTER_DETAIL_EDIT_ROW = "ENTER_DETAIL_EDIT_ROW"
        const val INTENT_EXTRA_ENTER_SUPER_FORM_VALUES = "ENTER_SUPER_FORM_VALUES"
        const val INTENT_EXTRA_DETAIL_FIELD_MODEL = "DETAIL_FIELD_MODEL"
        const val INTENT_EXTRA_CHAIFEN_MODEL = "ChaiFen_MODEL"
        /**
         * Carries a record's JSON both ways: picker screens return their choice under it, and this
         * screen returns the saved or reloaded record under it.
         */
        const val INTENT_EXTRA_RECORD_DATA = "RECORD_DATA"
    }

    /**
     * Views from activity_form, bound in initInjectViews; they are null-safe in use, so a missing
     * view silently skips its step.
     */
    private var titleView: CustomTitleView? = null
    private var listView: ListView? = null
    internal var operationView: OperationView? = null
    internal var perigonView: FormPerigonView? = null
    private var showBigPictureView: ShowBigPictureView? = null
    private var signatureView: CustomSignatureView? = null

    /**
     * Created on the first refreshListView; later refreshes only swap its model list.
     */
    private var listAdapter: FormListAdapter? = null

    /**
     * Null until the module callback in initModule succeeds, so operations and view lookups depend
     * on it having run.
     */
    internal var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null

    internal var moduleId: String = ""
    private var viewId: String = ""
    /**
     * The record's values. Insert defaults are added in place; a DETAIL form replaces it with the
     * edited row, and loadFormValues replaces it with the server's copy.
     */
    internal var formValues: JSONObject = JSONObject()
    /**
     * Decides read-only rows, the title button, the operation and perigon menus, and the submit
     * URL.
     */
    internal var formOperationType = FormOperationType.LOOK_FORM
    private var enterUrl = ""
    /**
     * Merged last in getSubmitParameters, so its keys override any field of the same name.
     */
    private var enterSubmitParameters: JSONObject = JSONObject()
    internal var enterMenuText: String = ""
    private var operationId = ""
    private var enterTitle = ""
    private var isDisableOperation = false
    internal var myTaskWFTaskId = ""
    private var isFormHome = false

    private var enterDetails: JSONArray = JSONArray()
    /**
     * Index into enterDetails; null when the extra is absent or not an Int.
     */
    private var enterDetailEditRow: Int? = null
    private var superFormValues: JSONObject = JSONObject()
    private var detailFieldModel: FieldModel? = null
    private var isChaiFen: Boolean? = null

    /**
     * When set, getSubmitParameters adds isTempSave=true to the request.
     */
    internal var isTempSaveSubmit = false
    /**
     * Set after a successful reload, so onBackPressed returns the new record instead of just
     * closing.
     */
    private var isUpdatedFormValues = false
    /**
     * The field whose picker or editor is open; every field result in onActivityResult is applied
     * to it.
     */
    internal var currentEditField: FormFieldViewModel? = null
    /**
     * The operation waiting for an employee pick; read when REQUEST_CODE_OPERATION_SELECT_RECORD
     * returns.
     */
    private var currentOperation: OperationModel? = null
    /**
     * Kept across the camera launch, because the capture result carries no path.
     */
    private var ocrFilePath: File? = null

    /**
     * One view model per entry of the view's field set, in the same order, so a field's index is
     * its position here.
     */
    internal var fieldList: List<FormFieldViewModel> = emptyList()
    /**
     * Name-to-field cache filled on the first lookup and cleared in initFieldList; with duplicate
     * names the later field wins.
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()
    /**
     * Items of the related-records menu, built only for look forms that configure a perigon view.
     */
    private var perigonItemList = emptyList<PerigonItemModel>()

    /**
     * The values on screen: the entered values with every field's current value laid over them.
     */
    internal val realTimeFormValues: JSONObject
        get() {
            // Starts from formValues' clone, so keys with no field on screen (id, for one) stay in
            // the result.
            val values = formValues.clone()
            for (field in fieldList) {
                val name = field.fieldModel.name.orEmpty()
                // Nameless fields and splitters carry no value.
                if (name.isEmpty() || field.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                    continue
                }
                // Select fields are named with a dotted path, and the picked object is stored
                // under its first part. For example, "customer.name" stores the whole object under
                // "customer".
                when (field.fieldModel.xtype) {
                    FieldModel.FieldType.SELECT_LIST_FIELD,
                    FieldModel.FieldType.SELECT_LIST_TREE_FIELD ->
                        values.putAnyOfCrude(name.split(".").first(), field.value)
                    else -> values.putAnyOfCrude(name, field.value)
                }
            }
            return values
        }

    /**
     * The order matters: views are bound before anything uses them, and the extras are read before
     * initTitleView, which picks the right-hand button from formOperationType.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        initInjectViews()
        initEnterData()
        initTitleView()
        initModule()
        // Registered here and unregistered in onDestroy, so detail-row updates reach only a live
        // screen.
        eventService.register()
    }

    override fun onDestroy() {
        super.onDestroy()
        eventService.unregister()
    }

    /** Detail rows changed in the open field editor reach their field here. */
    private val eventService = EventBusService { message ->
        if (message.type == EventBusMessageType.UPDATE_FIELD_VALUE) {
            // The message carries fieldName and fieldValue; a name no field has is ignored.
            val field = getFieldViewModel(message.content.parseString("fieldName"))
            if (field != null) setFieldValue(field, message.content.opt("fieldValue"))
        }
    }

    /**
     * Binds the layout's views to the fields above; initEnterData and the later steps rely on this
     * having run.
     */
    private fun initInjectViews() {
        titleView = findViewById<CustomTitleView>(R.id.title_view)
        listView = findViewById<ListView>(R.id.list_view)
        operationView = findViewById<OperationView>(R.id.operation_view)
        perigonView = findViewById<FormPerigonView>(R.id.perigon_view)
        showBigPictureView = findViewById<ShowBigPictureView>(R.id.show_big_picture_view)
        signatureView = findViewById<CustomSignatureView>(R.id.signature_view)
    }

    /**
     * Absent string extras become empty values, so every later check compares against empty rather
     * than null.
     */
    private fun initEnterData() {
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        formValues = (intent.getStringExtra(INTENT_EXTRA_FORM_VALUES) ?: "").toJSONObject()
        val type = intent.getIntExtra(INTENT_EXTRA_FORM_OPERATION_TYPE, 0)
        // An out-of-range number falls back to a look form; for example, 9 gives LOOK_FORM.
        formOperationType = FormOperationType.values().getOrNull(type) ?: FormOperationType.LOOK_FORM
        enterUrl = intent.getStringExtra(INTENT_EXTRA_ENTER_URL) ?: ""
        enterSubmitParameters = (intent.getStringExtra(INTENT_EXTRA_ENTER_SUBMIT_PARAMETERS) ?: "").toJSONObject()
        enterMenuText = intent.getStringExtra(INTENT_EXTRA_ENTER_MENU_TEXT) ?: ""
        operationId = intent.getStringExtra(INTENT_EXTRA_ENTER_OPERATION_ID) ?: ""
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        isDisableOperation = intent.getBooleanExtra(INTENT_EXTRA_IS_DISABLE_OPERATION, false)
        myTaskWFTaskId = intent.getStringExtra(INTENT_EXTRA_MY_TASK_WF_TASK_ID) ?: ""
        isFormHome = intent.getBooleanExtra(INTENT_EXTRA_FORMHOME, false)

        enterDetails = (intent.getStringExtra(INTENT_EXTRA_ENTER_DETAILS) ?: "").toJSONArray()
        // When this is absent, a DETAIL form keeps the FORM_VALUES it was given.
        enterDetailEditRow = intent.getSerializableExtra(INTENT_EXTRA_ENTER_DETAIL_EDIT_ROW) as? Int
        superFormValues = (intent.getStringExtra(INTENT_EXTRA_ENTER_SUPER_FORM_VALUES) ?: "").toJSONObject()
        val detailField = intent.getStringExtra(INTENT_EXTRA_DETAIL_FIELD_MODEL) ?: ""
        if (detailField.isNotEmpty()) {
            // Built only when a field model is passed; otherwise detailFieldModel stays null.
            detailFieldModel = FieldModel(detailField.toJSONObject())
        }
        isChaiFen = intent.getSerializableExtra(INTENT_EXTRA_CHAIFEN_MODEL) as? Boolean
    }

    private fun initTitleView() {
        // Back goes through onBackPressed, so it first closes an open operation menu; the quick
        // button opens the perigon menu.
        titleView?.bindBack(this::onBackPressed)
        titleView?.bindQuick {
            perigonView?.visibility = View.VISIBLE
        }
        titleView?.bindRight(TitleRightCallback(this))
        // A look form gets a menu image on the right; every other type gets a submit label. Both
        // go to TitleRightCallback.
        if (formOperationType == FormOperationType.LOOK_FORM) {
            titleView?.setRightImage("operation_menu")
        } else {
            titleView?.setRightTitle(LanguagesHelper.operationSubmit)
        }
    }

    private fun initModule() {
        // Without a module or view id the screen shows a message and stays empty; nothing else is
        // loaded.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // Dismissed first in the callback, so both the failure and the success paths close it.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { model ->
            waitDialog.dismiss()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            moduleModel = model
            viewModel = model.getViewModel(viewId)
            // Copied to a local val so the null check smart-casts it.
            val viewModel = viewModel
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            // A title passed by the caller takes precedence over the view's title.
            titleView?.setTitle(if (enterTitle.isEmpty()) viewModel.title else enterTitle)

            // initFieldList must run before setFieldValues, which fills fieldList and ends in
            // refreshListView.
            initOperationView()
            initListView()
            initPerigonView()
            initFieldList()
            setFieldValues()
        }
    }

    private fun initOperationView() {
        // The operation menu exists only on a look form that is not disabled and not opened as
        // form home.
        if (formOperationType != FormOperationType.LOOK_FORM || isDisableOperation || isFormHome) {
            return
        }
        // OperationHelper picks, from the module's operations, those allowed by the record's
        // values and the view's operation ids.
        val operations = OperationHelper.getFormOperations(moduleModel?.operationList ?: listOf(),
                formValues, viewModel?.operationIds ?: listOf())
        operationView?.setModelList(operations.map { operation ->
            OperationView.OperationViewModel(operation.text, operation.operationId, operation)
        })
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    private fun initListView() {
        // Row taps reach fieldItemClickHandle here, and also through the adapter's own item-click
        // binding made in refreshListView.
        listView?.setOnItemClickListener { _, _, position, _ ->
            val field = listAdapter?.getItem(position)
            if (field != null) {
                fieldItemClickHandle(field)
            }
        }
        // A signature drawn on the pad comes back through SignatureSubmitCallback.
        signatureView?.bindSubmitSignature(SignatureSubmitCallback(this))
    }

    private fun initPerigonView() {
        if (formOperationType != FormOperationType.LOOK_FORM) {
            return
        }
        // The perigon view's id is the module id passed through getSmallHumpModuleId, followed by
        // "MPerigonView"; if the module has no such view, no menu is built.
        val perigonViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MPerigonView"
        val viewModel = moduleModel?.getViewModel(perigonViewId) ?: return
        // Each item gets its field JSON and the record's values.
        perigonItemList = viewModel.fieldSet.map { PerigonItemModel(it, formValues) }
        // With no items, the quick button gets no image and stays unbound.
        if (perigonItemList.isEmpty()) {
            return
        }
        perigonView?.bindSelectItem(PerigonItemSelectCallback(this))
        perigonView?.setModelList(perigonItemList)
        titleView?.setQuickImage("operation_correlation")
    }

    private fun initFieldList() {
        val fieldJsonList = viewModel?.fieldSet ?: return
        // Every row of a look form is read-only; on other forms, only fields whose JSON sets
        // readOnly are.
        val readOnly = formOperationType == FormOperationType.LOOK_FORM
        fieldList = fieldJsonList.mapIndexed { index, jsonItem ->
            FormFieldViewModel(FieldModel(jsonItem), readOnly || jsonItem.parseBoolean("readOnly"), index)
        }
        fieldList.forEach { it.isBatchUpdate = formOperationType == FormOperationType.BATCH_UPDATE }
        // Cached dictionary fields take their options from CacheDataDictHelper; a missing
        // dictionary gives an empty list.
        fieldList.filter { it.fieldModel.isCacheClient }.forEach { it.selectCacheLinkageOptions = CacheDataDictHelper.getCacheDataDict(it.fieldModel.dataDictId)?.optionList ?: listOf() }
        fieldList.filter { it.fieldModel.isExpressCompany }.forEach { it.selectCacheLinkageOptions = CacheDataDictHelper.getExpressCompanyOptions() }
        // Both linkage hooks of a linkage field go to fieldSelectLinkageHandle.
        fieldList.filter { it.fieldModel.linkage }.forEach { it.bindSelectLinkage(fieldSelectLinkageHandle); it.bindSelectLinkage1(fieldSelectLinkageHandle) }
        // A field that loads a record refreshes the list, since its visible state may have
        // changed.
        fieldList.forEach { it.bindLoadRecordBlock { refreshListView() } }
        fieldList.filter { it.fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD }.forEach { field ->
            field.bindFormulaCalculate { DetailCalcFinisher(this, kotlin.jvm.internal.Ref.IntRef().apply { element = 1 }, it, ((it.value as? JSONArray) ?: JSONArray()).toJSONList().toMutableList())() }
        }
        // Cleared so getFieldViewModel rebuilds the cache from the new list.
        fieldMap.clear()

        // Marks ranges. Fields after a splitter named "end" are hidden until the next splitter not
        // named "end", and the last "start" splitter becomes openable. Example: [start, A, end, C,
        // start2, F] hides end and C; start's splitterOpenEnable ends true, and start2's ends
        // false.
        var startSplitter: FormFieldViewModel? = null
        var isRange = false
        for (field in fieldList) {
            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                if (field.fieldModel.name == "start") {
                    startSplitter = field
                }
                // Any splitter resets the range unless it is named "end".
                isRange = field.fieldModel.name == "end"
                field.isHiddenOfSplitter = isRange
            } else {
                field.isHiddenOfSplitter = isRange
                // Rewritten for every field, so it ends set by the last non-splitter before the
                // next "start".
                startSplitter?.splitterOpenEnable = isRange
            }
        }
    }

    /**
     * Insert forms fill empty values with the view's defaults; detail rows take the edited row.
     */
    private fun setFieldValues() {
        // Defaults fill only absent keys, so entered values win. Example: default status "1" over
        // an entered status "2" keeps "2".
        if (formOperationType == FormOperationType.INSERT) {
            val defaults = viewModel?.getDefaultValues() ?: JSONObject()
            defaults.toMap().forEach { (key, value) ->
                if (!formValues.has(key)) {
                    formValues.putAny(key, value)
                }
            }
        }
        // The edited row replaces the values only when its index is within enterDetails and the
        // entry is an object.
        if (formOperationType == FormOperationType.DETAIL) {
            val row = enterDetailEditRow
            if (row != null && row < enterDetails.length()) {
                formValues = enterDetails.optJSONObject(row) ?: formValues
            }
        }
        for (field in fieldList) {
            // Cleared first, so a value missing from a reloaded record does not stay on screen.
            field.setFieldValue(null)
            val fieldName = field.fieldModel.name.orEmpty()
            when (field.fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD,
                FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    // An empty object under the select field's key leaves the field empty.
                    val value = formValues.parseJSONObject(fieldName.split(".").first())
                    if (value.length() > 0) {
                        field.setFieldValue(value)
                    }
                }
                // Reads the record keys "location", "latitude" and "longtitude" into a value keyed
                // "location", "latitude" and "longitude". A zero coordinate or an empty text
                // leaves the field empty.
                FieldModel.FieldType.LOCATION_FIELD -> {
                    val location = formValues.parseString("location")
                    val latitude = formValues.parseDouble("latitude")
                    val longitude = formValues.parseDouble("longtitude")
                    if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        val value = JSONObject()
                        value.putAnyOfCrude("location", location)
                        value.putAnyOfCrude("latitude", latitude)
                        value.putAnyOfCrude("longitude", longitude)
                        field.setFieldValue(value)
                    }
                }
                // Detail rows may need a server load; see setFieldValueOfDetail.
                FieldModel.FieldType.DETAIL_FIELD -> setFieldValueOfDetail(field)
                else -> field.setFieldValue(formValues.parseAny(fieldName))
            }
        }
        refreshListView()
    }

    /**
     * Shows only fields that are not hidden-typed, hidden at start, inside a closed splitter range
     * or hidden by linkage.
     */
    private fun refreshListView() {
        val fields = fieldList.filter { field ->
            field.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD
                    && !field.fieldModel.initHidden
                    && !field.isHiddenOfSplitter
                    && !field.isHiddenOfLinkage
        }
        // A row just above a splitter hides its split line. For [A, S, B], A hides its line and S
        // keeps it; the last row is not touched.
        for (i in 1 until fields.size) {
            fields[i - 1].hideSplitLine = fields[i].fieldModel.xtype == FieldModel.FieldType.SPLITTER
        }
        // The first call creates and binds the adapter; later calls give it the new filtered list.
        if (listAdapter == null) {
            listAdapter = FormListAdapter(this, R.layout.form_field_view, fields.toMutableList())
            listAdapter!!.bindItemClick(fieldItemClickHandle)
            listAdapter!!.bindSplitterOpen(fieldSplitterOpenHandle)
            listAdapter!!.bindShowBigPicture(fieldShowBigPictureHandle)
            // Values committed inside a row go through setFieldValue like any other result.
            listAdapter!!.bindCompleteEditing { field, value -> setFieldValue(field, value) }
            listView?.adapter = listAdapter
        } else {
            listAdapter!!.updateModelList(fields)
        }
    }

    /**
     * Detail rows of a saved record come from the detail module; an entered array stays as given.
     */
    private fun setFieldValueOfDetail(field: FormFieldViewModel) {
        // Rows already in the entered values are used as they are, with no request.
        val entered = formValues.parseJSONArray(field.fieldModel.name.orEmpty())
        if (entered.length() > 0) {
            field.setFieldValue(entered)
            return
        }
        // A record without an id (a new one) or a field without a detail module gets no rows
        // loaded.
        val formId = formValues.parseString("id")
        val detailModuleId = field.fieldModel.moduleId.orEmpty()
        if (formId.isEmpty() || detailModuleId.isEmpty()) {
            return
        }
        // The detail module id is sent under both key spellings, unpaged, with this module as the
        // main module.
        val parameters = mutableMapOf<String, Any>()
        parameters["module_id"] = detailModuleId
        parameters["moduleId"] = detailModuleId
        parameters["isPaging"] = false
        parameters["main_module_id"] = moduleId
        // relatedFieldName names the key that links the rows to this record; without one,
        // "object_id" is used. For example, "orderId" sends orderId=<record id>.
        val relatedFieldName = field.fieldModel.relatedFieldName.orEmpty()
        if (relatedFieldName.isEmpty()) {
            parameters["object_id"] = formId
        } else {
            parameters[relatedFieldName] = formId
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The detail module is loaded first; FieldDetailLoadCallback gets the request parameters
        // and the dialog to dismiss.
        ModuleHelper.getModule(this, detailModuleId, FieldDetailLoadCallback(this, field, parameters, waitDialog))
    }

    /**
     * The central value setter: it updates the model and its row, and on non-detail forms posts
     * the live values as UPDATE_MAIN_FORM_VALUES.
     */
    internal fun setFieldValue(field: FormFieldViewModel, value: Any?) {
        field.setFieldValue(value)
        listAdapter?.updateModel(field)
        if (formOperationType != FormOperationType.DETAIL) {
            EventBusService.post(EventBusMessage(EventBusMessageType.UPDATE_MAIN_FORM_VALUES, realTimeFormValues))
        }
    }

    /**
     * Used for server answers keyed by field name; a name no field has is dropped.
     */
    internal fun setFieldValue(fieldName: String, value: String) {
        val field = getFieldViewModel(fieldName) ?: return
        setFieldValue(field, value)
    }

    /**
     * The cache is built on first use, after initFieldList has cleared it.
     */
    private fun getFieldViewModel(name: String): FormFieldViewModel? {
        if (fieldMap.isEmpty()) {
            for (item in fieldList) {
                fieldMap[item.fieldModel.name.orEmpty()] = item
            }
        }
        return fieldMap[name]
    }

    /**
     * Ends the quick (in-row) edit: hides the keyboard so the typed value is committed.
     */
    internal fun endFieldQuickEdit() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        // Focus is also cleared, so the row's editor loses its cursor.
        currentFocus?.clearFocus()
    }

    /**
     * Toggles the fields after the "end" splitter that follows the tapped splitter, up to the next
     * "start". Example: tapping start in [start, A, end, C, D, start2] sets C and D hidden exactly
     * when start is closed; A is not touched.
     */
    private val fieldSplitterOpenHandle: (FormFieldViewModel) -> Unit = { field ->
        var isRange = false
        for (item in fieldList) {
            if (item.index < field.index) {
                continue
            }
            if (item.fieldModel.xtype == FieldModel.FieldType.SPLITTER && item.index > field.index) {
                if (item.fieldModel.name == "start") {
                    break
                }
                if (item.fieldModel.name == "end") {
                    isRange = true
                    continue
                }
            }
            if (isRange) {
                item.isHiddenOfSplitter = !field.splitterIsOpen
            }
        }
        refreshListView()
    }

    private val fieldShowBigPictureHandle: (String) -> Unit = { value ->
        if (value.endsWith(".png") || value.endsWith(".jpg") || value.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(value)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
        }
    }

    /**
     * Select-list fields pick a record from the list; signatures open the pad; dates the date
     * picker; card and OCR fields the camera; other fields open the field editor, read-only on a
     * look form.
     */
    private val fieldItemClickHandle: (FormFieldViewModel) -> Unit = { field ->
        currentEditField = field
        val fieldModel = field.fieldModel
        val readOnly = field.readOnly
        if (!readOnly && fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD) {
            // The list screen returns the picked record under RECORD_DATA, which
            // REQUEST_CODE_FIELD_SELECT_RECORD sets as the value.
            val intent = Intent(this, ListActivity2::class.java)
            intent.putExtra("MODULE_ID", fieldModel.moduleId)
            intent.putExtra("VIEW_ID", fieldModel.viewId)
            intent.putExtra("SELECT_TYPE", 1)
            intent.putExtra("ENTER_TITLE", fieldModel.label)
            startActivityForResult(intent, REQUEST_CODE_FIELD_SELECT_RECORD)
        } else if (!readOnly && fieldModel.xtype == FieldModel.FieldType.SIGN_FIELD) {
            // The pad returns through SignatureSubmitCallback, not through onActivityResult.
            signatureView?.visibility = View.VISIBLE
        } else if (!readOnly && fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {
            startActivityForResult(Intent(this, SelectDateActivity::class.java), REQUEST_CODE_SELECT_DATE)
        } else if (!readOnly && fieldModel.xtype in listOf(FieldModel.FieldType.CARD_FIELD, FieldModel.FieldType.OCR_FIELD, FieldModel.FieldType.BASE_OCR_FIELD)) {
            // The path is stored before launching; if goCamera returns null, nothing is started.
            val filePath = ExternalStorageHelper.createPhotoPath(this)
            ocrFilePath = filePath
            PhotoHelper.goCamera(this, filePath)?.let { startActivityForResult(it, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE) }
        } else if (!readOnly && !fieldModel.queryListUrl.isNullOrEmpty()) {
            val intent = Intent(this, BusinessInfoQueryActivity::class.java)
            intent.putExtra(BusinessInfoQueryActivity.INTENT_EXTRA_QUERY_KEYWORD, field.value?.toString() ?: "")
            intent.putExtra(BusinessInfoQueryActivity.INTENT_EXTRA_QUERY_LIST_URL, fieldModel.queryListUrl)
            intent.putExtra(BusinessInfoQueryActivity.INTENT_EXTRA_QUERY_DETAIL_URL, fieldModel.queryInfoUrl)
            intent.putExtra(BusinessInfoQueryActivity.INTENT_EXTRA_VER, fieldModel.ver)
            intent.putExtra(BusinessInfoQueryActivity.INTENT_EXTRA_IS_AUTO_REFRESH, true)
            startActivityForResult(intent, REQUEST_CODE_BUSINESS_INFO_QUERY)
        } else {
            // Every other field goes to FieldEditActivity, which gets the field JSON, its value as
            // text and the live form values. On a look form it opens read-only.
            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", field.value?.toString())
            // Cached dictionary and express-company fields pass their prepared options; other
            // fields pass the model's own options.
            intent.putExtra("OPTION_LIST", (if (fieldModel.isCacheClient || fieldModel.isExpressCompany) field.selectCacheLinkageOptions else fieldModel.options).toJSONArray().toString())
            intent.putExtra("READONLY", readOnly)
            intent.putExtra("SUPER_FORM_VALUES", realTimeFormValues.toString())
            intent.putExtra("DISABLE_DETAIL_ADD", field.disableDetailAdd)
            intent.putExtra("ENTER_TITLE", fieldModel.label)
            intent.putExtra("LINKAGE_REGEX_LIST", field.linkageRegexList.toJSONArray().toString())
            // A province/city field lists the cities of the province picked before it, else the provinces.
            intent.putStringArrayListExtra("AREA_LIST", ArrayList(field.cityList.ifEmpty { ProvenceCityHelper.getProvinceList() }))
            startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT)
        }
    }

    /**
     * Cancelled or failed results are ignored for every request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_FIELD_EDIT -> {
                // Without a current field, a late result is dropped.
                val field = currentEditField ?: return
                // The editor returns text; a missing value becomes empty.
                val value = data?.getStringExtra("FIELD_VALUE") ?: ""
                when (field.fieldModel.xtype) {
                    FieldModel.FieldType.PHOTO_FIELD -> {
                        // Pictures taken here are uploaded before the value is set.
                        val waitDialog = WaitDialog.showProgressDialog(this, "")
                        // The upload runs on its own thread; ActivityResultHandler gets the
                        // dialog, the value and the field.
                        Thread(UploadFilesRunnable(this, value,
                                ActivityResultHandler(this, waitDialog, value, field))).start()
                    }
                    // Detail rows come back as JSON array text; tree selects and locations as JSON
                    // object text.
                    FieldModel.FieldType.DETAIL_FIELD -> setFieldValue(field, value.toJSONArray())
                    FieldModel.FieldType.SELECT_LIST_TREE_FIELD,
                    FieldModel.FieldType.LOCATION_FIELD -> setFieldValue(field, value.toJSONObject())
                    FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                        setFieldValue(field, value)
                        // Only a following field of the same type gets the cities of the picked
                        // value. Example: picking a province in field 4 gives field 5 its cityList
                        // when field 5 is also a province/city field.
                        fieldList.getOrNull(field.index + 1)?.takeIf { it.fieldModel.xtype == field.fieldModel.xtype }?.cityList = ProvenceCityHelper.getCityList(value)
                    }
                    else -> setFieldValue(field, value)
                }
            }
            REQUEST_CODE_SELECT_DATE -> {
                val field = currentEditField ?: return
                // SelectDateActivity hands the date back as epoch milliseconds under "DATE_VALUE".
                setFieldValue(field, java.util.Date(data?.getLongExtra("DATE_VALUE", 0) ?: return).toStringOfServicePattern())
            }
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                val field = currentEditField ?: return
                // The camera writes to the path kept before it was launched.
                ocrFilePath?.absolutePath?.let { ocrUnloadPicture(field, it) }
            }
            REQUEST_CODE_BUSINESS_INFO_QUERY -> {
                val field = currentEditField ?: return
                // The pick comes back as JSON text; missing or unreadable data is ignored.
                val info = data?.getStringExtra(BusinessInfoQueryActivity.INTENT_EXTRA_BACK_PASS_BUSINESS_INFO)?.toJSONObject() ?: return
                // The picked company's name goes into the tapped field.
                setFieldValue(field, info.parseString("name"))
                // fillCfg maps other form fields to keys of the picked company's info.
                field.fieldModel.fillCfg.orEmpty().toJSONObject().toMap().forEach { (name, key) ->
                    setFieldValue(name, info.parseString(key.toString()))
                }
            }
            REQUEST_CODE_FIELD_SELECT_RECORD -> {
                val field = currentEditField ?: return
                val record = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject() ?: return
                // The whole record object is stored; only its id is submitted.
                setFieldValue(field, record)
            }
            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                // Both the picked employee and the remembered operation are needed.
                val record = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject() ?: return
                val operation = currentOperation ?: return
                operationSelectedRecordMethod(operation, record)
            }
            // An edit form or nested look form that returned OK has changed the record, so it is
            // reloaded.
            REQUEST_CODE_UPDATE_FORM_VALUES, REQUEST_CODE_LOOK_FORM -> loadFormValues()
        }
    }

    /**
     * A look form that reloaded its record hands the new record back.
     */
    override fun onBackPressed() {
        // An open operation menu is closed first, and the screen stays.
        if (operationView?.visibility == View.VISIBLE) {
            operationView?.visibility = View.GONE
            return
        }
        if (isUpdatedFormValues) {
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_RECORD_DATA, formValues.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Needs the record's id; with none, nothing happens.
     */
    internal fun loadFormValues() {
        val recordId = formValues.parseString("id")
        if (recordId.isEmpty()) {
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // On success the values are replaced, and the menu and fields are rebuilt from them; on
        // failure the screen stays as it was.
        com.talvidor.crmv.helper.StoreHelper.loadDataById(moduleId, recordId) { isSuccess, data ->
            waitDialog.dismiss()
            if (isSuccess) {
                formValues = data
                isUpdatedFormValues = true
                initOperationView()
                setFieldValues()
            }
        }
    }

    /**
     * A card field's picture is uploaded, then read by base/ocr with the field's ocrType; each
     * failure stops the chain.
     */
    private fun ocrUnloadPicture(field: FormFieldViewModel, filePath: String) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // A single local file is uploaded; an empty result shows the upload-failure message.
        FileHelper.uploadFiles(this, listOf(JSONObject().apply { putAnyOfCrude("localPath", filePath) })) { files ->
            waitDialog.dismiss()
            if (files.isEmpty()) {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                return@uploadFiles
            }
            // The uploaded file list goes on as JSON array text.
            ocrParsePicture(field, files.toJSONArray().toString())
        }
    }

    /** The field takes the uploaded file, and the fields the answer names take their values. */
    private fun ocrParsePicture(field: FormFieldViewModel, ocrFile: String) {
        // ocrType comes from the field model.
        val parameters = linkedMapOf<String, Any?>("ocrType" to field.fieldModel.ocrType, "ocrFile" to ocrFile)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getOcrParseUrl(), parameters) { isOK, responseBody ->
            waitDialog.dismiss()
            // Both the request and the answer's success flag must succeed.
            if (!isOK || !responseBody.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                return@requestOfBgThreadPost
            }
            setFieldValue(field, ocrFile)
            // Each key of data names a field. For example, {"name":"X"} sets the field named name
            // to "X"; unknown names are dropped.
            responseBody.parseJSONObject("data").toMap().forEach { (name, value) -> setFieldValue(name, value.toString()) }
        }
    }

    internal fun deleteCalender() {
        // Passes the record's subject to CalendarProviderUtil.deleteCalendarEvent.
        CalendarProviderUtil().deleteCalendarEvent(this, formValues.parseString("subject"))
    }

    /* ****************************** Submit ****************************** */

    /**
     * Required fields must be filled before the form is submitted (or the detail row returned).
     */
    internal fun submitFormOfValidate() {
        for (field in fieldList) {
            // Splitters and linkage-hidden fields are skipped; fields hidden by splitters or at
            // start are still checked.
            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER || field.isHiddenOfLinkage) {
                continue
            }
            val required = field.fieldModel.required || field.isRequiredOfRequiredCondition
            val value = field.value
            // Empty means null, an empty text, or an empty JSON array or object.
            val isEmpty = value == null || value.toString().isEmpty()
                    || (value is JSONArray && value.length() == 0)
                    || (value is JSONObject && value.length() == 0)
            if (required && isEmpty) {
                // The first empty required field stops the submit with its message.
                Global.showMessage(LanguagesHelper.hintFieldIsRequired(field.title))
                return
            }
        }
        if (formOperationType == FormOperationType.DETAIL) {
            // A detail row goes back to the caller as the live values, with no request.
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_FORM_VALUES, realTimeFormValues.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        // The first unique field that has a value and has not yet passed. After it passes, the
        // check runs again, so two such fields send two requests in turn before the submit.
        val uniqueField = fieldList.firstOrNull { it.fieldModel.unique && !it.isPassUniqueVerify && !it.value?.toString().isNullOrEmpty() }
        if (uniqueField != null) {
            submitFormOfUniqueVerify(uniqueField)
            return
        }
        // A full submit sends every submittable field, filled or not.
        submitForm(getSubmitParameters(false))
    }

    /**
     * A unique field's value is sent to the server first; the form is submitted once every unique
     * field has passed.
     */
    private fun submitFormOfUniqueVerify(field: FormFieldViewModel) {
        val parameters = LinkedHashMap<String, Any>()
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["fieldName"] = field.fieldModel.name.orEmpty()
        parameters["fieldValue"] = field.value.toString()
        // The id is empty for a new record.
        parameters["id"] = formValues.parseString("id")
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getUniqueVerifyUrl(), parameters) { isSuccess, data ->
            waitDialog.dismiss()
            if (isSuccess && data.parseBoolean("success")) {
                field.isPassUniqueVerify = true
                // Validation runs again so the next unique field is checked, or the form is
                // submitted.
                submitFormOfValidate()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorSubmitFailure else msg)
            }
        }
    }

    /**
     * Batch update sends only the fields given a value, with the ids of the entered parameters.
     */
    internal fun submitFormOfBatchUpdate() {
        // Only fields with a value are sent.
        val parameters = getSubmitParameters(true)
        // Needs a key that came neither from the entered parameters nor from the three fixed keys.
        // Example: only moduleId plus the entered ids shows the message.
        if (parameters.keys.none { enterSubmitParameters.has(it).not() && it != "moduleId" && it != "menuText" && it != "operationId" }) {
            Global.showMessage(LanguagesHelper.hintPleaseSelectRecord)
            return
        }
        submitForm(parameters)
    }

    /**
     * Builds the request from the fields, then adds id, moduleId, menuText, operationId and
     * isTempSave; the entered parameters go last and override any key.
     */
    private fun getSubmitParameters(onlyFilled: Boolean): MutableMap<String, Any> {
        val parameters = LinkedHashMap<String, Any>()
        for (field in fieldList) {
            val fieldModel = field.fieldModel
            val name = fieldModel.name.orEmpty()
            // Nameless fields, splitters and fields marked not to submit are left out.
            if (name.isEmpty() || !fieldModel.submitValue || fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                continue
            }
            val value = field.value
            // Null and empty text count as unfilled; an empty array still prints as "[]", so it is
            // sent.
            if (onlyFilled && (value == null || value.toString().isEmpty())) {
                continue
            }
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD,
                FieldModel.FieldType.SELECT_LIST_TREE_FIELD ->
                    parameters[name.split(".").first()] = (value as? JSONObject)?.parseString("id") ?: ""
                FieldModel.FieldType.LOCATION_FIELD -> {
                    val location = value as? JSONObject ?: JSONObject()
                    // The location is split back into the record keys, with the longitude going
                    // under "longtitude".
                    parameters["location"] = location.parseString("location")
                    parameters["latitude"] = location.parseDouble("latitude")
                    parameters["longtitude"] = location.parseDouble("longitude")
                }
                else -> parameters[name] = value?.toString() ?: ""
            }
        }
        // Only updates and data modifications send the record's id.
        if (formOperationType == FormOperationType.UPDATE || formOperationType == FormOperationType.DATA_MODIFY) {
            val id = formValues.parseString("id")
            if (id.isNotEmpty()) parameters["id"] = id
        }
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) parameters["menuText"] = enterMenuText
        if (operationId.isNotEmpty()) parameters["operationId"] = operationId
        if (isTempSaveSubmit) parameters["isTempSave"] = true
        enterSubmitParameters.toMap().forEach { (key, value) -> parameters[key] = value }
        return parameters
    }

    private fun submitForm(parameters: Map<String, Any>) {
        // A caller's URL comes first; otherwise inserts, batch updates and the rest each use their
        // own module URL.
        val url = when {
            enterUrl.isNotEmpty() -> enterUrl
            formOperationType == FormOperationType.INSERT -> UrlHelper.insertRecordUrl(moduleId)
            formOperationType == FormOperationType.BATCH_UPDATE -> UrlHelper.getSubmitBatchModifyUrl()
            else -> UrlHelper.updateRecordUrl(moduleId)
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // On success the screen toasts, sends the "SCHUDE_CHANGE" broadcast, returns the answer's
        // data under RECORD_DATA and finishes.
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, data ->
            waitDialog.dismiss()
            if (isSuccess && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                sendBroadcast(Intent("SCHUDE_CHANGE"))
                val intent = Intent()
                intent.putExtra(INTENT_EXTRA_RECORD_DATA, data.parseJSONObject("data").toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // A server message is shown when present, otherwise the generic failure text.
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorSubmitFailure else msg)
            }
        }
    }

    /* ****************************** Operations ****************************** */

    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = { operation ->
        operationView?.visibility = View.GONE
        when (operation.operationId) {
            "update", "complete" -> operationUpdateMethod(operation)
            "delete" -> operationDeleteMethod(operation)
            "completeTask" -> operationCompleteTaskMethod(operation)
            "editDataModify" -> operationEditDataModifyMethod(operation)
            "lookObjectData" -> operationLookObjectDataMethod(operation)
            "linkView" -> operationLinkViewMethod(operation)
            "apply", "allocation" -> operationApplyValidateMethod(operation)
            "applyaudit" -> operationCustomerApplyAuditMethod(operation)
            "transfer", "allocate", "jointCheckupTask", "transferHandleTask" -> operationSelectRecordMethod(operation)
            "receiveTask", "refuseTask", "claimTask", "cancleClaimTask" -> operationConfirmUpdateMethod(operation)
            "location" -> operationSubmitLocationMethod()
            else -> when (operation.optType) {
                // Operation ids not listed above fall back to their optType; any other type does
                // nothing.
                OperationModel.OperationType.UPDATE -> operationUpdateMethod(operation)
                OperationModel.OperationType.CONFIRM -> operationConfirmUpdateMethod(operation)
                OperationModel.OperationType.DELETE -> operationDeleteMethod(operation)
                else -> {
                }
            }
        }
    }

    private fun operationUpdateMethod(operation: OperationModel) {
        // Default edit view. A mobile view id, or "mcomplete" for complete, replaces it, and a row
        // edit view computed from the record overrides both.
        var editViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "medit"
        if (operation.enableMobile && operation.viewViewId.isNotEmpty()) {
            editViewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            editViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mcomplete"
        }
        val rowViewId = operation.calculateRowEditViewId(formValues)
        if (rowViewId.isNotEmpty()) {
            editViewId = rowViewId
        }
        // The view must exist in the module; without a loaded module the check passes.
        if (!(moduleModel?.containsView(editViewId) ?: true)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // The operation's submit URL comes first, then the complete URL; otherwise empty, so
        // submitForm uses the update URL.
        val url = when {
            operation.submitUrl.isNotEmpty() -> UrlHelper.getNormalUrl(operation.submitUrl)
            operation.operationId == "complete" -> UrlHelper.completeUrl(moduleId)
            else -> ""
        }
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", editViewId)
        intent.putExtra("FORM_VALUES", formValues.toString())
        intent.putExtra("ENTER_URL", url)
        // 2 is UPDATE in FormOperationType's order.
        intent.putExtra("FORM_OPERATION_TYPE", 2)
        intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
        // Sends operation.id, not operationId, as ENTER_OPERATION_ID.
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // An OK result triggers a reload of this record.
        startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
    }

    private fun operationDeleteMethod(operation: OperationModel) {
        // The deletion itself is left to FormActivityDeleteClickListener when the user confirms.
        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindDeleteMessage)
        // Cancel closes the dialog and does nothing else.
        dialog.setNegativeButton(LanguagesHelper.remindCancel, FormActivityDeleteNoOpListener)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, FormActivityDeleteClickListener(this, operation))
        dialog.show()
    }

    private fun operationConfirmUpdateMethod(operation: OperationModel) {
        // Without its own confirmText, the operation asks a generic question built from its text.
        val confirmText = if (operation.confirmText.isEmpty())
            LanguagesHelper.remindCustomConfirmMessage(operation.text) else operation.confirmText
        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(confirmText)
        dialog.setNegativeButton(LanguagesHelper.remindCancel, FormActivityDeleteNoOpListener)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, ConfirmUpdateClickListener(this, operation))
        dialog.show()
    }

    private fun operationCompleteTaskMethod(operation: OperationModel) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // Loads module "my_task_wf"; the callback gets the view id "myTaskWFMCompleteTask" and the
        // operation.
        ModuleHelper.getModule(this, "my_task_wf",
                OperationCompleteTaskCallback(this, waitDialog, "my_task_wf", "myTaskWFMCompleteTask", operation))
    }

    private fun operationEditDataModifyMethod(operation: OperationModel) {
        // The source module id is read from the record's "module.moduleId" value; without it, a
        // message is shown.
        val sourceModuleId = formValues.parseString("module.moduleId")
        if (sourceModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        // This module's "dataModifyMAdd" fields go to the callback, or an empty list when it has
        // none.
        val dataModifyFieldSet = moduleModel?.getViewModel("dataModifyMAdd")?.fieldSet ?: emptyList()
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, sourceModuleId,
                FormActivityEditDataModifyModuleCallback(this, waitDialog, sourceModuleId, dataModifyFieldSet, operation))
    }

    private fun operationLookObjectDataMethod(operation: OperationModel) {
        val objectModuleId = formValues.parseString("module.moduleId")
        if (objectModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The object's module is loaded before the callback acts on it.
        ModuleHelper.getModule(this, objectModuleId,
                FormActivityLookObjectDataModuleCallback(this, waitDialog, objectModuleId))
    }

    private fun operationLinkViewMethod(operation: OperationModel) {
        val linkId = formValues.parseString("linkId")
        val linkModuleId = formValues.parseString("module.moduleId")
        // Both the link id and its module are required.
        if (linkId.isEmpty() || linkModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, linkModuleId,
                FormActivityLinkViewModuleCallback(this, waitDialog, linkModuleId, linkId))
    }

    /**
     * Apply / allocation first asks the server whether the customer is due for recovery.
     */
    private fun operationApplyValidateMethod(operation: OperationModel) {
        val parameters = LinkedHashMap<String, Any>()
        // The id is wrapped as array text; for example, id 42 gives "[42]".
        parameters["customers"] = "[" + formValues.parseString("id") + "]"
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // RecordAllocationResultCallback gets the operation and the record.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getPublicCustomerValidateRecoverUrl(), parameters,
                RecordAllocationResultCallback(this, waitDialog, operation, formValues))
    }

    /**
     * The record defaults to this form's values; on success the record is reloaded.
     */
    internal fun operationCustomerApplyAndAllocationMethod(operation: OperationModel, record: JSONObject = formValues) {
        val parameters = LinkedHashMap<String, Any>()
        parameters["customers"] = "[" + record.parseString("id") + "]"
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) parameters["menuText"] = enterMenuText
        parameters["operationId"] = operation.id
        // The operation's submit URL comes first, then the public apply URL.
        val url = if (operation.submitUrl.isEmpty()) UrlHelper.getPublicCustomerApplyUrl()
        else UrlHelper.getNormalUrl(operation.submitUrl)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, data ->
            waitDialog.dismiss()
            if (isSuccess && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * The audit of an apply: agree (CustomerApplyAuditAction) or reject
     * (FormActivityCustomerApplyAuditAction).
     */
    internal fun operationCustomerApplyAuditMethod(operation: OperationModel) {
        val dialog = ActionSheetDialog(this)
        dialog.addAction(LanguagesHelper.remindConfirm, CustomerApplyAuditAction(this, operation))
        dialog.addAction(LanguagesHelper.remindCancel, FormActivityCustomerApplyAuditAction(this, operation))
        dialog.show()
    }

    private fun operationSelectRecordMethod(operation: OperationModel) {
        // Remembered for when the employee pick returns.
        currentOperation = operation
        val parameters = LinkedHashMap<String, Any>()
        // Allocate lists service staff; the other operations exclude employees by their flag.
        if (operation.operationId == "allocate") {
            parameters["isServiceMan"] = true
        } else {
            parameters["isExcludeEmp"] = true
        }
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    private fun operationSelectedRecordMethod(operation: OperationModel, record: JSONObject) {
        // Transfer and allocate use module URLs; the task operations use the delegate URL.
        val url = when (operation.operationId) {
            "transfer" -> UrlHelper.transferUrl(moduleId)
            "allocate" -> UrlHelper.allocateUrl(moduleId)
            else -> UrlHelper.getMyTaskWFDelegateTasksUrl()
        }
        val parameters = LinkedHashMap<String, Any>()
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) parameters["menuText"] = enterMenuText
        parameters["operationId"] = operation.id
        // Transfer and allocate send the record's id and the pick as owner. The task operations
        // send this task's id as "[id]", the pick as delegate, and type 1 for joint checkup or 2
        // otherwise.
        if (operation.operationId == "transfer" || operation.operationId == "allocate") {
            parameters["id"] = formValues.parseString("id")
            parameters["owner"] = record.parseString("id")
        } else {
            parameters["taskIds"] = "[$myTaskWFTaskId]"
            parameters["delegateEmployee"] = record.parseString("id")
            parameters["type"] = if (operation.operationId == "jointCheckupTask") 1 else 2
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, data ->
            waitDialog.dismiss()
            if (isSuccess && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // Success returns OK with no data and closes, unlike apply, which reloads.
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * Saves the form's location field value onto the record after a confirm.
     */
    private fun operationSubmitLocationMethod() {
        // Takes the first location field's value; with none, an empty object.
        val geoInfo = fieldList.firstOrNull { it.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD }
                ?.value as? JSONObject ?: JSONObject()
        val dialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindSubmitLocationMessage)
        // Cancel only closes; confirm hands the location to LocationSubmitClickListener.
        dialog.setNegativeButton(LanguagesHelper.remindCancel, NoOpLocationClickListener)
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, LocationSubmitClickListener(this, geoInfo))
        dialog.show()
    }

    /**
     * A linkage field's filters (fieldFilters: linkageField, mode, value, isEmpty) act on the
     * fields they name, as on the record page: while the value matches ("-1" matches an empty
     * value), isEmpty clears the field, else mode 1 hides it; mode-1 fields show again otherwise.
     */
    private val fieldSelectLinkageHandle: (FormFieldViewModel) -> Unit = { model ->
        val value = model.value?.toString() ?: ""
        val filters = model.fieldModel.fieldFilters.mapNotNull { filter -> getFieldViewModel(filter.parseString("linkageField"))?.let { it to filter } }
        filters.filter { it.second.parseInt("mode") == 1 }.forEach { it.first.isHiddenOfLinkage = false }
        for ((target, filter) in filters) {
            val condition = filter.parseString("value")
            // Skips a filter unless the value equals its condition, or the condition is "-1" and
            // the value is empty. Example: condition "2" with value "3" skips.
            if (value != condition && (condition != "-1" || value.isNotEmpty())) continue
            // isEmpty takes precedence and clears the target through setFieldValue, which also
            // posts the values; otherwise mode 1 hides it.
            if (filter.parseBoolean("isEmpty")) setFieldValue(target, null) else if (filter.parseInt("mode") == 1) target.isHiddenOfLinkage = true
        }
        refreshListView()
    }
}
