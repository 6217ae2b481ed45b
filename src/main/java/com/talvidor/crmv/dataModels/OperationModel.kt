/*
 * Wraps one operation (action) configuration of a module, reading every field from the given JSON
 * once at construction. The operation type comes from optType or, failing that, from an id cleaned
 * of the module prefix and underscores. The other methods turn the stored configuration strings
 * into request parameters or initial values, or decide whether the operation is disabled for a
 * record. That check runs either on the server (isForbiddenOfService) or locally (isForbidden,
 * calculateRowEditViewId) through shared comparison helpers. Values such as "me" and "authToken"
 * are resolved from LoginHelper.accountModel at call time.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper

import java.util.Date

import javax.script.ScriptEngineManager
import javax.script.ScriptException

import org.json.JSONObject

/**
 * Properties are initialised top to bottom from data, and data itself is not kept, so each later
 * change to the JSON is not seen.
 */
class OperationModel(val moduleId: String, data: JSONObject) {

    /**
     * The first seven values come straight from optType strings; all others are chosen by
     * parseOptTypeOfId from the cleaned operation id.
     */
    enum class OperationType{
        ADD, UPDATE, CONFIRM, COPY, DELETE, OCR, OUT_PAGE, OTHER,
        CONFIRM_UPDATE, SELECT_RECORD, SHARE, TRANSFER, APPLY, APPLY_AUDIT, ALLOCATION, RECOVER,
        DATA_MODIFY, EDIT_DATA_MODIFY, INSERT, TASK, REVIEW, COMMENT_LIST, PHOTOGRAPH, OUTSIDE_RECORD,
        LOOK_OBJECT_DATA, AUDIT_PROCESS_CHART, LOCATION, TRANSPORT_LOCUS, LINK_VIEW, PRINT_MODEL
    }

    companion object {
        /**
         * The operation id sent when a my-task audit is submitted (the "completeTask" operation).
         */
        const val AUDITING_OPERATION_ID = "completeTask"
    }

    /**
     * ONE is also the fallback when optRecords is missing or unrecognised.
     */
    enum class OperationRecordType{
        ONE, MANY
    }

    val text = data.parseString("text") //文本
    /**
     * The raw id is kept as given; it is this value, not operationId, that is sent as optId in
     * isForbiddenOfService.
     */
    val id = data.parseString("id")
    /**
     * Must stay declared before optType: parseOptType can fall through to parseOptTypeOfId, which
     * reads operationId, and moving this line below optType would have it read before it is set.
     */
    val operationId = parseId(moduleId, data)
    val userOptConditions = data.parseJSONArray("userOptConditions").toJSONList() //禁用条件
    val enableMobile = data.parseBoolean("enableMobile")
    val optType = parseOptType(data)
    val submitUrl = data.parseString("submitUrl")
    /**
     * Read from the "moduleId" key of the operation JSON, so it can differ from the constructor's
     * moduleId.
     */
    val viewModuleId = data.parseString("moduleId")
    val viewViewId = data.parseString("mobileVw")
    val confirmText = data.parseString("confirmText") //确认文本
    val updateField = data.parseString("updateField") //字段赋值模式
    val initConditions = data.parseString("initConditions") //初始化判断条件
    val popupCondition = data.parseString("popupCondition") //弹出视图的判断条件
    val showWin = data.parseBoolean("showWin")
    val auto = data.parseBoolean("auto")
    val isCustom = data.parseBoolean("isCustom")
    val optRecordType = parseOptRecordType(data)
    val autoDisabled = data.parseBoolean("autodisabled") //默认禁用判断
    val ocrType = data.parseInt("ocrType") //OCR类型

    /**
     * Example: moduleId "crm_order" and id "crm_order_share" gives "_share" after the prefix check
     * and then "share". replace removes every occurrence of moduleId, not just the leading one,
     * and the loop's first replace already removes all underscores.
     */
    private fun parseId(moduleId: String, data: JSONObject): String{
        var id = data.parseString("id")
        if (id.startsWith(moduleId))
            id = id.replace(moduleId, "")
        while (id.contains("_"))
            id = id.replace("_", "")
        return id
    }

