/*
 * Turns configuration strings and a current record (a JSONObject row) into request parameters:
 * query maps read from a URL, URLs with configured pairs appended, fixed and dynamic parameter
 * maps, and search-condition objects. Configuration is read through the project's JSON extension
 * helpers, and values marked with "$" or named by paramField are taken from the record. A record
 * field holding an object with an "id" gives that id instead of the whole object.
 * parseSearchConditions hands each entry to parseCondition, which maps four accepted input shapes
 * onto one output shape. The only outside state read is LoginHelper.accountModel.authToken.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject

import org.json.JSONObject

/**
 * 关联view参数处理助手
 */
object ParametersHelper {

    /**
     * 获取url的参数并包装成map
     * @param url       地址字符串
     * @return          map的参数集合
     */
    fun getParamOfUrlString(url: String): Map<String, Any> {
        val ret = mutableMapOf<String, Any>()
        // Only the text after the last "?" is parsed, and a URL with no "?" is split whole, so
        // "a=1&b=2" yields {a=1, b=2}; values stay strings and a repeated key keeps its last
        // value.
        url.split("?").last().split("&").forEach { x ->
            val underlines = x.split("=")
            // Pieces that do not split into exactly two parts on "=" are dropped, e.g. "flag" or
            // "k=v=w".
            if (underlines.size != 2) return@forEach
            ret[underlines.first()] = underlines.last()
        }
        return ret
    }

    /**
     * 将配置的参数拼接到地址上
     * @param url       地址字符串
     * @param cfg       配置字符串
     * @param record    当前行记录
     * @return          拼接后的地址
     */
    fun getURLOfURLAndCfg(url: String, cfg: String, record: JSONObject): String {
        // An empty address returns empty at once, without an authToken pair.
        if (url.isEmpty()) return ""

        // ret ends in "?" only while no pair follows it, which the separator check below relies on.
        // An address that already has a query keeps it, and new pairs follow it after "&".
        var ret = if (url.contains("?")) url else "$url?"

        // cfg is read as a JSON array of objects carrying fieldName and target; entries with an
        // empty fieldName add nothing.
        cfg.toJSONArray().toJSONList().forEach {
            val fieldName = it.parseString("fieldName")
            if (fieldName.isEmpty()) return@forEach

            var value = it.parseString("target")
            // Target "authToken" becomes the logged-in account token, "$code" reads field "code"
            // from the record, and any other target is used literally.
            if (value == "authToken") {
                value = LoginHelper.accountModel.authToken
            } else if (value.startsWith("$")) {
                value = record.parseString(value.removePrefix("$"))
            }

            // A target that resolves to empty, such as a record field that is absent, adds no
            // pair.
            if (value.isEmpty()) return@forEach

            if (!ret.endsWith("?")) ret += "&"
            ret += "$fieldName=$value"
        }

        // The token is appended only when no "authToken=" text is present yet; "h" with no
        // configured pairs ends as "h?authToken=T".
        return if (!ret.contains("authToken=")) {
            ret + (if (ret.endsWith("?")) "" else "&") + "authToken=" + LoginHelper.accountModel.authToken
        } else ret
    }

    /**
     * 解析固定参数
     * @param fixedString   固定参数字符串
     * @param data          当前行记录
     * @return              参数集合
     */
    fun parseFixedParameters(fixedString: String, data: JSONObject? = null): Map<String, Any>? {
        // Empty input gives null rather than an empty map.
        if (fixedString.isEmpty()) return null
        val hashMap = mutableMapOf<String, Any>()
        fixedString.split(";").forEach {
            val keyValue = it.split(":")
            // Entries are "key:value" separated by ";"; an entry that does not split into exactly
            // two parts on ":" is skipped, so a value containing ":" is dropped.
            if (keyValue.size != 2) return@forEach

            // "$field" with a record reads that field, using its "id" when it holds such an
            // object; with no record the literal "$field" text becomes the value.
            if (keyValue[1].startsWith("$") && data != null) {
                val value = data.parseJSONObject(keyValue[1].substring(1))
                if (value.has("id")) {
                    hashMap[keyValue[0]] = value.parseString("id")
                } else {
                    hashMap[keyValue[0]] = data.parseString(keyValue[1].substring(1))
                }
            } else {
                hashMap[keyValue[0]] = keyValue[1]
            }
        }

        return if (hashMap.isNotEmpty()) hashMap else null
    }

