/*
 * Runs a sign-on/sign-out screen for outside visits. It gathers location, photos, a remark and
 * select-type fields, then posts them to the server. onCreate wires the view callbacks, loads the
 * "outsite_record" module to decide which fields and required flags apply, and starts a location
 * refresh every five minutes. Field editors and photo pickers launch through
 * startActivityForResult, and onActivityResult writes their values into currentEditField or adds
 * files to infoView. Submitting runs three steps in order: validate, upload any files, then build
 * the parameter map and post it, finishing the activity on success.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.lzy.imagepicker.bean.ImageItem
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.OutsideRecordFieldModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.OutsideRecordFieldsView
import com.talvidor.crmv.views.OutsideRecordInfoView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File
import java.util.Timer
import java.util.TimerTask

class OutsideRecordActivity: Activity() {

    companion object {

        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"

        /**
         * Request codes tell onActivityResult which result it is handling, so each must stay
         * unique among the branches there.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 1001
        const val REQUEST_CODE_ACTION_GET_CONTENT = 1002

        const val REQUEST_CODE_FIELD_EDIT_STRING = 1003
        const val REQUEST_CODE_FIELD_EDIT_JSON = 1004

        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 1005
    }

    /**
     * initInjectViews fills these with safe casts, so a layout mismatch leaves a view null and
     * every later use goes through ?. instead of crashing.
     */
    private var titleView: CustomTitleView? = null
    private var infoView: OutsideRecordInfoView? = null
    private var fieldsView: OutsideRecordFieldsView? = null
    private var submitView: TextView? = null

    private var showBigPictureView: ShowBigPictureView? = null
    private var enterTitle = ""

    /**
     * This is set only when the module offers the custom sign-on view, and it switches
     * submitOfFormValues to the generic insert URL with an actionKind.
     */
    private var isCustomFields = false

    private var locationTimer: Timer? = null
    private var locationHelper: LocationHelper? = null

    /**
     * The path is stored just before the camera launches and read back in the capture result,
     * because that branch takes the path from here rather than from the result intent.
     */
    private var photographFilePath: File? = null
    /**
     * This holds the field whose editor is open, and onActivityResult writes the returned value
     * into it. fieldsViewSelectFieldHandle sets it before any editor launches.
     */
    private var currentEditField: OutsideRecordFieldModel? = null

    /**
     * Both flags come from the module's remark and extendDocFile1 fields and stay false when no
     * module loads. Only submitOfFormValues enforces them.
     */
    private var isRequiredOfRemark = false
    private var isRequiredOfPhoto = false

    /**
     * This stays null unless the location field has a zoomLevel that parses as a float, and the
     * map intent gets it only when set.
     */
    private var zoomLevel: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_outside_record)

        // Views are found first because every later init step reads them. initEnterData runs
        // before initTitleView because the title falls back on enterTitle.
        initInjectViews()
        initEnterData()
        initTitleView()
        initInfoView()
        initFieldsView()
        initSubmitView()
        initModule()

        // The timer fires at once and then every five minutes until onDestroy cancels it.
        timerRefreshLocation()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        infoView = findViewById<View>(R.id.info_view) as? OutsideRecordInfoView
        fieldsView = findViewById<View>(R.id.fields_view) as? OutsideRecordFieldsView
        submitView = findViewById<View>(R.id.submit_text_view) as? TextView
        showBigPictureView = findViewById<View>(R.id.show_big_picture_view) as? ShowBigPictureView
    }

    private fun initEnterData() {
        if(intent == null)
            return

        // A missing extra becomes "", so initTitleView shows the localized default title instead.
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
    }

    private fun initTitleView() {
        titleView?.let {
            it.setTitle(if (enterTitle.isEmpty()) LanguagesHelper.uiOutsideRecordTitle else enterTitle)
            it.setRightTitle(LanguagesHelper.operationHistory)
            it.bindBack(titleViewBackHandle)
            it.bindRight(titleViewRightHandle)
        }
    }

    private val titleViewBackHandle = {
        onBackPressed()
    }

    private val titleViewRightHandle = {
        startActivity(Intent(this, ListActivity2::class.java).also {
            it.putExtra("MODULE_ID", "outsite_record")
            it.putExtra("VIEW_ID", "outsiteRecordMlist")

            it.putExtra("ENTER_TITLE", enterTitle)
        })
    }

    private fun initInfoView() {
        infoView?.let {
            it.bindPhotograph(infoViewPhotographHandle)
            it.bindSelectPhoto(infoViewSelectPhotoHandle)
            it.bindShowBigPicture(infoViewShowBigPictureHandle)
            it.bindRefreshLocation(infoViewRefreshLocationHandle)
            it.bindShowLocation(infoViewShowLocationHandle)
        }
    }

    /**
     * Each shot gets a fresh file path, stored in photographFilePath before the camera starts. If
     * goCamera returns null, nothing launches but the new path stays stored.
     */
    private val infoViewPhotographHandle = {
        val filePath = ExternalStorageHelper.createPhotoPath(this)

        photographFilePath = filePath

        PhotoHelper.goCamera(this, filePath)?.let {
            startActivityForResult(it, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
        }

        Unit
    }

    /**
     * rest is passed to the album picker as the number of photos still allowed. On Android Q and
     * above the result comes back as REQUEST_CODE_ACTION_GET_CONTENT, which reads one uri; below Q
     * it comes back as the multi-select picker result.
     */
    private val infoViewSelectPhotoHandle: (rest: Int) -> Unit = { rest ->
        PhotoHelper.goAlbumOfMany(this, rest)?.let {
            startActivityForResult(it, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) REQUEST_CODE_ACTION_GET_CONTENT else REQUEST_CODE_ALBUM_MULTI_SELECT)
        }
    }

    /**
     * URLs ending in an image extension open in the in-page big picture view. Anything else goes
     * to the system with ACTION_VIEW, so a ".pdf" link opens in whatever app handles it.
     */
    private val infoViewShowBigPictureHandle: (url: String) -> Unit = { url ->
        if(url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(url)
        }
        else {
            (Uri.parse(url))?.let {
                startActivity(Intent(Intent.ACTION_VIEW, it))
            }
        }

        Unit
    }

    /**
     * This requests one location fix outside the timer schedule and tells the user positioning is
     * under way.
     */
    private var infoViewRefreshLocationHandle: () -> Unit = {
        startLocation()
        Global.showMessage(LanguagesHelper.hintPositioning)
    }

    /**
     * The map screen gets the current geo info as a JSON string, plus ZOOM_LEVEL only when the
     * module supplied one.
     */
    private var infoViewShowLocationHandle: (JSONObject) -> Unit = { geoInfo ->
        startActivity(Intent(this, BaiduMapActivity::class.java).also {
            it.putExtra("ENTER_WORK_TYPE", 1)
            it.putExtra("GEO_INFO", geoInfo.toString())
            zoomLevel?.let { zoomLevel -> it.putExtra("ZOOM_LEVEL", zoomLevel) }
        })

        Unit
    }

    private fun initFieldsView() {
        fieldsView?.let {
            it.bindSelectField(fieldsViewSelectFieldHandle)
        }
    }

    /**
     * The field is stored before branching so onActivityResult can find it. Other xtypes open
     * nothing, but they still replace currentEditField.
     */
    private var fieldsViewSelectFieldHandle: (OutsideRecordFieldModel) -> Unit = { field ->
        currentEditField = field

        when(field.fieldModel.xtype) {
            FieldModel.FieldType.SELECT_FIELD -> fieldEditOfSelectField(field)
            FieldModel.FieldType.SELECT_LIST_FIELD -> fieldEditOfSelectListField(field)
            else -> {}
        }
    }

    private fun initSubmitView() {
        submitView?.let {
            it.text = LanguagesHelper.operationSubmit

            // The sheet asks whether this is a sign-on or a sign-out, and that choice travels
            // through every submit step as isSignOn.
            it.setOnClickListener {
                ActionSheetDialog(this).also {
                    it.addAction(LanguagesHelper.sheetSignOn) { submitOfValidate(true) }
                    it.addAction(LanguagesHelper.sheetSignOut) { submitOfValidate(false) }
                }.show()
            }
        }
    }

    private fun initModule() {

        // The progress dialog stays up until the module callback arrives, whether or not a module
        // came back.
        val progressDialog = WaitDialog.showProgressDialog(this, "")

        ModuleHelper.getModule(this, "outsite_record") { module ->

            progressDialog.dismiss()

            // Without a module, the two default fields show with the customer required, and the
            // remark, photo and zoom settings keep their initial values.
            if(module == null) {
                setDefaultFields()
                return@getModule
            }

            var isRequiredOfCustomer = true

            // The custom sign-on view takes precedence: when present, its fields replace the
            // defaults and isCustomFields is set.
            var viewModel = module.getViewModel("outsiterecordmcustomsignon")?.also {
                isCustomFields = true

                setCustomFields(it)
            }

            // In the fallback, only the required flag of customer.name is read from the standard
            // sign-on view. If that view or field is missing, the customer stays required.
            if(viewModel == null) {
                viewModel = module.getViewModel("outsiterecordsignon")
                viewModel?.let {
                    it.fieldSet?.let {
                        it.forEach { field ->
                            if(field.parseString("name") == "customer.name") {
                                isRequiredOfCustomer = field.parseBoolean("required")
                            }
                        }
                    }
                }

                setDefaultFields(isRequiredOfCustomer)
            }

            // Whichever view was chosen also supplies the remark and photo required flags, the
            // byCamera setting and the map zoom.
            viewModel?.let {
                it.fieldSet?.forEach { field ->
                    val fieldName = field.parseString("name")

                    when {
                        fieldName == "remark" -> {
                            isRequiredOfRemark = field.parseBoolean("required")
                        }
                        fieldName == "extendDocFile1" -> {

                            if(field.has("byCamera"))
                                infoView?.byCamera = field.parseBoolean("byCamera")

                            isRequiredOfPhoto = field.parseBoolean("required")
                        }
                        fieldName == "location" -> {
                            // A zoomLevel that is not numeric, such as "abc", gives null, the same
                            // as a missing key.
                            zoomLevel = if(field.has("zoomLevel")) field.parseString("zoomLevel").toFloatOrNull() else null
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                if(resultCode != RESULT_OK)
                    return

                // This returns when no path was stored or the stored path is empty. The elvis
                // catches the null case, because ?.let on null yields null.
                photographFilePath?.absolutePath?.let {
                    if(it.isEmpty())
                        return
                }?: return

                // Files reach infoView as {"localPath": ...} objects, and the other two file
                // branches build the same shape.
                infoView?.addFiles(listOf(("{\"localPath\":\"${photographFilePath?.absolutePath}\"}").toJSONObject()))
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                // Only the single data uri is read. PhotoHelper.saveImage turns it into a file
                // path, and a null result stops here.
                val uri = data?.data ?: return

                val filePath = PhotoHelper.saveImage(this, uri) ?: return

                infoView?.addFiles(listOf(("{\"localPath\":\"$filePath\"}").toJSONObject()))
            }
            REQUEST_CODE_FIELD_EDIT_STRING -> {

                if(resultCode !=RESULT_OK)
                    return

                val field = currentEditField ?: return

                // The select editor returns a plain string. A missing extra sets the value to
                // null.
                field.value = data?.getStringExtra("FIELD_VALUE")

                fieldsView?.updateField(field)
            }
            REQUEST_CODE_FIELD_EDIT_JSON -> {

                if(resultCode != RESULT_OK)
                    return

                val field = currentEditField ?: return

                // The list picker returns a record as a JSON string. A missing extra sets the
                // value to null.
                field.value = data?.getStringExtra("RECORD_DATA")?.toJSONObject()

                fieldsView?.updateField(field)
            }
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {

                // The multi-select picker is accepted only with result code 1004. Any other code,
                // including a cancel, is ignored.
                if(resultCode != 1004)
                    return

                @Suppress("UNCHECKED_CAST")
                (data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)?.let { items ->
                    val selectedFiles = ArrayList<JSONObject>()

                    items.forEach {

                        // Items with an empty path are skipped, so selectedFiles can be shorter
                        // than items, or even empty.
                        if(it.path.isEmpty())
                            return@forEach

                        selectedFiles.add(("{\"localPath\":\"${it.path}\"}").toJSONObject())
                    }

                    infoView?.addFiles(selectedFiles)
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling and clearing the timer stops further location requests once the activity is
        // destroyed.
        locationTimer?.cancel()
        locationTimer = null

        super.onDestroy()
    }

    private fun timerRefreshLocation() {

        // The Handler is built on the main thread during onCreate. The TimerTask runs on the
        // timer's own thread and only sends a message, so startLocation itself runs on the main
        // thread.
        val handler = Handler(Handler.Callback {
            startLocation()
            true
        })

        locationTimer = Timer()

        // The initial delay is 0, and the period is 1000 * 60 * 5 = 300000 ms, which is five
        // minutes.
        locationTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(1000)
            }
        }, 0L, 1000 * 60 * 5L)
    }

    private fun startLocation() {

        // The helper is created once and reused, and its response callback is bound only at
        // creation. Later calls just restart location, and a null response keeps the previous
        // geoInfo.
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)

            locationHelper?.bindResponse {
                if (it == null)
                    return@bindResponse

                infoView?.geoInfo = it
            }
        }

        locationHelper?.startLocation()
    }

    /**
     * customerRequired only changes the customer entry. The contact entry's paramName
     * "customer:customer" is later passed, together with getFormValues, to
     * FieldHelper.parseParamName; the form values then carry the picked customer under "customer".
     */
    private fun setDefaultFields(customerRequired: Boolean = true) {
        val fields = ArrayList<OutsideRecordFieldModel>().also {
            val customerField = "{\"label\": \"客户名称\",\"name\": \"customer.name\",\"xtype\": \"selectListField\",\"moduleId\": \"customer\",\"viewId\": \"customerMList\",\"required\": $customerRequired}"
            // The second argument is the field's position, 0 for customer and 1 for contact.
            it.add(OutsideRecordFieldModel(customerField.toJSONObject(), 0))

            val contactField = "{\"label\": \"联系人\",\"name\": \"contact.name\",\"xtype\": \"selectListField\",\"moduleId\": \"contact\",\"viewId\": \"contactMList\",\"paramName\": \"customer:customer\"}"
            it.add(OutsideRecordFieldModel(contactField.toJSONObject(), 1))
        }

        fieldsView?.setFields(fields)
    }

    private fun setCustomFields(viewModel: ViewModel) {

        val fields = ArrayList<OutsideRecordFieldModel>().also {
            viewModel.fieldSet.forEach { field ->
                val xtype = field.parseString("xtype")

                // Only select and select-list fields are kept. Positions come from it.size, so
                // skipped fields leave no gaps.
                if(xtype != "selectField" && xtype != "selectListField")
                    return@forEach

                it.add(OutsideRecordFieldModel(field, it.size))
            }
        }

        fieldsView?.setFields(fields)
    }

    private fun fieldEditOfSelectField(model: OutsideRecordFieldModel) {

        // Options missing either text or value are dropped before the list goes to the editor.
        val optionList = model.fieldModel.options.filter {
            it.parseString("text").isNotEmpty() && it.parseString("value").isNotEmpty()
        }

        startActivityForResult(Intent(this, FieldEditActivity::class.java).also {
            it.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
            it.putExtra("OPTION_LIST", optionList.toJSONArray().toString())
        }, REQUEST_CODE_FIELD_EDIT_STRING)
    }

    private fun fieldEditOfSelectListField(model: OutsideRecordFieldModel) {

        // Both moduleId and viewId must be configured, otherwise a hint is shown and no list
        // opens.
        if(model.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        if(model.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // LinkedHashMap keeps insertion order, and a later put with the same key overwrites an
        // earlier one. Fixed parameters therefore override paramName parameters and the flags
        // above them, while the three range and menu entries below override the fixed ones.
        val searchParameters: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()

        val formValues = getFormValues()

        val paramNameParams = FieldHelper.parseParamName(model.fieldModel.paramName, formValues)

        paramNameParams?.parameters?.let {
            it.forEach { (key, value) -> searchParameters[key] = value }
        }

        if(model.fieldModel.isExcludeEmp) {
            searchParameters["isExcludeEmp"] = true
        }

        if(model.fieldModel.isViewAllDeptData) {
            searchParameters["isViewAllDeptData"] = true
        }

        if(model.fieldModel.onlySearchOwner) {
            searchParameters["onlySearchOwner"] = true
        }

        if(model.fieldModel.empUpperAndLowerFields.isNotEmpty()) {
            searchParameters["empUpperAndLowerFields"] = model.fieldModel.empUpperAndLowerFields
        }

        ParametersHelper.parseFixedParameters(model.fieldModel.fixedParams)?.forEach { (key, value) ->
            searchParameters[key] = value
        }

        if(model.fieldModel.relEmpRangeSearchFieldName.isNotEmpty()) {
            searchParameters["relEmpRangeSearchFieldName"] = model.fieldModel.relEmpRangeSearchFieldName
        }

        if(model.fieldModel.empRangeFieldName.isNotEmpty()) {
            searchParameters["empRangeFieldName"] = model.fieldModel.empRangeFieldName
        }

        if(model.fieldModel.extraUserMenuIds.isNotEmpty()) {
            searchParameters["extraUserMenuIds"] = model.fieldModel.extraUserMenuIds
        }

        val searchConditions = ParametersHelper.parseSearchConditions(model.fieldModel.extraCondition, formValues)

        startActivityForResult(Intent(this, ListActivity2::class.java).also {

            it.putExtra("MODULE_ID", model.fieldModel.moduleId)
            it.putExtra("VIEW_ID", model.fieldModel.viewId)

            it.putExtra("SELECT_TYPE", 1)

            // An empty map is not sent at all.
            if(searchParameters.isNotEmpty())
                it.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())

            searchConditions?.let { conditions ->
                it.putExtra("ENTER_SEARCH_CONDITIONS", conditions.toJSONArray().toString())
            }

            paramNameParams?.let { params ->
                it.putExtra("ENTER_INIT_VALUES", params.initValues.toString())
            }
        }, REQUEST_CODE_FIELD_EDIT_JSON)
    }

    /**
     * Values are keyed the way the server params are. Select-list fields use the name part before
     * the first dot and hold the whole picked record, so "customer.name" becomes "customer".
     * Select fields keep their full name. Fields with a null value or another xtype are skipped.
     */
    private fun getFormValues(): JSONObject {
        val formValues = JSONObject()

        fieldsView?.itemModelList?.forEach {

            val value = it.value ?: return@forEach

            if(it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD) {
                val fieldName = it.fieldModel.name.split(".").first()

                formValues.putAnyOfCrude(fieldName, value)

                return@forEach
            }

            if(it.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD) {
                formValues.putAnyOfCrude(it.fieldModel.name, value)

                return@forEach
            }
        }

        return formValues
    }

    /**
     * Checks run in this order: location, then a non-empty field list, then each required field.
     * The first failure shows its message and stops before any upload.
     */
    internal fun submitOfValidate(isSignOn: Boolean) {

        if(infoView?.geoInfo == null) {
            Global.showMessage(LanguagesHelper.hintNotGetTheLocation)
            return
        }

        fieldsView?.itemModelList?.let {

            if(it.isEmpty()) {
                Global.showMessage(LanguagesHelper.errorOperationFailure)
                return
            }

            it.forEach { model ->

                if(model.fieldModel.required && (model.value == null || model.value.toString().isEmpty())) {
                    Global.showMessage(LanguagesHelper.hintFieldIsRequired(model.fieldModel.label))
                    // forEach is inline, so this return exits submitOfValidate itself.
                    return
                }
            }

        }?: run {
            Global.showMessage(LanguagesHelper.errorOperationFailure)
            return
        }

        submitOfUploadFiles(isSignOn)
    }

    private fun submitOfUploadFiles(isSignOn: Boolean) {

        // Files are uploaded first only when there are any, and the upload results feed
        // submitOfFormValues. Otherwise it is called with no file list.
        infoView?.fileList?.takeIf { it.isNotEmpty() }?.let {

            FileHelper.uploadFiles(this, it) { files ->
                submitOfFormValues(isSignOn, files)
            }
        } ?: run {
            submitOfFormValues(isSignOn)
        }
    }

    private fun submitOfFormValues(isSignOn: Boolean, fileList: List<JSONObject>? = null) {

        // These are the default sign-on and sign-out URLs. When custom fields are in use, the
        // generic insert URL replaces them further down.
        var url = if(isSignOn) UrlHelper.insertSignOnRecordUrl("customer") else UrlHelper.insertSignOutRecordUrl("customer")

        val params: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()

        val remark = infoView?.getRemark() ?: ""

        // The remark and photo requirements are checked here, after any upload has already run.
        if(isRequiredOfRemark && remark.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintRemarkIsRequired)
            return
        }
        params["remark"] = remark

        if(fileList == null || fileList.isEmpty()) {

            if(isRequiredOfPhoto) {
                Global.showMessage(LanguagesHelper.hintPhotoIsRequired)
                return
            }
        }
        else {
            // Each upload result is cut down to id, name and orgName, and entries missing any of
            // the three are dropped and counted as failures. For example, 3 uploads with one
            // lacking an id leave 2 files; the hint reports 1 and nothing is posted.
            val files = fileList.map {
                JSONObject().also { file ->
                    file.putAnyOfCrude("id", it.parseString("id"))
                    file.putAnyOfCrude("name", it.parseString("name"))
                    file.putAnyOfCrude("orgName", it.parseString("orgName"))
                }
            }.filter { file ->
                file.parseString("id").isNotEmpty() && file.parseString("name").isNotEmpty() && file.parseString("orgName").isNotEmpty()
            }

            if(fileList.size > files.size) {
                Global.showMessage(LanguagesHelper.hintFileUploadFailure(fileList.size - files.size))
                return
            }

            params["extendDocFile1"] = files.toJSONArray().toString()
        }

        // Geo info keys are merged flat into params. If toMap gives null, nothing is added.
        infoView?.geoInfo?.let {

            val geoParams = it.toMap()

            geoParams?.forEach { (key, value) ->
                params[key] = value
            }
        }


        // The loop iterates a copy of the list. Select-list fields send only the picked record's
        // id under the name prefix, so customer.name with the value {"id":"42"} sends customer=42.
        // A value that isn't a JSONObject sends "". Field keys come after remark and geo, so a
        // same-named key replaces those entries.
        fieldsView?.itemModelList?.toList()?.forEach {

            it.value ?: return@forEach

            if(it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD) {
                val fieldName = it.fieldModel.name.split(".").first()

                params[fieldName] = (it.value as? JSONObject)?.parseString("id") ?: ""

                return@forEach
            }

            if(it.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD) {
                params[it.fieldModel.name] = it.value

                return@forEach
            }
        }

        if(isCustomFields) {
            url = UrlHelper.insertRecordUrl("outsiteRecord")

            // actionKind is 1 for sign-on and 2 for sign-out on the generic insert URL.
            params["actionKind"] = if(isSignOn) 1 else 2
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")

        // The callback dismisses the dialog first. Success needs both a successful request and a
        // true "success" flag in the response; otherwise the server's msg is shown, or a generic
        // failure when msg is empty.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, responseData ->

            progressDialog.dismiss()

            if(success && responseData.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)

                // RESULT_OK tells the calling screen the record was saved, before this one closes.
                setResult(RESULT_OK)
                finish()
            }
            else {
                val msg = responseData.parseString("msg")
                Global.showMessage(if(msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }
}