    private fun parseOptType(data: JSONObject): OperationType{
        // Any other value, including an empty or missing optType, falls through to the id-based
        // lookup.
        return when (data.parseString("optType")){
            "outPage" -> OperationType.OUT_PAGE
            "update" -> OperationType.UPDATE
            "add" -> OperationType.ADD
            "del" -> OperationType.DELETE
            "ocr" -> OperationType.OCR
            "copy" -> OperationType.COPY
            "confirm" -> OperationType.CONFIRM
            else -> parseOptTypeOfId()
        }
    }

    /**
     * Any other optType is told by the operation id, as the record screen dispatches it. Ids that
     * map to none of these stay OTHER.
     */
    private fun parseOptTypeOfId(): OperationType{
        // This suffix test is case-insensitive and runs before the exact, case-sensitive matches
        // below, e.g. "CustomerDataModifyRequest" gives DATA_MODIFY.
        if (operationId.lowercase().endsWith("datamodifyrequest")) return OperationType.DATA_MODIFY
        return when (operationId){
            "receiveTask", "refuseTask", "fetch" -> OperationType.CONFIRM_UPDATE
            "allocate" -> OperationType.SELECT_RECORD
            "share" -> OperationType.SHARE
            "transfer" -> OperationType.TRANSFER
            "apply" -> OperationType.APPLY
            "applyaudit" -> OperationType.APPLY_AUDIT
            "allocation" -> OperationType.ALLOCATION
            "recover" -> OperationType.RECOVER
            "editDataModify" -> OperationType.EDIT_DATA_MODIFY
            "follow", "financeincome", "revisit", "createfareclaims", "feedback" -> OperationType.INSERT
            "task" -> OperationType.TASK
            "review" -> OperationType.REVIEW
            "commentList" -> OperationType.COMMENT_LIST
            "photo" -> OperationType.PHOTOGRAPH
            "signout", "reach", "depart", "sign" -> OperationType.OUTSIDE_RECORD
            "lookObjectData" -> OperationType.LOOK_OBJECT_DATA
            "auditchart" -> OperationType.AUDIT_PROCESS_CHART
            "location" -> OperationType.LOCATION
            "transportLocus" -> OperationType.TRANSPORT_LOCUS
            "linkview" -> OperationType.LINK_VIEW
            "printmodel", "exportbjdc", "exportnbbj", "exportpjqd" -> OperationType.PRINT_MODEL
            else -> OperationType.OTHER
        }
    }

    private fun parseOptRecordType(data: JSONObject): OperationRecordType{
        // Matching is exact, so "Many" or a missing key both give ONE.
        return when (data.parseString("optRecords")){
            "many" -> OperationRecordType.MANY
            "one" -> OperationRecordType.ONE
            else -> OperationRecordType.ONE
        }
    }

    /**
     * 根据字段赋值配置解析参数
     */
    fun parseUpdateFieldParameters(): Map<String, Any>{
        // updateField holds a JSON array of objects with fieldName, fieldValue and dbType; an
        // empty string yields an empty map without parsing.
        val parameters = mutableMapOf<String, Any>()
        if (updateField == "") return parameters
        val array = updateField.toJSONArray()
        array.toJSONList().forEach { updateMap ->
            var key = updateMap.parseString("fieldName")
            var value = updateMap.parseString("fieldValue")
            val dbType = updateMap.parseString("dbType")
            // "me" stands for the logged-in account: the key is cut at its first dot, e.g.
            // "owner.id" becomes "owner", and the value becomes the account id as text.
            if (value == "me"){
                key = key.split(".").first()
                value = LoginHelper.accountModel.id.toString()
            }
            // Entries with an empty name or value are dropped; a repeated name overwrites the
            // earlier entry.
            if (key.isNotEmpty() && value.isNotEmpty()){
                // A Date field configured as "true" is filled with the current time in the default
                // pattern instead of the literal text.
                if (dbType == "java.util.Date" && value == "true")
                    parameters[key] = Date().toStringOfDefaultPattern()
                else
                    parameters[key] = value
            }
        }
        return parameters
    }

