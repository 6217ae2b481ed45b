/*
 * Builds an in-memory description of one business module from a JSON payload: its fields,
 * operations, views, menus and search settings, all read from keys under "data" once at
 * construction. Operations and views from the payload are merged with ones hard-coded per
 * moduleId, and lookups then go through operationMap and the lowercased viewMap. The set* methods
 * later add generated form views to that same viewMap, so callers reach them through containsView
 * and getViewModel like any other view. Apart from viewMap, every property is fixed once the
 * constructor finishes.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import org.json.JSONObject

/**
 * 业务模块
 */
class ModuleModel(val moduleId:String,data:JSONObject){

    /**
     * Properties are initialised top to bottom, so operationList has to stay above operationMap,
     * which is built from it.
     */
    val fieldList: List<JSONObject> = data.parseJSONArray("data.fields").toJSONList()
    val operationList: List<OperationModel> = parseOperationList(moduleId,data)
    /**
     * Filled in list order, so a hard-coded local operation, appended after the payload ones,
     * replaces a payload operation that has the same operationId.
     */
    val operationMap: Map<String, OperationModel>  = conversionOperationToMap(operationList)
    /**
     * Keys are lowercased viewIds. The map is mutable because the set* methods insert generated
     * views after construction, replacing any entry with the same key.
     */
    val viewMap: MutableMap<String, ViewModel> = parseViewMap(moduleId,data).toMutableMap()
    val menuList: List<MenuModel> = parseMenuList(moduleId,data)
    val dictFieldList: List<JSONObject> = data.parseJSONArray("data.dictFields").toJSONList() //字典搜索
    /**
     * Comma-joined full-text search field names, built by parseMohuStr.
     */
    val mohuStr: String = parseMohuStr(data)
    /**
     * Semicolon-separated "field:relField" pairs, turned into form values by
     * parseInitConditionsToInitValues.
     */
    val initConditions: String = data.parseString("data.initConditions") //初始化搜索
    val isExcludeEmp: Boolean = data.parseBoolean("data.isExcludeEmp")
    val isViewAllDeptData: Boolean = data.parseBoolean("data.isViewAllDeptData")
    val onlySearchOwner: Boolean = data.parseBoolean("data.onlySearchOwner")
    val empUpperAndLowerFields: String = data.parseString("data.empUpperAndLowerFields")
    val relEmpRangeSearchFieldName: String = data.parseString("data.relEmpRangeSearchFieldName")
    val empRangeFieldName: String = data.parseString("data.empRangeFieldName")
    val fixedParams: String = data.parseString("data.fixedParams")
    val isHistoryVerses: Boolean = data.parseBoolean("data.isHistoryVerses")

    /**
     * Returns the first entry whose "name" equals fieldName, or null if none matches. Options are
     * written into the result of clone(), not into the fieldList entry. Client-cached dictionary
     * fields take precedence over the express-company flag. A field with neither flag comes back
     * with its own options.
     */
    fun getField(fieldName: String):JSONObject? {
        for (fieldItem in fieldList) {
            val field = fieldItem.clone()
            if (fieldName == field.parseString("name")){
                if (field.parseBoolean("isCacheClient")) {
                    val dictId = field.parseString("dataDictId") //客户端缓存字典数据
                    val dict = CacheDataDictHelper.getCacheDataDict(dictId)
                    // When the cache has no dictionary for dictId, the field's own "options" array
                    // is used instead.
                    val options = dict?.optionList ?: field.parseJSONArray("options").toJSONList()
                    field.putAnyOfCrude("options",options.toJSONArray())
                }else if (field.parseBoolean("isExpressCompany")){
                    field.putAnyOfCrude("options",CacheDataDictHelper.getExpressCompanyOptions().toJSONArray())
                }

                return field
            }
        }
        return null
    }

    /**
     * An empty name returns null without scanning. Otherwise the result is the "text" of the first
     * field whose "name" matches, or null.
     */
    fun getFieldTitle(fieldName: String): String? {
        if (fieldName.isEmpty()){
            return null
        }
        for (fieldItem in fieldList) {
            if (fieldName == fieldItem.parseString("name")){
                return fieldItem.parseString("text")
            }
        }
        return null
    }

    /**
     * The id is lowercased to match the viewMap keys, so "OutsiteRecordSignOn" finds
     * "outsiterecordsignon".
     */
    fun containsView(viewId: String): Boolean {
        return viewMap.containsKey(viewId.toLowerCase())
    }

    fun getViewModel(viewId: String): ViewModel? {
        return viewMap[viewId.toLowerCase()]
    }

