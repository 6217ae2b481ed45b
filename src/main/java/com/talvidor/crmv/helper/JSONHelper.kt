/*
 * Exposes the JSON extension functions from the extents package as ordinary calls on an object,
 * with each method passing its arguments unchanged to the matching extension and returning that
 * result. Missing paths, malformed strings and type mismatches are handled entirely by those
 * extensions, and this object adds no checks, defaults or state.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseLong
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * 对JSON相关，比较方便的工具类
 */
object JSONHelper {
    /**
     * 通过key获取json数据
     */
    fun parseString(json: JSONObject, path: String): String {
        return json.parseString(path)
    }

    /**
     * Takes the same path form as parseString, differing only in the result type.
     */
    fun parseInt(json: JSONObject, path: String): Int {
        return json.parseInt(path)
    }

    fun parseLong(json: JSONObject, path: String): Long {
        return json.parseLong(path)
    }

    fun parseDouble(json: JSONObject, path: String): Double {
        return json.parseDouble(path)
    }

    fun parseBoolean(json: JSONObject, path: String): Boolean {
        return json.parseBoolean(path)
    }

    fun parseJSONObject(json: JSONObject, path: String): JSONObject {
        return json.parseJSONObject(path)
    }

    fun parseJSONArray(json: JSONObject, path: String): JSONArray {
        return json.parseJSONArray(path)
    }

    /**
     * Unlike the typed parsers above, this result is nullable, so callers must handle null.
     */
    fun parseAny(json: JSONObject, path: String): Any? {
        return json.parseAny(path)
    }

    /**
     * 保存数据
     */
    fun putAny(json: JSONObject, path: String, value: Any) {
        json.putAny(path, value)
    }

    /**
     * Takes the same arguments as putAny and differs only in which extension performs the write.
     */
    fun putAnyOfCrude(json: JSONObject, path: String, value: Any) {
        json.putAnyOfCrude(path, value)
    }

    /**
     * 字符转换json
     */
    fun toJSONObject(string: String): JSONObject? {
        // The result is nullable while the String overload of toJSONArray is not, so callers of
        // this one must check for null.
        return string.toJSONObject()
    }

    /**
     * 字符转换jsonarray
     */
    fun toJSONArray(string: String): JSONArray {
        return string.toJSONArray()
    }

    /**
     * List转换成JSONArray
     */
    fun toJSONArray(list: List<Any>): JSONArray {
        return list.toJSONArray()
    }

    /**
     * JSONArray转换成List
     */
    fun toJSONList(jsonArray: JSONArray): List<JSONObject?> {
        // Elements of the returned list are nullable, so each one needs a null check before use.
        return jsonArray.toJSONList()
    }

    /**
     * 克隆
     */
    fun clone(json: JSONObject): JSONObject {
        return json.clone()
    }
}