    /**
     * 解析动态参数
     * @param parameterString   参数字符串
     * @param data              当前行记录
     * @return                  参数集合
     */
    fun parseDynamicParameters(parameterString: String, data: JSONObject): Map<String, Any?>? {
        val parameters = parameterString.split(";")
        // An empty parameterString yields one empty entry, which the size check below drops, so
        // the result ends up null.
        if (parameters.isEmpty()) return null

        val hashMap = mutableMapOf<String, Any?>()
        parameters.forEach {
            val key = it.split(":")
            // Entries are "key:field"; an entry whose field is absent from the record is skipped
            // rather than stored.
            if (key.size != 2 || !data.has(key[1])) return@forEach

            val value = data.parseJSONObject(key[1])
            // An object with "id" gives the id string; otherwise the value is stored as parseAny
            // returns it, which the map allows to be null.
            if (value.has("id")) {
                hashMap[key[0]] = value.parseString("id")
            } else {
                hashMap[key[0]] = data.parseAny(key[1])
            }
        }

        return if (hashMap.isNotEmpty()) hashMap else null
    }

    /**
     * 解析获取搜索条件的JSONArray
     * @param conditionString   搜索条件的字符串
     * @param data              当前的行数据，用于截取传参字段的数据
     */
    fun parseSearchConditions(conditionString: String, data: JSONObject? = null): MutableList<Any>? {
        if (conditionString.isEmpty()) return null

        val ret = mutableListOf<Any>()
        // The string may be a JSON array of condition objects or a single object; when the array
        // form yields no entries it is read again as one object.
        val jsonArray = conditionString.toJSONArray().toJSONList()
        if (jsonArray.isNotEmpty()) {
            jsonArray.forEach {
                val condition = parseCondition(it, data)
                if (condition != null) ret.add(condition)
            }
        } else {
            val condition = parseCondition(conditionString.toJSONObject(), data)
            if (condition != null) ret.add(condition)
        }

        // Conditions rejected by parseCondition are left out, and if none survive the result is
        // null.
        return if (ret.isNotEmpty()) ret else null
    }