    fun getOperationModel(operationId: String): OperationModel? {
        // Removes moduleId wherever it occurs when operationId starts with it, then removes every
        // underscore. For example, moduleId "customer" and "customer_scan_card" become "scancard".
        // The result must equal an OperationModel's operationId exactly for the lookup to succeed.
        var opid = if (operationId.startsWith(moduleId)) operationId.replace(moduleId,"") else operationId
        while (opid.contains("_")){
            opid = opid.replace("_","")
        }
        return operationMap[opid]
    }

    /**
     * 转换初始化搜索
     */
    fun parseInitConditionsToInitValues(recordData: JSONObject): JSONObject? {
        // Builds initial form values from the current record. For example, initConditions
        // "customer:id" reads the record's "id" and stores it under "customer.id". Returns null
        // when initConditions is empty or when no pair produced a value.
        if (initConditions.isEmpty()){
            return null
        }
        val initValues = JSONObject()
        for (item in initConditions.split(";")) {
            val fieldNames = item.split(":")
            // Entries without exactly one colon, such as "a" or "a:b:c", are skipped.
            if (fieldNames.size != 2){
                continue
            }
            var field = fieldNames[0]
            val relFieldName = fieldNames[1]
            // A source that is an id forces the target key to end in ".id". So "owner:id" and
            // "owner:owner.id" both write to "owner.id", and "owner.id:id" is left unchanged.
            if (relFieldName == "id" || relFieldName.endsWith(".id")) {
                if (!field.endsWith(".id")) {
                    field = "$field.id"
                }
            }
            val obj = recordData.parseAny(relFieldName)
            // The record value is copied only when its string form is non-empty. Otherwise a
            // numeric source such as "owner:5" stores the literal 5, and any other source adds
            // nothing.
            if (obj.toString().isNotEmpty()) {
                initValues.putAny(field, obj)
            }else {
                if (relFieldName.toIntOrNull() != null){
                    initValues.putAny(field, relFieldName.toIntOrNull()?:0)
                }
            }
        }
        // keys().hasNext() is true only if at least one pair was stored above.
        return if (initValues.keys().hasNext()) initValues else null
    }

    //region createFields 创建字段

    /**
     * 创建 客户->转移->转移页面viewId
     */
    fun setViewOfCustomerTransferObject(data: JSONObject){
        // The "data" array is embedded as is, as the items of the transferModules multiselect
        // field.
        val modules = data.parseJSONArray("data")
        // Labels come from LanguagesHelper at call time. The resulting view is stored under
        // "customermtransferobject", replacing any earlier one.
        val json = "{\"viewId\":\"customerMTransferObject\",\"title\":\"${LanguagesHelper.uiFormCustomerTransfer}\",\"fieldset\":" +
                "[{\"label\":\"${LanguagesHelper.uiFormEmployee}\",\"name\":\"owner.name\",\"xtype\":\"selectListField\",\"moduleId\": \"employee\",\"viewId\": \"EmployeeMlist\",\"required\": true}," +
                "{\"label\":\"${LanguagesHelper.uiFormTransferAttachedObject}\",\"name\":\"transferModules\",\"xtype\":\"multiselectField\"," +
                "\"items\":$modules,\"isSubmitItemArray\": true}]}"
        val viewModel = ViewModel(moduleId, json.toJSONObject())
        // The !! throws if ViewModel yields no viewId. Lowercasing the key keeps it reachable
        // through containsView and getViewModel.
        viewMap[viewModel.viewId!!.toLowerCase()] = viewModel
    }

    /**
     * 创建 数据修改->数据修改页面viewId
     */
    fun setViewOfDataModify(sourceTitle: String, sourceFieldSet: List<JSONObject>, dataModifyFieldSet: List<JSONObject>) {
        // Copied into a new list so that the caller's sourceFieldSet list itself is not extended.
        val fieldSet = ArrayList<JSONObject>(sourceFieldSet)
        // With no modify fields, the view holds only the source fields. Otherwise the "start" and
        // "end" splitters are both appended before the modify fields, and each modify field object
        // passed in is itself marked isAddDataModify.
        if (dataModifyFieldSet.isNotEmpty()){
            fieldSet.add("{\"label\":\"${LanguagesHelper.uiFormDataChange}\",\"name\":\"start\",\"xtype\":\"splitter\",\"defExpanded\":true}".toJSONObject())
            fieldSet.add("{\"label\":\"\",\"name\":\"end\",\"xtype\":\"splitter\"}".toJSONObject())
            for (item in dataModifyFieldSet) {
                item.putAnyOfCrude("isAddDataModify",true)
            }
            fieldSet.addAll(dataModifyFieldSet)
        }

        // The viewId is getSmallHumpModuleId(moduleId) followed by "MCDataModify", and the map key
        // is its lowercased form.
        val json = "{\"viewId\":\"${ModuleHelper.getSmallHumpModuleId(moduleId)}MCDataModify\",\"title\":\"$sourceTitle\",\"fieldset\":${fieldSet.toJSONArray()}}"
        val viewModel = ViewModel(moduleId, json.toJSONObject())
        viewMap[viewModel.viewId!!.toLowerCase()] = viewModel
    }