    /**
     * 根据初始化判断条件解析为initValue
     */
    fun parseInitConditionsToInitValues(recordData: JSONObject, ocrData: JSONObject? = null): JSONObject?{
        // initConditions is a ";"-separated list of "key:value" pairs; an empty string returns
        // null at once.
        if (initConditions == "") return null
        val initValues = JSONObject()
        val conditions = initConditions.split(";")
        conditions.forEach { condition ->
            val conditionList = condition.split(":")
            // Pairs that do not split into exactly two parts, such as one with no colon or with a
            // time like "12:00" in the value, are skipped.
            if (conditionList.count() != 2) return@forEach
            var (key, value) = condition.split(":")
            // An id reference gets ".id" appended to the key, e.g. "customer:id" gives key
            // "customer.id"; keys already ending in ".id" are left alone.
            if ((value == "id" || value.endsWith(".id")) && !key.endsWith(".id"))
                key += ".id"
            // The value is first tried as a path into recordData; only when that resolves to an
            // empty string do the numeric and OCR fallbacks apply.
            val recordValue = recordData.parseAny(value)
            if (recordValue.toString() != "")
                initValues.putAny(key, recordValue)
            else if (value.toIntOrNull() != null)
                // Example: "status:3" where recordData has no "3" field stores the number 3 under
                // "status".
                initValues.putAny(key, value.toIntOrNull() ?: 0)
            else if (value.startsWith("$") && ocrData != null){
                val ocrValue = ocrData.parseString(value.removePrefix("$"))
                if (ocrValue.isNotEmpty()) initValues.putAny(key, ocrValue)
            }
        }
        // Returns null both when nothing is configured and when no pair resolved, so callers see
        // one signal for "no initial values".
        if (!initValues.keys().hasNext()) return null
        return initValues
    }

    /**
     * 根据初始化判断条件解析为Parameters
     */
    fun parseInitConditionsToParameters(recordData: JSONObject): Map<String, Any>{
        // Same "key:value;..." format as parseInitConditionsToInitValues, but keys get no ".id"
        // suffix and there is no OCR lookup.
        if (initConditions == "") return emptyMap()
        val parameters = mutableMapOf<String, Any>()
        val conditions = initConditions.split(";")
        conditions.forEach { condition ->
            val conditionList = condition.split(":")
            if (conditionList.count() != 2) return@forEach
            val (key, value) = condition.split(":")
            // The literal value "authToken" is replaced by the current login token rather than
            // looked up in the record.
            if (value == "authToken"){
                parameters[key] = LoginHelper.accountModel.authToken
                return@forEach
            }
            val recordValue = recordData.parseAny(value)

            if (recordValue.toString() != "")
                parameters[key] = recordValue
            else if (value.toIntOrNull() != null)
                parameters[key] = value.toIntOrNull() ?: 0
        }
        return parameters
    }

