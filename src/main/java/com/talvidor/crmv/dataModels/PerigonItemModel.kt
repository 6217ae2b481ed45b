/*
 * Wraps one JSON configuration entry and reads its string settings once, at construction.
 * Operation ids are cleaned by stripping the module id and every underscore. Buttons are dropped
 * when a rule from btnDisabledRule matches a record: a rule's groups are alternatives, the details
 * inside a group must all hold, and each detail tests one record field. The two-argument
 * constructor applies these rules at once and rewrites operationIds in its own copy of the
 * configuration, while filterOperation applies them later to the already-cleaned list. initValues
 * and extraParams are semicolon-separated key:field pairs resolved against a record, and
 * tabHiddenRule decides from its first rule whether a tab is hidden.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.LoginHelper

import org.json.JSONObject

class PerigonItemModel {
    val data: JSONObject
    val title: String
    val moduleId: String
    val initValues: String
    val extraParams: String
    val rule: String
    val listViewId: String
    val mobileViewId: String
    val childPerigonViewId: String
    var recordNumber: Int = 0
    /**
     * Var because filterOperation replaces it with a filtered list; it holds ids already stripped
     * of the module id and of underscores.
     */
    var operationIds: List<String>
    val btnDisabledRule: String
    /**
     * Parsed from a JSON-array string; hiddenRelue only reads its first element.
     */
    val tabHiddenRule: List<JSONObject>
    val recordsUrl: String

    /**
     * Keeps the caller's JSONObject as it is and applies no disable rules, so operationIds holds
     * every configured id after cleaning.
     */
    constructor(data: JSONObject) {
        this.data = data
        title = data.parseString("title")
        moduleId = data.parseString("moduleId")
        initValues = data.parseString("initValues")
        extraParams = data.parseString("extraParams")
        rule = data.parseString("rule")
        listViewId = data.parseString("listViewId")
        mobileViewId = data.parseString("mobileViewId")
        childPerigonViewId = data.parseString("childPerigonViewId")
        operationIds = parseOperationIds(moduleId, data)
        btnDisabledRule = data.parseString("btnDisabledRule")
        tabHiddenRule = data.parseString("tabHiddenRule").toJSONArray().toJSONList()
        recordsUrl = data.parseString("recordsUrl")
    }

    constructor(data: JSONObject, recordData: JSONObject) {
        // Copied through its string form because parseOperationIds writes the filtered
        // operationIds back into this.data, and the caller's object must stay as it was.
        this.data = JSONObject(data.toString())
        title = data.parseString("title")
        moduleId = data.parseString("moduleId")
        initValues = data.parseString("initValues")
        extraParams = data.parseString("extraParams")
        rule = data.parseString("rule")
        listViewId = data.parseString("listViewId")
        mobileViewId = data.parseString("mobileViewId")
        childPerigonViewId = data.parseString("childPerigonViewId")
        // Rules are tested against recordData here, so ids disabled for this record never enter
        // operationIds.
        operationIds = parseOperationIds(moduleId, this.data, recordData)
        btnDisabledRule = data.parseString("btnDisabledRule")
        tabHiddenRule = data.parseString("tabHiddenRule").toJSONArray().toJSONList()
        recordsUrl = data.parseString("recordsUrl")
    }

    /**
     * Builds the first field values for a new record from pairs such as customer:id;amount:5.
     * Returns null when initValues is empty or when no pair yields a value.
     */
    fun parseInitValues(recordData: JSONObject): JSONObject? {
        if (initValues.isEmpty()) {
            return null
        }

        val valueData = JSONObject()
        for (itemStrArr in initValues.split(";")) {
            val itemKeyValue = itemStrArr.split(":")
            // Entries without exactly one colon are skipped, including the empty entry after a
            // trailing semicolon.
            if (itemKeyValue.size != 2) {
                continue
            }

            //如果valueFiled是id
            var key = itemKeyValue[0]
            val valueField = itemKeyValue[1]
            // A value taken from an id field is stored under a key ending in .id, so customer:id
            // becomes the key customer.id holding the record's id.
            if ((valueField == "id" || valueField.endsWith(".id")) && !key.endsWith(".id")) {
                key += ".id"
            }

            val value = recordData.parseAny(valueField)

            // A field that resolves to nothing falls back to a literal integer, so amount:5 stores
            // 5 when the record has no field named 5. An unresolved field that is not a number is
            // dropped.
            if (value.toString().isNotEmpty()) {
                valueData.putAny(key, value)
            } else if (valueField.toIntOrNull() != null) {
                //如果为数字，则不从数据中取，直接把数字赋进去
                valueData.putAny(key, valueField.toIntOrNull() ?: 0)
            }
        }

        if (!valueData.keys().hasNext()) {
            return null
        }

        return valueData
    }


    /**
     * Unlike parseInitValues, an unresolved field keeps its literal text, so type:lead yields
     * type=lead when the record has no lead field. The LinkedHashMap keeps the pairs in their
     * written order.
     */
    fun parseExtraParameters(recordData: JSONObject): Map<String, Any> {
        val extraData = LinkedHashMap<String, Any>()
        if (extraParams.isEmpty()) {
            return extraData
        }

        for (keyValueStr in extraParams.split(";")) {
            val keyValue = keyValueStr.split(":")
            if (keyValue.size != 2) {
                continue
            }

            val value = recordData.parseString(keyValue[1])
            if (value.isNotEmpty()) {
                extraData.put(keyValue[0], value)
            } else {
                extraData.put(keyValue[0], keyValue[1])
            }
        }

        return extraData
    }

    /**
     * Example with moduleId crm: crm_add_item loses the prefix and becomes _add_item, then loses
     * every underscore and becomes additem.
     */
    private fun parseOperationIds(moduleId: String, data: JSONObject): List<String> {
        val operationIds = data.parseJSONArray("operationIds").toStringList()

        //删除带模块名的ID内容
        val realOptIds: MutableList<String> = ArrayList()
        for (itemId in operationIds) {
            var realOptId = itemId

            if (realOptId.startsWith(moduleId)) {
                realOptId = realOptId.replace(moduleId, "")
            }

            while (realOptId.contains("_")) {
                realOptId = realOptId.replace("_", "")
            }

            realOptIds.add(realOptId)
        }

        return realOptIds
    }

    /**
     * Removes from operationIds each button whose rule group matches record. The rule's optId is
     * cleaned the same way as the stored ids before the lookup, and any early return leaves the
     * list unchanged.
     */
    fun filterOperation(record: JSONObject) {
        if (btnDisabledRule.isEmpty()) return

        val btnDisabledRuleArr = btnDisabledRule.toJSONArray().toJSONList()
        if (btnDisabledRuleArr.size == 0) return

        if (operationIds.size == 0) return

        for (itemRule in btnDisabledRuleArr) {
            val optId = itemRule.parseOptString("optId") ?: ""
            if (optId.isEmpty()) continue

            val disCondGroup = itemRule.parseJSONArray("group").toJSONList()
            if (disCondGroup.isEmpty()) continue

            if (operationDisableJudge(record, disCondGroup)) {
                //剔除不可用的按钮ID
                var realOptId = optId

                if (realOptId.startsWith(moduleId)) {
                    realOptId = realOptId.replace(moduleId, "")
                }

                // An optId equal to the module id alone cleans to an empty string and is ignored.
                if (realOptId.isEmpty()) continue

                while (realOptId.contains("_")) {
                    realOptId = realOptId.replace("_", "")
                }

                if (operationIds.contains(realOptId)) {
                    operationIds = operationIds.filter { it != realOptId }
                }
            }
        }
    }

    /**
     * An id is kept unless some rule names exactly that raw id and its group matches recordData.
     * The match uses the uncleaned id, unlike filterOperation.
     */
    private fun parseOperationIds(moduleId: String, data: JSONObject, recordData: JSONObject): List<String> {
        val operationIds = data.parseJSONArray("operationIds").toStringList()
        val btnDisabledRuleArr = data.parseString("btnDisabledRule").toJSONArray().toJSONList()

        //决定最终的operationIds
        val mRealOperationIds: MutableList<String> = ArrayList()
        for (itemId in operationIds) {
            val optUsableDone: MutableList<Boolean> = ArrayList()
            for (itemDisabled in btnDisabledRuleArr) {
                val itemOptId = itemDisabled.parseString("optId")
                val disCondGroup = itemDisabled.parseJSONArray("group").toJSONList()
                if (itemId == itemOptId && operationDisableJudge(recordData, disCondGroup)) {
                    optUsableDone.add(true)
                } else {
                    optUsableDone.add(false)
                }
            }

            if (optUsableDone.contains(true)) continue

            mRealOperationIds.add(itemId)
        }
        // Writes the surviving raw ids into data, which the constructor passes as its private
        // copy.
        data.putAnyOfCrude("operationIds", mRealOperationIds.toJSONArray())

        //更新operationIds中的ID
        val realOptIds: MutableList<String> = ArrayList()
        for (itemId in mRealOperationIds) {
            var realOptId = itemId

            if (realOptId.startsWith(moduleId)) {
                realOptId = realOptId.replace(moduleId, "")
            }

            while (realOptId.contains("_")) {
                realOptId = realOptId.replace("_", "")
            }

            realOptIds.add(realOptId)
        }

        return realOptIds
    }

    /**
     * Groups are alternatives, and the details inside a group must all hold. Example: with groups
     * [A true, B false] and [C true], the first counts down from 2 to 1 and stops at B, the second
     * reaches 0, so the result is true.
     */
    private fun operationDisableJudge(recodeData: JSONObject, disCondGroup: List<JSONObject>): Boolean {
        if (disCondGroup.isEmpty()) {
            return false
        }

        for (itemGroup in disCondGroup) {
            val groups = itemGroup.parseJSONArray("groupDetail").toJSONList()
            // A group with no details never disables anything.
            if (groups.isEmpty()) continue

            var groupIndex = groups.size
            if (groupIndex == 0) continue

            for (itemGroupDetail in groups) {
                if (!disableConditionJudge(recodeData, itemGroupDetail)) {
                    break
                }

                groupIndex--
            }

            if (groupIndex == 0) {
                return true
            }
        }

        return false
    }

    /**
     * Tests one condition. A missing fieldName or operator, or an unknown operator, counts as not
     * matching.
     */
    private fun disableConditionJudge(recordData: JSONObject, disCondition: JSONObject): Boolean {
        val fieldName = disCondition.parseString("fieldName")
        val disOperator = disCondition.parseString("operator")
        if (fieldName.isEmpty() || disOperator.isEmpty()) {
            return false
        }

        val disValue = disCondition.parseString("value")
        val disDbType = disCondition.parseString("dbType")
        val disEmptyType = disCondition.parseInt("emptyType")
        val objectValue = recordData.parseJSONObject(fieldName)
        val fieldValue = recordData.parseString(fieldName)

        // emptyType 1 matches an empty field and 2 matches a filled one. With any other emptyType,
        // or when that test fails, the operator comparison still runs.
        if (disEmptyType == 1 && fieldValue.isEmpty()) {
            return true
        } else if (disEmptyType == 2 && fieldValue.isNotEmpty()) {
            return true
        }

        var newFieldValue = fieldValue
        // A date value with a T separator and a Z suffix is reshaped into space-separated form
        // before the text comparison below.
        if (disDbType == "java.util.Date") {
            if (newFieldValue.contains("T")) {
                newFieldValue = newFieldValue.replace("T", " ")
            }

            if (newFieldValue.contains("Z")) {
                newFieldValue = newFieldValue.replace("Z", "")
            }
        }

        when (disOperator) {
            "<" -> {
                // Every ordering operator compares strings character by character, so "10" < "9"
                // is true.
                return newFieldValue < disValue
            }

            ">" -> {
                return newFieldValue > disValue
            }

            "<=" -> {
                return newFieldValue <= disValue
            }

            ">=" -> {
                return newFieldValue >= disValue
            }

            "==" -> {
                // The value me compares the id inside the field's nested object with the signed-in
                // account id, instead of comparing the field text.
                return if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    newFieldValue == disValue
                }
            }

            "!=" -> {
                return if (disValue == "me") {
                    !disableConditionJudgeIsMe(objectValue)
                } else {
                    newFieldValue != disValue
                }
            }

            "in" -> {
                return if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    // Case-sensitive exact match against comma-separated entries, with no
                    // trimming: field b is in a,b but not in "a, b".
                    disableConditionJudgeIsIn(newFieldValue, disValue)
                }
            }

            "notin" -> {
                return !if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    disableConditionJudgeIsIn(newFieldValue, disValue)
                }
            }

            else -> return false
        }
    }

    /**
     * Returns true when the first tab-hidden rule matches record; an empty rule list keeps the tab
     * visible.
     */
    fun hiddenRelue(record: JSONObject): Boolean {
        if (tabHiddenRule.isNotEmpty()) {
            val disCondition = tabHiddenRule.iterator().next()
            return judgeTab(record, disCondition)
        }
        return false
    }

    /**
     * Same test as disableConditionJudge, but it reads the operator from opt and the value from
     * paramValue.
     */
    private fun judgeTab(recordData: JSONObject, disCondition: JSONObject): Boolean {
        val fieldName = disCondition.parseString("fieldName")
        val disOperator = disCondition.parseString("opt")
        if (fieldName.isEmpty() || disOperator.isEmpty()) {
            return false
        }

        val disValue = disCondition.parseString("paramValue")
        val disDbType = disCondition.parseString("dbType")
        val disEmptyType = disCondition.parseInt("emptyType")
        val objectValue = recordData.parseJSONObject(fieldName)
        val fieldValue = recordData.parseString(fieldName)

        if (disEmptyType == 1 && fieldValue.isEmpty()) {
            return true
        } else if (disEmptyType == 2 && fieldValue.isNotEmpty()) {
            return true
        }

        var newFieldValue = fieldValue
        if (disDbType == "java.util.Date") {
            if (newFieldValue.contains("T")) {
                newFieldValue = newFieldValue.replace("T", " ")
            }

            if (newFieldValue.contains("Z")) {
                newFieldValue = newFieldValue.replace("Z", "")
            }
        }

        when (disOperator) {
            "<" -> {
                return newFieldValue < disValue
            }

            ">" -> {
                return newFieldValue > disValue
            }

            "<=" -> {
                return newFieldValue <= disValue
            }

            ">=" -> {
                return newFieldValue >= disValue
            }

            "==" -> {
                return if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    newFieldValue == disValue
                }
            }

            "!=" -> {
                return if (disValue == "me") {
                    !disableConditionJudgeIsMe(objectValue)
                } else {
                    newFieldValue != disValue
                }
            }

            "in" -> {
                return if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    disableConditionJudgeIsIn(newFieldValue, disValue)
                }
            }

            "notin" -> {
                return !if (disValue == "me") {
                    disableConditionJudgeIsMe(objectValue)
                } else {
                    disableConditionJudgeIsIn(newFieldValue, disValue)
                }
            }

            else -> return false
        }
    }

    private fun disableConditionJudgeIsIn(fieldValue: String, targetValue: String): Boolean {
        val subValues = targetValue.split(",")
        return subValues.contains(fieldValue)
    }

    private fun disableConditionJudgeIsMe(objectValue: JSONObject): Boolean {
        val id = objectValue.parseString("id")
        // An empty id never matches, so a field without a nested id is never treated as the
        // current user.
        return id.isNotEmpty() && id == LoginHelper.accountModel.id.toString()
    }
}