    /**
     * 流程->可完成任务->填写意见页面viewId
     */
    fun setViewOfCompleteTask(conditionData: JSONObject) {
        // Fields are added in a fixed order: audit result select, then an optional rollback-node
        // select, then the opinion text area.
        val fieldSet = ArrayList<JSONObject>()
        // "condition" holds [value, text] pairs that become the audit result options. Entries of
        // any other length are skipped.
        val condition = conditionData.parseJSONArray("condition")
        val options = ArrayList<JSONObject>()
        var isRollBackNode = false
        for (i in 0 until condition.length()) {
            val item = condition.optJSONArray(i).toStringList()
            if (item.size == 2) {
                options.add("{\"value\":\"${item[0]}\",\"text\":\"${item[1]}\"}".toJSONObject())
                // The rollback-node select is added only when some condition value is exactly
                // "fixedRollBack_回退".
                if (item[0] == "fixedRollBack_回退") {
                    isRollBackNode = true
                }
            }
        }
        // The fieldFilters name rollBackActivityId, which is the select added below for rollback
        // nodes, with mode 1 and the given values.
        fieldSet.add(("{\"label\":\"${LanguagesHelper.uiFormAuditingResult}\",\"name\":\"audit_result_\",\"xtype\":\"selectField\",\"options\":${options.toJSONArray()},\"required\":true,\"linkage\":true," +
                "\"fieldFilters\":[{\"linkageField\":\"rollBackActivityId\",\"mode\":1,\"value\":\"通过\"}," +
                "{\"linkageField\":\"rollBackActivityId\",\"mode\":1,\"value\":\"fixedAuditResult_不通过\"}]}").toJSONObject())
        if (isRollBackNode) {
            // This is a separate options list for the rollback select, read from rollBackUserTasks
            // [value, text] pairs. An empty array gives a required select with no options.
            val rollBackUserTasks = conditionData.parseJSONArray("rollBackUserTasks")
            val options = ArrayList<JSONObject>()
            for (i in 0 until rollBackUserTasks.length()) {
                val item = rollBackUserTasks.optJSONArray(i).toStringList()
                if (item.size == 2) {
                    options.add("{\"value\":\"${item[0]}\",\"text\":\"${item[1]}\"}".toJSONObject())
                }
            }
            fieldSet.add("{\"label\":\"${LanguagesHelper.uiFormRollBackNode}\",\"name\":\"rollBackActivityId\",\"xtype\":\"selectField\",\"options\":${options.toJSONArray()},\"required\":true}".toJSONObject())
        }
        fieldSet.add("{\"label\":\"${LanguagesHelper.uiFormAuditingOpinion}\",\"name\":\"comment\",\"xtype\":\"textBigAreaField\"}".toJSONObject())

        // The view is stored under "mytaskwfmcompletetask" whatever the moduleId, replacing any
        // earlier one.
        val json = "{\"viewId\":\"myTaskWFMCompleteTask\",\"title\":\"${LanguagesHelper.uiFormAuditingOpinion}\",\"fieldset\":${fieldSet.toJSONArray()}}"
        val viewModel = ViewModel(moduleId, json.toJSONObject())
        viewMap[viewModel.viewId!!.toLowerCase()] = viewModel
    }

    //endregion

    //region parse 解析数据列表

    private fun parseOperationList(moduleId: String,data: JSONObject): List<OperationModel> {
        // Payload operations come first, followed by the hard-coded ones for this moduleId. This
        // order decides which entry wins in operationMap.
        val operationList = ArrayList<OperationModel>()
        val array = data.parseJSONArray("data.operation")
        for (item in array.toJSONList()) {
            operationList.add(OperationModel(moduleId,item))
        }
        for (localOperation in getLocalOperationList(moduleId)) {
            operationList.add(localOperation)
        }
        return operationList
    }

    private fun conversionOperationToMap(operationList: List<OperationModel>): Map<String, OperationModel> {
        val operationMap = mutableMapOf<String, OperationModel>()
        for (item in operationList) {
            operationMap[item.operationId] = item
        }
        return operationMap
    }