    /**
     * 判断操作是否被禁用
     * @param record 数据
     * @param response 返回数据，true：禁用操作；false：未禁用，可用
     */
    fun isForbiddenOfService(record: JSONObject, response: (isForbidden: Boolean) -> Unit){
        // With no disable conditions the answer is false without any network call.
        if (userOptConditions.isEmpty()){
            response(false)
            return
        }

        // The server identifies the record by its id, the module in underscored form and the raw
        // operation id.
        val parameters = mapOf<String, Any>(
                "id" to record.parseString("id"),
                "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId),
                "optId" to id
        )
        // A failed request reports the operation as not forbidden; on success the boolean "res"
        // field of the reply is passed on.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getOperationDisableValidation(), parameters){ success, data ->
            if (success){
                response(data.parseBoolean("res"))
            }
            else
                response(false)
        }
    }

    /**
     * 根据禁用条件在本地判断操作是否被禁用
     * @param recordData 数据
     * @return true：禁用操作；false：未禁用，可用
     */
    fun isForbidden(recordData: JSONObject): Boolean =
        if (userOptConditions.isEmpty())
            false
        else{
            // Conditions are OR-ed and the details inside one condition are AND-ed: the first
            // condition whose every detail holds makes the result true.
            var result = false
            loop@ for (userOptCondition in userOptConditions){
                val details = userOptCondition.parseJSONArray("userOptConditionDetail").toJSONList()
                // A condition with no details is skipped, so it can never disable the operation.
                if (details.isEmpty()) continue
                var conditionCount = details.count()
                for (detail in details) {
                    if (conditionJudge(detail, recordData))
                        conditionCount --
                    else{
                        // One failing detail abandons this condition and moves to the next; with
                        // two details, true then false, the count stays at 1 and is never checked.
                        continue@loop
                    }
                }
                if(conditionCount == 0){
                    result = true
                    break@loop
                }
            }
            result
        }

    /**
     * 判断可以显示 编辑弹窗 的 表格行
     * @param rowData 表格行
     * @return viewId，如果为空表示没有弹窗
     */
    fun calculateRowEditViewId(rowData: JSONObject): String =
        if (popupCondition == "")
            ""
        else{
            // popupCondition holds a JSON array of objects, each with a viewId and a condition
            // list; the first entry whose conditions all hold wins.
            val popupConditions = popupCondition.toJSONArray().toJSONList()
            if (popupConditions.isEmpty())
                ""
            else{
                var editViewId: String = ""
                loop@ for (popupCon in popupConditions){
                    val viewId: String = popupCon.parseString("viewId")
                    val conditions = popupCon.parseJSONArray("condition").toJSONList()

                    // Entries lacking a viewId or conditions are ignored rather than treated as
                    // always matching.
                    if (viewId.isNotEmpty() && conditions.isNotEmpty()){
                        var countResult = 0
                        for (con in conditions){
                            if (calculateRowConditionItemJudge(con, rowData))
                                countResult ++
                            else
                                break
                        }

                        // countResult equals the list size only if no item failed, because the
                        // inner loop breaks at the first false.
                        if (countResult == conditions.count()){
                            editViewId = viewId
                            break@loop
                        }
                        else
                            continue@loop
                    }
                }
                editViewId
            }
        }

    /**
     * Types "1", "2" and "4" compare a row field against a value, type "3" evaluates a formula,
     * and any other type is false.
     */
    private fun calculateRowConditionItemJudge(conditionItem: JSONObject, rowData: JSONObject): Boolean {
        val type = conditionItem.parseString("type")
        return when (type) {
            "1", "2", "4" -> {
                val fieldName = conditionItem.parseString("fieldName")
                val paramField = conditionItem.parseString("paramField")
                var paramValue = conditionItem.parseString("paramValue")
                val opt = conditionItem.parseString("opt")
                val dbType = conditionItem.parseString("dbType")
                val isDiff = conditionItem.parseBoolean("isDiff")

                var mainValue = rowData.parseString(fieldName)
                // Type "2" takes the comparison value from another row field named by paramField
                // instead of the fixed paramValue.
                if (type == "2")
                    paramValue = JSONHelper.parseString(rowData, paramField)
                // Date values are reformatted to the default pattern so both sides compare in one
                // format; an unparsable date makes the item false.
                if (mainValue.isNotEmpty() && dbType == "java.util.Date"){
                    val date: Date = DateHelper.stringToDateOfServiceFormat(mainValue) ?: return false
                    mainValue = date.toStringOfDefaultPattern()
                }
                if (type == "2" && paramValue.isNotEmpty() && dbType == "java.util.Date"){
                    val date: Date = DateHelper.stringToDateOfServiceFormat(paramValue) ?: return false
                    paramValue = date.toStringOfDefaultPattern()
                } else if (type == "4" && dbType == "java.util.Date"){
                    paramValue = Date().toStringOfDefaultPattern()
                }
                // In difference mode the row date minus the other date becomes the left side, and
                // diffValue becomes the right side.
                if (isDiff && dbType == "java.util.Date"){ //差值
                    val mainDate = mainValue.toDateOfYmdHmsFormat() ?: return false
                    val paramDate = paramValue.toDateOfYmdHmsFormat() ?: return false
                    val dateKind = conditionItem.parseString("dateKind")
                    paramValue = conditionItem.parseString("diffValue")
                    val diffSeconds = (mainDate.time - paramDate.time) / 1000
                    var diffDate = mainValue
                    if(dateKind == "day") {
                        // Whole days divide exactly, partial days round up: 90000 s (25 h) gives 1
                        // + 1 = 2, and -3600 s gives floorDiv -1 + 1 = 0.
                        diffDate = if ((diffSeconds % (24 * 3600)).toInt() == 0) {
                            (diffSeconds / (24 * 3600)).toString()
                        } else
                            (diffSeconds.floorDiv(24 * 3600L) + 1).toString()
                    }else if(dateKind == "week"){
                        diffDate = if ((diffSeconds % (7 * 24 * 3600)).toInt() == 0) {
                            (diffSeconds / (7 * 24 * 3600)).toString()
                        } else
                            (diffSeconds.floorDiv(7 * 24 * 3600L) + 1).toString()
                    }else if(dateKind == "month"){
                        // Month difference counts calendar months only, ignoring the day, so Jan
                        // 31 to Feb 1 gives 1.
                        diffDate = ((mainDate.dateYear() - paramDate.dateYear()) * 12 + (mainDate.dateMonth() - paramDate.dateMonth())).toString()

                    }else if(dateKind == "year"){
                        diffDate = (mainDate.dateYear() - paramDate.dateYear()).toString()
                    }
                    // An unrecognised dateKind leaves the reformatted date here, which is then
                    // compared against diffValue.
                    mainValue = diffDate
                }


                // Both sides must be non-empty; a row lacking the field never satisfies any
                // operator, including "!=".
                mainValue.isNotEmpty() && paramValue.isNotEmpty() &&
                        disableConditionJudge(mainValue, paramValue, opt)
            }
            "3" -> {
                // formula is itself a JSON string holding the expression and a comma-separated
                // list of row field names used in it.
                val formula = conditionItem.parseString("formula")
                if (formula.isEmpty())
                    false
                else{
                    val jsonObj = formula.toJSONObject()
                    var mFormula = jsonObj.parseString("formula")
                    val formulaParams = jsonObj.parseString("formulaParams")

                    if (mFormula.isEmpty() || formulaParams.isEmpty())
                        false
                    else{
                        // Each listed field is replaced by its row value, with empty values taken
                        // as "0", turned into a script literal.
                        val literals = formulaParams.split(",").filter { it.isNotEmpty() }.associateWith {
                            var field = rowData.parseString(it)
                            if (field.isEmpty())
                                field = "0"
                            toScriptLiteral(field)
                        }
                        if (literals.isNotEmpty()) {
                            // Longer names are tried first and the lookarounds stop matches inside
                            // longer words: params "a,ab" with ab=5, a=2 turn "ab>a" into "5>2".
                            val names = literals.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
                            mFormula = Regex("(?<!\\w)($names)(?!\\w)").replace(mFormula) { literals.getValue(it.value) }
                        }
                        val engine = ScriptEngineManager().getEngineByName("rhino")
                        // A script error is printed and becomes an empty result, which counts as
                        // false.
                        val result: String = try {
                            engine.eval(mFormula).toString()
                        } catch (e: ScriptException) {
                            e.printStackTrace()
                            ""
                        }
                        // Only an empty result, "0" or "false" is false; every other result text
                        // counts as true.
                        result.isNotEmpty() && result != "0" && result != "false"
                    }
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * Numbers and true/false stay bare; other text is quoted as a JSON string, e.g. abc becomes
     * "abc" with quotes, so the script reads it as a string.
     */
    private fun toScriptLiteral(value: String): String =
        if (value.toDoubleOrNull() != null || value == "true" || value == "false")
            value
        else
            JSONObject.quote(value)

    /**
     * The four ordering operators compare numerically when both sides parse as doubles ("10" >
     * "9") and as strings otherwise ("10a" < "9"); "==" and "!=" always compare text, so "1.0" !=
     * "1".
     */
    private fun disableConditionJudge(benchmark: String, compare: String, conditionOperator: String): Boolean{
        if (benchmark.isEmpty() || compare.isEmpty() || conditionOperator.isEmpty()) return false
        val double1: Double? = benchmark.toDoubleOrNull()
        val double2: Double? = compare.toDoubleOrNull()
        when(conditionOperator){
            "<" ->
                return if (double1 != null && double2 != null)
                    double1 < double2
                else
                    benchmark.compareTo(compare) < 0
            ">" ->
                return if (double1 != null && double2 != null)
                    double1 > double2
                else
                    benchmark.compareTo(compare) > 0
            ">=" ->
                return if (double1 != null && double2 != null)
                    double1 >= double2
                else
                    benchmark.compareTo(compare) >= 0
            "<=" ->
                return if (double1 != null && double2 != null)
                    double1 <= double2
                else
                    benchmark.compareTo(compare) <= 0
            "==" -> return benchmark == compare
            "!=" -> return benchmark != compare
            "in" -> return disableConditionJudgeIsIn(benchmark, compare)
            "notin" -> return !disableConditionJudgeIsIn(benchmark, compare)
        }
        // An unrecognised operator yields false.
        return false
    }

    private fun disableConditionJudgeIsIn(fieldValue: String?, targetValue: String?): Boolean{
        if (fieldValue != null && targetValue != null){
            // Membership is an exact match against comma-separated parts with no trimming, so "b"
            // is not found in "a, b".
            val array = targetValue.split(",")
            array.forEach {
                if (it == fieldValue)
                    return true
            }
        }
        return false
    }

    /**
     * Local rule check used by isForbidden; a detail without a field name or operator is false.
     */
    private fun conditionJudge(condition: JSONObject, recordData: JSONObject): Boolean{
        val fieldName = condition.parseString("fieldName")
        val operator = condition.parseString("operator")
        var targetValue = condition.parseString("value")
        if (fieldName.isEmpty() || operator.isEmpty())
            return false
        else{
            val compareFieldName = condition.parseString("compareFieldName")
            // A compareFieldName, when set, replaces the fixed value with another field of the
            // same record.
            if (compareFieldName.isNotEmpty())
                targetValue = recordData.parseString(compareFieldName)
            val fieldType = condition.parseString("dbType")
            // emptyType is checked before the operator, so an emptiness rule ignores operator and
            // value.
            val emptyType = condition.parseInt("emptyType")
            // The field is also read as an object for "me" rules, which compare its "id" with the
            // logged-in account.
            val mainValueJson: JSONObject = recordData.parseJSONObject(fieldName)
            var fieldValue = recordData.parseString(fieldName)
            //1代表为空 2代表不为空
            if(emptyType == 1){
                return fieldValue.isEmpty()
            }else if(emptyType == 2){
                return fieldValue.isNotEmpty()
            }
            // For dates, "T" becomes a space and "Z" is dropped on both sides, so ISO and
            // space-separated forms compare as equal text.
            if(fieldType == "java.util.Date"){
                if (fieldValue.contains("T")){
                    fieldValue = fieldValue.replace("T", " ")
                }
                if (fieldValue.contains("Z")){
                    fieldValue = fieldValue.replace("Z", "")
                }
                if (targetValue.contains("T")){
                    targetValue = targetValue.replace("T", " ")
                }
                if (targetValue.contains("Z")){
                    targetValue = targetValue.replace("Z", "")
                }
            }
            when(operator){
                "==" -> {
                    if (targetValue == "me")
                        return conditionJudgeIsMe(mainValueJson)
                    else
                        return fieldValue == targetValue
                }
                "!=" -> {
                    if (targetValue == "me")
                        return !conditionJudgeIsMe(mainValueJson)
                    else
                        return fieldValue != targetValue
                }
                ">" -> return fieldValue.compareTo(targetValue) > 0
                "<" -> return fieldValue.compareTo(targetValue) < 0
                ">=" -> return fieldValue.compareTo(targetValue) >= 0
                "<=" -> return fieldValue.compareTo(targetValue) <= 0
                "in" -> {
                    if (targetValue == "me")
                        return conditionJudgeIsMe(mainValueJson)
                    else
                        return conditionJudgeIsIn(fieldValue, targetValue)
                }
                "notin" -> {
                    if (targetValue == "me")
                        return !conditionJudgeIsMe(mainValueJson)
                    else
                        return !conditionJudgeIsIn(fieldValue, targetValue)
                }
            }
        }
        // Reached only for an operator not listed above.
        return false
    }

    private fun conditionJudgeIsIn(fieldValue: String, targetValue: String): Boolean{
        val array = targetValue.split(",")
        array.forEach {
            if (it == fieldValue)
                return true
        }
        return false
    }

    private fun conditionJudgeIsMe(user: JSONObject): Boolean{
        val uid = user.parseInt("id")
        // An id of 0, as when the field has no numeric "id", never counts as the current user.
        return uid != 0 && LoginHelper.accountModel.id == uid
    }
}
