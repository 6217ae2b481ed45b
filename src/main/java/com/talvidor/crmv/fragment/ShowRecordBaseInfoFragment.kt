/*
 * Shows one record's fields as a list and routes taps on them to the matching screen or action. It
 * builds a FormFieldViewModel for each entry in viewModel's fieldSet and fills each from the
 * formValues JSON. It then applies splitter collapsing, condition-based hiding and select linkage,
 * and hands only the visible subset to a FormListAdapter. onCreateView runs the setup steps in a
 * fixed order, so viewModel must be assigned before the view is created. updateFormValues can
 * later replace the values and redraw. getRealTimeFormValues goes the other way, writing the
 * current field values back into a record-shaped JSON object.
 */
package com.talvidor.crmv.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FieldEditActivity
import com.talvidor.crmv.activity.SeeLogisticsActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.FieldModel.FieldType
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.util.MapNavUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class ShowRecordBaseInfoFragment : Fragment() {
    /**
     * 视图模型
     */
    var viewModel: ViewModel? = null

    /**
     * Raw record values keyed by field name. setFieldValues, the detail request and the title link
     * handler read from this object, and getRealTimeFormValues starts from its clone.
     */
    var formValues = JSONObject()

    private var listView: ListView? = null

    /**
     * The adapter's big-picture callback reads this property each time it fires, so a handler
     * bound after the adapter exists still receives the calls.
     */
    private var fieldShowBigPictureHandle: ((String) -> Unit)? = null

    /**
     * 字段列表
     */
    private var fieldList: List<FormFieldViewModel> = emptyList()

    /**
     * 字段字典
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()

    /**
     * Built the first time more than one map app is offered, then reused on later taps.
     */
    private var actionSheetDialog: ActionSheetDialog? = null
    /**
     * Null until the first refreshListView. Before that, setFieldValue only updates the model and
     * nothing is redrawn.
     */
    private var listAdapter: FormListAdapter? = null

    fun bindFieldShowBigPicture(handler: ((String) -> Unit)) {
        fieldShowBigPictureHandle = handler
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The steps must run in this order. initFieldList fills fieldList, which initDataDict and
        // setFieldValues both iterate. setFieldValues ends in refreshListView, which creates the
        // adapter. Dictionary results may arrive later and update single rows through listAdapter.
        val rootView = inflater.inflate(R.layout.fragment_show_record_base_info, container, false)

        initInjectViews(rootView)
        initListView()
        initFieldList()
        initDataDict()
        setFieldValues()

        return rootView
    }

    /**
     * Builds a record-shaped snapshot of the current field values for the hidden-field conditions.
     * Splitter rows are skipped. Select-list fields write their whole object, or null, under the
     * first segment of their name. Location fields spread their object's keys to the top level.
     * Every other field writes its value under its full name, using "" when the value is null.
     */
    fun getRealTimeFormValues(): JSONObject {
        val formValues = formValues.clone()
        fieldList.forEach {
            if (it.fieldModel.xtype == FieldType.SPLITTER) {
                return@forEach
            }

            if (it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                val name = it.fieldModel.name
                // For a name such as "customer.name", the key becomes "customer", so every field
                // sharing that prefix writes the same top-level entry.
                val key = name.split(".").first()
                val value = it.value as? JSONObject
                if (value == null) {
                    formValues.putAnyOfCrude(key, null)
                } else {
                    formValues.putAnyOfCrude(key, value.clone())
                }
                return@forEach
            }

            if (it.fieldModel.xtype == FieldType.LOCATION_FIELD) {
                val value = it.value as? JSONObject
                if (value != null) {
                    // A location value such as {location, latitude, longitude} becomes three
                    // separate top-level entries. A null value writes nothing, so the entries
                    // copied from formValues stay as they were.
                    value.toMap().forEach { (name, value) ->
                        formValues.putAnyOfCrude(name, value)
                    }
                }
                return@forEach
            }

            formValues.putAny(it.fieldModel.name, it.value ?: "")
        }
        return formValues
    }

    private fun initInjectViews(rootView: View) {
        listView = rootView.findViewById(R.id.list_view)
    }

    private fun initListView() {
        // The position refers to the adapter's filtered visible list, not to fieldList, so the
        // model is looked up through the adapter.
        listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                listAdapter?.getItem(position)?.let { fieldItemClickHandle(it) }
            }

        })
    }

    private fun initFieldList() {
        // With no viewModel or no fieldSet, fieldList stays empty and every later step works on an
        // empty list.
        val fieldSet = viewModel?.fieldSet ?: return
        fieldList = fieldSet.mapIndexed { index, jsonObject ->
            val formFieldViewModel = FormFieldViewModel(FieldModel(jsonObject), true, index)
            // The handler properties are initialized when the fragment is constructed, so they are
            // already set by the time onCreateView reaches this point.
            formFieldViewModel.bindSelectLinkage(fieldSelectLinkageHandle)
            formFieldViewModel
        }

        // 设置分隔线显示
        var hiddenFlag = false
        // Walks the fields in order. A "start" splitter sets hiddenFlag from its defExpanded, and
        // each following field takes that flag. An "end" splitter is itself hidden and clears the
        // flag. Example: [start(defExpanded=false), A, B, end, C] hides A, B and end, and shows C.
        fieldList.forEach {
            if (it.fieldModel.xtype == FieldType.SPLITTER) {
                if (it.fieldModel.name == "start") {
                    hiddenFlag = !it.fieldModel.defExpanded
                    it.isHiddenOfSplitter = false
                    val nextField = fieldList.getOrNull(it.index + 1)
                    // The toggle is disabled only when the very next field is an "end" splitter,
                    // meaning the section is empty.
                    it.splitterOpenEnable = (nextField == null || nextField.fieldModel.xtype != FieldType.SPLITTER || nextField.fieldModel.name != "end")
                    it.splitterIsOpen = it.fieldModel.defExpanded
                } else if (it.fieldModel.name == "end") {
                    it.isHiddenOfSplitter = true
                    hiddenFlag = false
                }
                return@forEach
            }

            it.isHiddenOfSplitter = hiddenFlag
        }
    }

    private fun initDataDict() {
        for (i in fieldList.indices) {
            val item = fieldList[i]
            val fieldModel = item.fieldModel
            // Only SELECT_FIELD entries load options. A field marked both as cached and as express
            // company starts both requests, and whichever finishes last sets the options.
            if (fieldModel.xtype != FieldType.SELECT_FIELD) {
                continue
            }

            if (fieldModel.isCacheClient) {
                val dialog = WaitDialog.showProgressDialog(activity, "")
                CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId) {
                    dialog.dismiss()
                    // A null dictionary leaves the options unchanged. Otherwise the current value
                    // is re-applied so the adapter redraws that row with the new options.
                    if (it == null) {
                        return@getCacheDataDict
                    }

                    item.selectCacheLinkageOptions = it.optionList
                    setFieldValue(item, item.value)
                }
            }

            if (fieldModel.isExpressCompany) {
                val dialog = WaitDialog.showProgressDialog(activity, "")
                CacheDataDictHelper.getExpressCompanyOptions {
                    dialog.dismiss()
                    // An empty option list is ignored, in the same way as a null dictionary above.
                    if (it.isEmpty()) {
                        return@getExpressCompanyOptions
                    }

                    item.selectCacheLinkageOptions = it
                    setFieldValue(item, item.value)
                }
            }
        }
    }

    fun updateFormValues(formValues: JSONObject) {
        // setFieldValues only ever sets initHidden to true. A field hidden by an earlier condition
        // therefore stays hidden after new values arrive.
        this.formValues = formValues

        setFieldValues()
    }

    private fun setFieldValues() {
        fieldList.forEach {
            // Each field is cleared first. A missing key or a failed guard below then leaves the
            // field empty instead of showing its previous value.
            it.setFieldValue(null)

            val fieldModel = it.fieldModel
            when(fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    val fieldName = fieldModel.name
                    val name = fieldName.split(".").first()
                    val jsonObject = formValues.parseJSONObject(name)
                    // An empty object counts as no value, so the field stays null.
                    if (jsonObject.length() > 0) {
                        it.setFieldValue(jsonObject)
                    }
                    return@forEach
                }

                FieldType.LOCATION_FIELD -> {
                    val location = formValues.parseString("location")
                    val latitude = formValues.parseDouble("latitude")
                    val longitude = formValues.parseDouble("longtitude")
                    // All three parts must be present. For example, latitude 0.0 or an empty
                    // location string leaves the field null. The rebuilt object stores the
                    // longitude under the key "longitude".
                    if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        val jsonObject = JSONObject()
                        jsonObject.put("location", location)
                        jsonObject.put("latitude", latitude)
                        jsonObject.put("longitude", longitude)
                        it.setFieldValue(jsonObject)
                    }
                    return@forEach
                }
                FieldType.DETAIL_FIELD -> {
                    // Detail rows are filled asynchronously and stay null until the request
                    // returns.
                    setFieldValueOfDetail(it)
                    return@forEach
                }
                else -> {}
            }

            // Any type not handled above takes the raw value stored under its full field name.
            val value = formValues.parseAny(fieldModel.name)
            it.setFieldValue(value)
        }

        // Each condition is evaluated against the snapshot of the current values. When the formula
        // returns exactly "true", every field whose name appears in the comma-separated
        // targetField list is hidden. Names are compared exactly, so "a, b" would match "a" and "
        // b".
        val hiddenFieldCondList = viewModel?.hiddenFieldCond
        if (hiddenFieldCondList?.isEmpty() == false) {
            val realTimeFormValues = getRealTimeFormValues()
            hiddenFieldCondList.forEach {
                if (FormulaHelper.formulaOfCalculateValueJudgeCondition(it, realTimeFormValues) != "true") {
                    return@forEach
                }

                val targetFieldList = it.parseString("targetField").split(",")
                fieldList.forEach {
                    if (!targetFieldList.contains(it.fieldModel.name)) {
                        return@forEach
                    }

                    it.fieldModel.initHidden = true
                }
            }
        }

        refreshListView()
    }

    private fun refreshListView() {
        // A field is shown only if it is not a hidden type, not hidden by a condition, not inside
        // a collapsed splitter and not hidden by linkage.
        val fieldList = fieldList.filter { it.fieldModel.xtype != FieldType.HIDDEN_FIELD && !it.fieldModel.initHidden && !it.isHiddenOfSplitter && !it.isHiddenOfLinkage }
        fieldList.forEachIndexed { index, formFieldViewModel ->
            if (index > 0) {
                // A row directly above a visible "start" splitter drops its split line. For the
                // visible rows [A, start, B], A is set true and start is set false. The last row
                // is never assigned here and keeps its earlier value.
                fieldList[index - 1].hideSplitLine = (formFieldViewModel.fieldModel.xtype == FieldType.SPLITTER && formFieldViewModel.fieldModel.name == "start")
            }
        }

        // The adapter and its handlers are bound once; later calls swap the model list and attach
        // the adapter to a recreated list view.
        if (listAdapter == null) {
            listAdapter = FormListAdapter(activity, R.layout.form_field_view, fieldList.toMutableList())
            listAdapter?.bindItemClick(fieldItemClickHandle)
            listAdapter?.bindItemNavClick(fieldNavItemClickHandle)
            listAdapter?.bindItemClickTitle(fieldItemClickTitleHandler)
            listAdapter?.bindSplitterOpen(fieldSplitterOpenHandle)
            listAdapter?.bindCall(fieldCallHandle)
            listAdapter?.bindShowBigPicture { fieldShowBigPictureHandle?.invoke(it) }

            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(fieldList)
            if (listView?.adapter !== listAdapter) {
                listView?.adapter = listAdapter
            }
        }
    }

    /**
     * Used by asynchronous callbacks to change one row without rebuilding the visible list.
     */
    private fun setFieldValue(fieldViewModel: FormFieldViewModel, fieldValue: Any?) {
        fieldViewModel.setFieldValue(fieldValue)
        listAdapter?.updateModel(fieldViewModel)
    }

    private fun setFieldValueOfDetail(fieldViewModel: FormFieldViewModel) {
        val id = formValues.parseString("id")
        // Without a saved record id there is no parent to query, so the detail stays empty.
        if (id.isEmpty()) {
            return
        }

        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            return
        }

        val map = mutableMapOf<String, Any?>()
        map["module_id"] = fieldViewModel.fieldModel.moduleId
        map["moduleId"] = fieldViewModel.fieldModel.moduleId
        map["isPaging"] = false
        map["isExcludeEmp"] = true
        map["main_module_id"] = this.viewModel?.moduleId ?: ""
        // The parent id is sent under relatedFieldName when one is configured, for example
        // map["order_id"] = id, and otherwise under object_id.
        if (fieldViewModel.fieldModel.relatedFieldName.isEmpty()) {
            map["object_id"] = id
        } else {
            map[fieldViewModel.fieldModel.relatedFieldName] = id
        }

        var operateModuleId = viewModel?.moduleId
        // Fields flagged fromInstorage query against "in_storage" instead of the current module.
        if (fieldViewModel.fieldModel.fromInstorage) {
            operateModuleId = "in_storage"
        }

        val dialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl(fieldViewModel.fieldModel.moduleId, operateModuleId ?: ""), map) { isSuccess, jb ->
            dialog.dismiss()
            // On failure the dialog closes, the value stays null and no message is shown.
            if (isSuccess) {
                val array = jb.parseJSONArray("data")
                setFieldValue(fieldViewModel, array)
            }
        }
    }

    /**
     * The map is built on the first lookup and never rebuilt, so it reflects fieldList at that
     * moment. When two fields share a name, the later one wins.
     */
    private fun getFieldViewModel(name: String): FormFieldViewModel? {
        if (fieldMap.isEmpty()) {
            fieldList.forEach {
                fieldMap[it.fieldModel.name] = it
            }
        }

        return fieldMap[name]
    }

    /**
     * 列表中所有Item点击事件处理
     */
    private val fieldItemClickHandle: ((FormFieldViewModel) -> Unit) = {
        when (it.fieldModel.xtype) {
            FieldType.TEXT_FIELD -> fieldEditOfTextField(it)
            FieldType.LOCATION_FIELD -> fieldEditOfLocationField(it)
            FieldType.DETAIL_FIELD -> fieldEditOfDetailField(it)
            FieldType.HTML_EDITOR_FIELD -> fieldEditOfHtmlEditorField(it)
            FieldType.BASE_URL -> clickFieldURLFile(it)
            else -> {}
        }
    }

    /**
     * 文本输入框字段，唯一可点击事件为跳转快递物流查询界面
     */
    private fun fieldEditOfTextField(fieldViewModel: FormFieldViewModel) {
        // The logistics screen opens only for courier-number fields that name their express
        // company field.
        if (!fieldViewModel.fieldModel.isCourierNumber || fieldViewModel.fieldModel.expressCompanyField.isEmpty()) {
            return
        }

        val value = fieldViewModel.value ?: return
        // Both the courier number and the company field's value must be non-null. Otherwise the
        // tap does nothing.
        val expressCompanyValue = getFieldViewModel(fieldViewModel.fieldModel.expressCompanyField)?.value ?: return
        val searchParameters = mutableMapOf<String, Any>()
        searchParameters["courierNumber"] = value
        searchParameters["expressCompanyCode"] = expressCompanyValue
        val intent = Intent(activity, SeeLogisticsActivity::class.java)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
        startActivity(intent)
    }

    /**
     * 位置字段跳转字段编辑界面
     */
    private fun fieldEditOfLocationField(fieldViewModel: FormFieldViewModel) {
        // The edit screen receives the field's JSON, its value as a string (or null when empty)
        // and the read-only flag.
        val intent = Intent(activity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
        intent.putExtra("READONLY", fieldViewModel.readOnly)
        startActivity(intent)
    }

    /**
     * 明细字段检查模块与视图配置后跳转字段编辑界面
     */
    private fun fieldEditOfDetailField(fieldViewModel: FormFieldViewModel) {
        // The configuration is checked locally first. The module is then fetched asynchronously,
        // and the edit screen opens only if that module also contains the view.
        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        if (fieldViewModel.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        ModuleHelper.getModule(activity, fieldViewModel.fieldModel.moduleId) {
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val viewModel = it.getViewModel(fieldViewModel.fieldModel.viewId)
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(activity, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
            intent.putExtra("READONLY", fieldViewModel.readOnly)
            startActivity(intent)
        }
    }

    /**
     * 点击字段打开文件
     */
    private fun clickFieldURLFile(fieldViewModel: FormFieldViewModel) {
        val url = fieldViewModel.value.toString()
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    /**
     * 富文本字段跳转字段编辑界面
     */
    private fun fieldEditOfHtmlEditorField(fieldViewModel: FormFieldViewModel) {
        val intent = Intent(activity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
        intent.putExtra("READONLY", fieldViewModel.readOnly)
        startActivity(intent)
    }

    /**
     * 字段选项点击查看‘位置’事件处理
     */
    private val fieldNavItemClickHandle: ((FormFieldViewModel) -> Unit) = {
        if (it.fieldModel.xtype == FieldType.LOCATION_FIELD) {
            // The stored value is re-parsed from its string form. The choices list holds only map
            // apps that are found installed.
            val value = it.value.toString().toJSONObject()
            val address = value.parseOptString("location")
            val longitude = value.parseDouble("latitude")
            val latitude = value.parseDouble("longitude")
            val mapNameList = mutableListOf<String>()
            if (MapNavUtils.isGdMapInstalled(context)) {
                mapNameList.add("高德地图")
            }
            if (MapNavUtils.isBaiduMapInstalled(context)) {
                mapNameList.add("百度地图")
            }
            if (MapNavUtils.isTencentMapInstalled(context)) {
                mapNameList.add("腾讯地图")
            }

            // With no map app a toast is shown, with exactly one the app opens directly, and with
            // several the user picks from an action sheet.
            when (mapNameList.size) {
                0 -> Toast.makeText(context, "您未安装任何地图", Toast.LENGTH_SHORT).show()
                1 -> MapNavUtils.goNav(address, longitude, latitude, mapNameList[0], context)
                else -> {
                    // The sheet and its actions are created once, using the address and
                    // coordinates from that first tap.
                    if (actionSheetDialog == null) {
                        actionSheetDialog = ActionSheetDialog(activity)
                        for (mapName in mapNameList) {
                            actionSheetDialog?.addAction(mapName) {
                                MapNavUtils.goNav(address, longitude, latitude, mapName, context)
                            }
                        }
                    }
                    actionSheetDialog?.show()
                }
            }
        }
    }

    /**
     * 标题点击事件处理
     */
    private val fieldItemClickTitleHandler: ((FormFieldViewModel) -> Unit) = { fieldViewModel ->
        val externalLinkCfg = fieldViewModel.fieldModel.externalLinkCfg.toJSONObject()
        val url = externalLinkCfg.parseString("url")
        val cfg = externalLinkCfg.parseString("cfg")
        val targetUrl = ParametersHelper.getURLOfURLAndCfg(url, cfg, formValues)
        if (targetUrl.isNotEmpty()) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("ENTER_URL", targetUrl)
            startActivity(intent)
        } else {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
        }
    }

    /**
     * 分隔线点击事件处理
     */
    private val fieldSplitterOpenHandle: ((FormFieldViewModel) -> Unit) = {
        for (i in fieldList.indices) {
            val item = fieldList[i]
            if (item.index <= it.index) {
                continue
            }

            if (item.fieldModel.xtype == FieldType.SPLITTER && item.index > it.index) {
                break
            }

            item.isHiddenOfSplitter = !it.splitterIsOpen
        }

        refreshListView()
    }

    /**
     * 拨打电话处理
     */
    private val fieldCallHandle: ((FormFieldViewModel) -> Unit) = {
        if (it.fieldModel.isPhone || it.fieldModel.isFixedPhone) {
            callTelephone(it)
        }
    }

    private fun callTelephone(model: FormFieldViewModel) {
        val value = model.value?.toString() ?: ""
        // The number must match the phone pattern before a permission check or a dial is
        // attempted.
        if (value.isEmpty() || !PatternMatchHelper.matchPhoneNumber(value)) {
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)
            return
        }

        // Returns without dialing when the permission check reports it is not granted.
        if (!PermissionHelper.checkCallPhonePermission(activity, 0)) {
            return
        }

        // The virtual number is used only when both the account and the field enable it. The
        // actual number is sent as telB, and the server replies with the number to dial as telX.
        if (LoginHelper.accountModel.enableVirtualNumber && model.fieldModel.enableVirtualNumber) {
            val url = UrlHelper.getGetVirtualNumberUrl()
            val dataParam = HashMap<String, Any?>()
            dataParam["telB"] = value

            val progressDialog = WaitDialog.showProgressDialog(activity, "")
            HttpRequestHelper.requestOfBgThreadPost(url, dataParam) { isSuccess, rsb ->
                progressDialog.dismiss()

                // The server's msg is shown when present, and a generic failure message otherwise.
                if (!isSuccess || !JSONHelper.parseBoolean(rsb, "success")) {
                    val msg = JSONHelper.parseString(rsb, "msg")
                    Global.showMessage(if (msg.isNotEmpty()) msg else LanguagesHelper.hintFailedToGetVirtualTrumpet)
                    return@requestOfBgThreadPost
                }

                val telX = JSONHelper.parseString(rsb, "telX")
                // The call is placed only when optType is 1 and telX looks like a phone number.
                // Any other reply ends without a call or a message.
                if (JSONHelper.parseInt(rsb, "optType") == 1 && PatternMatchHelper.matchPhoneNumber(telX)) {
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$telX"))
                    startActivity(intent)
                }
            }

            return
        }

        // Without virtual numbers, the field value is dialed directly.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$value"))
        startActivity(intent)
    }

    /**
     * 字段联动处理
     */
    private val fieldSelectLinkageHandle: ((FormFieldViewModel) -> Unit) = {
        fieldSelectLinkage(it)
    }

    private fun fieldSelectLinkage(model: FormFieldViewModel) {
        // The first pass shows every mode-1 target again. The second pass then hides only the
        // targets whose condition matches the current value, so hiding always starts from a clean
        // state.
        for (fieldFilter in model.fieldModel.fieldFilters) {
            val linkageField = fieldFilter.parseString("linkageField")
            val mode = fieldFilter.parseInt("mode")
            val linkageModel1 = getFieldViewModel(linkageField) ?: continue
            if (mode == 1) {
                linkageModel1.isHiddenOfLinkage = false
            }
        }

        for (fieldFilter in model.fieldModel.fieldFilters) {
            val linkageField = fieldFilter.parseString("linkageField")
            val mode = fieldFilter.parseInt("mode")
            val value = model.value?.toString() ?: ""
            val conditionValue = fieldFilter.parseString("value")
            // A filter applies when the value equals its condition, or when the condition is "-1"
            // and the value is empty. For example, value "2" matches condition "2", and an empty
            // value matches "-1".
            if (value != conditionValue && (conditionValue != "-1" || value.isNotEmpty())) {
                continue
            }

            val linkageModel = getFieldViewModel(linkageField) ?: continue
            // isEmpty takes precedence over mode, so the target's value is cleared instead of the
            // target being hidden.
            if (fieldFilter.parseBoolean("isEmpty")) {
                setFieldValue(linkageModel, null)
            } else if (mode == 1) {
                linkageModel.isHiddenOfLinkage = true
            }
        }
        refreshListView()
    }
}