    /**
     * Unlike operations, payload views win here: a local view is added only when no payload view
     * already has the same lowercased id.
     */
    private fun parseViewMap(moduleId: String,data: JSONObject): Map<String, ViewModel>{
        val viewMap = mutableMapOf<String, ViewModel>()
        val array = data.parseJSONArray("data.view")
        for (item in array.toJSONList()) {
            val viewModel = ViewModel(moduleId,item)
            viewMap[viewModel.viewId!!.toLowerCase()] = viewModel
        }
        for (localView in getLocalViewList(moduleId)) {
            if (!viewMap.containsKey(localView.viewId!!.toLowerCase())){
                viewMap[localView.viewId!!.toLowerCase()] = localView
            }
        }
        return viewMap
    }

    /**
     * Creates one MenuModel per "data.menu" entry, in payload order.
     */
    private fun parseMenuList(moduleId: String,data: JSONObject): List<MenuModel>{
        val menuList = ArrayList<MenuModel>()
        val array = data.parseJSONArray("data.menu")
        for (item in array.toJSONList()) {
            menuList.add(MenuModel(moduleId,item))
        }
        return menuList
    }

    /**
     * 全文搜索相关字段
     */
    private fun parseMohuStr(data: JSONObject): String{
        // For example, ["name","phone"] gives "name,phone", and an empty array gives "".
        val array = data.parseJSONArray("data.mohu")
        var fieldStr = ""
        for (fieldName in array.toStringList()) {
            if (!fieldStr.isEmpty()) {
                fieldStr += ","
            }
            fieldStr += fieldName
        }
        return fieldStr
    }

    /**
     * 本地定义的操作
     */
    private fun getLocalOperationList(moduleId: String): List<OperationModel> {
        val operationList = ArrayList<OperationModel>()

        // Modules not listed get no local operations. "customer" and "contact" share scanCard, and
        // four modules share scan.
        when (moduleId) {
            "notify" -> {
                operationList.add(OperationModel(moduleId,"{\"id\":\"toRead\",\"text\":\"${LanguagesHelper.operationToRead}\",\"optRecords\":\"many\",\"userOptConditions\":[{\"name\":\"已置为已读\",\"userOptConditionDetail\":[{\"fieldName\":\"isRead\",\"operator\":\"==\",\"value\":\"true\"}]}]}".toJSONObject()))
            }
            "outsite_record" -> { //外勤-拍照
                operationList.add(OperationModel(moduleId,"{\"id\":\"addPhoto\",\"text\":\"${LanguagesHelper.operationAdd}\"}".toJSONObject()))
            }
            "customer","contact" -> { //客户-扫描
                operationList.add(OperationModel(moduleId,"{\"id\":\"scanCard\",\"text\":\"${LanguagesHelper.operationScanCard}\"}".toJSONObject()))
            }
            "serial_no","device_archive","repair_task","maintain_task" -> { //扫描
                operationList.add(OperationModel(moduleId,"{\"id\":\"scan\",\"text\":\"${LanguagesHelper.operationScan}\"}".toJSONObject()))
            }
            "my_task_wf" -> { //批量认领、批量审批
                operationList.add(OperationModel(moduleId,"{\"id\":\"claimTask\",\"text\":\"${LanguagesHelper.operationBatchClaim}\",\"auto\":true,\"isCustom\":true,\"optType\":\"update\",\"optRecords\":\"many\",\"showWin\":true,\"autodisabled\":true}".toJSONObject()))
                // mobileVw matches the id of the batch-audit view that getLocalViewList defines
                // for "my_task_wf".
                operationList.add(OperationModel(moduleId,"{\"id\":\"completeTask\",\"text\":\"${LanguagesHelper.operationBatchAudit}\",\"auto\":true,\"isCustom\":true,\"optType\":\"update\",\"optRecords\":\"many\",\"showWin\":true,\"submitUrl\":\"myTaskWF/batchAudit\",\"autodisabled\":true,\"mobileVw\":\"mytaskwfmbatchcompletetask\"}".toJSONObject()))
            }
        }
        return operationList
    }