    /**
     * 解析JSONObject去条件
     * @param conditionJSON     条件对象
     * @param data              当前的行数据，用于截取传参字段的数据
     */
    private fun parseCondition(conditionJSON: JSONObject, data: JSONObject? = null): JSONObject? {
        // The four shapes are tried in order and the first whose keys are all present wins; the
        // result always uses searchFieldName, searchFieldOperation, searchFieldValue and dbType,
        // and it is null when no shape matched or the chosen shape set no value.
        val condition = JSONObject()
        if (conditionJSON.has("fieldName") && conditionJSON.has("operator") && conditionJSON.has("dbType")) {
            var searchFieldValue = conditionJSON.parseString("userFieldValue")
            val paramField = conditionJSON.parseString("paramField")
            // Example: {"fieldName":"st","operator":"=","dbType":"String","paramField":"s"} with
            // data {"s":"1"} gives searchFieldValue "1"; an empty value rejects the condition.
            if (paramField.isNotEmpty() && data != null) searchFieldValue = data.parseString(paramField)

            if (searchFieldValue.isEmpty()) return null

            condition.putAny("searchFieldValue", searchFieldValue)

            // The date range is copied only when both startDate and endDate are present.
            if (conditionJSON.has("startDate") && conditionJSON.has("endDate")) {
                condition.putAny("startDateFieldValue", conditionJSON.parseString("startDate"))
                condition.putAny("endDateFieldValue", conditionJSON.parseString("endDate"))
            }

            condition.putAny("searchFieldName", conditionJSON.parseString("fieldName"))
            condition.putAny("searchFieldOperation", conditionJSON.parseString("operator"))
            condition.putAny("dbType", conditionJSON.parseString("dbType"))

        } else if (conditionJSON.has("name") && conditionJSON.has("operation") && conditionJSON.has("dbType")) {
            // Same rules as the first shape, read from name, operation and value instead.
            var searchFieldValue = conditionJSON.parseString("value")
            val paramField = conditionJSON.parseString("paramField")
            if (paramField.isNotEmpty() && data != null) searchFieldValue = data.parseString(paramField)

            if (searchFieldValue.isEmpty()) return null

            condition.putAny("searchFieldValue", searchFieldValue)

            if (conditionJSON.has("startDate") && conditionJSON.has("endDate")) {
                condition.putAny("startDateFieldValue", conditionJSON.parseString("startDate"))
                condition.putAny("endDateFieldValue", conditionJSON.parseString("endDate"))
            }

            condition.putAny("searchFieldName", conditionJSON.parseString("name"))
            condition.putAny("searchFieldOperation", conditionJSON.parseString("operation"))
            condition.putAny("dbType", conditionJSON.parseString("dbType"))
        } else if (conditionJSON.has("searchFieldName") && conditionJSON.has("searchFieldValue") && conditionJSON.has("searchFieldOperation")) {
            // In this already-normalised shape an empty value still keeps the condition, and
            // dbType is copied though not required by the check.
            if (conditionJSON.parseString("paramField").isNotEmpty()) {
                val value = conditionJSON.parseString("paramField")
                condition.putOpt("searchFieldValue", if (data == null) "" else data.parseAny(value) ?: "")
            } else {
                condition.putOpt("searchFieldValue", conditionJSON.parseString("searchFieldValue"))
            }
            condition.putAny("searchFieldName", conditionJSON.parseString("searchFieldName"))
            condition.putAny("searchFieldOperation", conditionJSON.parseString("searchFieldOperation"))
            condition.putAny("dbType", conditionJSON.parseString("dbType"))

            // Only startDateFieldValue is checked; endDateFieldValue is copied whatever
            // parseString returns for it.
            if (conditionJSON.has("startDateFieldValue")) {
                condition.putAny("startDateFieldValue", conditionJSON.parseString("startDateFieldValue"))
                condition.putAny("endDateFieldValue", conditionJSON.parseString("endDateFieldValue"))
            }
        } else if (conditionJSON.has("fieldName") && conditionJSON.has("opt") && conditionJSON.has("dbType")) {
            val paramField = conditionJSON.parseString("paramField")
            // Type "2" reads the value from the record field named by paramField, or empty with no
            // record; any other type takes paramValue as-is.
            if (conditionJSON.parseString("type") == "2") {
                condition.putAnyOfCrude("searchFieldValue", if (data == null) "" else data.parseAny(paramField) ?: "")
            } else {
                condition.putAnyOfCrude("searchFieldValue", conditionJSON.parseAny("paramValue"))
            }
            condition.putAny("searchFieldName", conditionJSON.parseString("fieldName"))
            condition.putAny("searchFieldOperation", conditionJSON.parseString("opt"))
            condition.putAny("dbType", conditionJSON.parseString("dbType"))

            val dbType = condition.parseString("dbType")
            val startDate = conditionJSON.parseString("startDateFieldValue")
            // The date range is copied only for dbType "java.util.Date" with a non-empty start.
            if (dbType == "java.util.Date" && startDate.isNotEmpty()) {
                condition.putAny("startDateFieldValue", startDate)
                condition.putAny("endDateFieldValue", conditionJSON.parseString("endDateFieldValue"))
            }
        }

        return if (condition.has("searchFieldValue")) condition else null
    }
}