    /**
     * 本地定义的视图
     */
    private fun getLocalViewList(moduleId: String): List<ViewModel> {
        val viewList = ArrayList<ViewModel>()

        // Modules not listed get no local views. These viewIds are already lowercase, so they
        // match the map keys directly.
        when (moduleId) {
            "outsite_record" -> {//外勤
                // The three outsite_record views share one fieldset of remark, location and up to
                // four photos. They differ only in viewId and title.
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"outsiterecordsignon\",\"title\":\"${LanguagesHelper.uiFormSignOn}\",\"fieldset\":[{\"label\":\"${LanguagesHelper.uiFormRemark}\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"${LanguagesHelper.uiFormLocation}\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}".toJSONObject()))
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"outsiterecordsignout\",\"title\":\"${LanguagesHelper.uiFormSignOut}\",\"fieldset\":[{\"label\":\"${LanguagesHelper.uiFormRemark}\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"${LanguagesHelper.uiFormLocation}\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}".toJSONObject()))
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"outsiterecordmcphotolist\",\"title\":\"${LanguagesHelper.uiListPhotoList}\",\"fieldset\":[{\"label\":\"${LanguagesHelper.uiFormRemark}\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"${LanguagesHelper.uiFormLocation}\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}".toJSONObject()))
            }
            "notify" -> { //提醒
                // Its labels are fixed literals, not LanguagesHelper entries, unlike the title.
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"notifymclist\",\"title\":\"${LanguagesHelper.uiListRemindMessage}\",\"viewStyle\":2,\"fieldset\":[{\"label\":\"主题\",\"name\":\"subject\",\"xtype\":\"textfield\",\"submitValue\":true},{\"label\":\"内容\",\"name\":\"content\",\"xtype\":\"textAreaField\",\"submitValue\":true},{\"label\":\"是否已读\",\"name\":\"isRead\",\"xtype\":\"togglefield\",\"submitValue\":true},{\"label\":\"创建时间\",\"name\":\"dateCreated\",\"xtype\":\"timeField\",\"pageType\":\"datetimefield\",\"dateFormat\":\"m-d H:i\",\"submitValue\":true,\"disabled\":true},{\"label\":\"模块名称\",\"name\":\"module.moduleName\",\"xtype\":\"textfield\",\"submitValue\":true}]}".toJSONObject()))

            }
            "my_task_wf" -> {
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"mytaskwfmlist\",\"title\":\"${LanguagesHelper.uiListAuditList}\",\"viewStyle\":4,\"isFullTitle\":false,\"fieldset\":[{\"label\":\"单据名称\",\"name\":\"processDefName\",\"xtype\":\"textfield\"},{\"label\":\"申请人\",\"name\":\"applyUserName\",\"xtype\":\"textfield\"},{\"label\":\"创建时间\",\"name\":\"createTime\",\"xtype\":\"timefield\"},{\"label\":\"描述\",\"name\":\"description\",\"xtype\":\"textfield\"}]}".toJSONObject()))
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"mytaskwfmview\",\"title\":\"${LanguagesHelper.uiFormTaskView}\",\"fieldset\":[{\"label\":\"${LanguagesHelper.uiFormName}\",\"name\":\"name\",\"xtype\":\"textfield\"},{\"label\":\"${LanguagesHelper.uiFormStartTime}\",\"name\":\"startTime\",\"xtype\":\"timefield\"},{\"label\":\"${LanguagesHelper.uiFormEndTime}\",\"name\":\"endTime\",\"xtype\":\"timefield\"},{\"label\":\"${LanguagesHelper.uiFormDuration}\",\"name\":\"durationInMillis\",\"xtype\":\"timefield\",\"transformTimeStamp\":true},{\"label\":\"${LanguagesHelper.uiFormOwner}\",\"name\":\"owner.name\",\"xtype\":\"textfield\"},{\"label\":\"${LanguagesHelper.uiFormAssignee}\",\"name\":\"assigneeName\",\"xtype\":\"textfield\"},{\"label\":\"${LanguagesHelper.uiFormAuditingResult}\",\"name\":\"auditResult\",\"xtype\":\"textfield\"}]}".toJSONObject()))
                // The isPass options carry numeric values: 0 for sheetNotAdopt and 1 for
                // sheetAdopt.
                viewList.add(ViewModel(moduleId,"{\"viewId\":\"mytaskwfmbatchcompletetask\",\"title\":\"${LanguagesHelper.operationBatchAudit}\",\"fieldset\":[{\"label\":\"${LanguagesHelper.uiFormAuditingResult}\",\"name\":\"isPass\",\"xtype\":\"selectField\",\"required\":true,\"options\":[{\"value\":0,\"text\":\"${LanguagesHelper.sheetNotAdopt}\"},{\"value\":1,\"text\":\"${LanguagesHelper.sheetAdopt}\"}]},{\"label\":\"${LanguagesHelper.uiFormAuditingOpinion}\",\"name\":\"comment\",\"xtype\":\"textBigAreaField\"}]}".toJSONObject()))
            }
        }
        return viewList
    }

    //endregion

}
