/*
 * Reads and writes org.json values by dot-separated paths such as "a.b.c", where every segment
 * before the last must name a nested JSONObject. The private parseOpt walks the path and calls the
 * org.json opt getter chosen by a ParseType. Each parseX function replaces a missing result with a
 * default such as "", 0, false or an empty container, and each parseOptX function returns null
 * instead. Writes recurse one segment at a time through putOptAny.
 */
package com.talvidor.crmv.extents

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Any result whose text is "null" becomes "", so a stored string "null" also reads as empty.
 */
fun JSONObject.parseString(path: String): String {
    return (parseOpt(path, ParseType.STRING)?.toString() ?: "").let {
        if (it == "null") "" else it
    }
}

fun JSONObject.parseOptString(path: String): String? {
    return parseOpt(path, ParseType.STRING)?.toString()?.let { if (it == "null") null else it }
}

/**
 * When the key is present, optInt already yields an Int, with 0 for non-numeric values, so the
 * elvis default only covers an absent path.
 */
fun JSONObject.parseInt(path: String): Int {
    return (parseOpt(path, ParseType.INT) as? Int) ?: 0
}

fun JSONObject.parseOptInt(path: String): Int? {
    return parseOpt(path, ParseType.INT) as? Int
}

fun JSONObject.parseLong(path: String): Long {
    return parseOpt(path, ParseType.LONG) as? Long ?: 0L
}

fun JSONObject.parseOptLong(path: String): Long? {
    return parseOpt(path, ParseType.LONG) as? Long
}

/**
 * optDouble yields NaN for non-numeric values, and both NaN and an absent path become 0.0.
 */
fun JSONObject.parseDouble(path: String): Double {
    return (parseOpt(path, ParseType.DOUBLE) as? Double ?: 0.0).let { if (it.isNaN()) 0.0 else it }
}

fun JSONObject.parseOptDouble(path: String): Double? {
    return (parseOpt(path, ParseType.DOUBLE) as? Double)?.let { if (it.isNaN()) null else it }
}

fun JSONObject.parseBoolean(path: String): Boolean {
    return (parseOpt(path, ParseType.BOOLEAN) as? Boolean) ?: false
}

fun JSONObject.parseOptBoolean(path: String): Boolean? {
    return parseOpt(path, ParseType.BOOLEAN) as? Boolean
}

fun JSONObject.parseJSONObject(path: String): JSONObject {
    return (parseOpt(path, ParseType.JSON_OBJECT) as? JSONObject) ?: JSONObject()
}

fun JSONObject.parseOptJSONObject(path: String): JSONObject? {
    return parseOpt(path, ParseType.JSON_OBJECT) as? JSONObject
}

fun JSONObject.parseJSONArray(path: String): JSONArray {
    return (parseOpt(path, ParseType.JSON_ARRAY) as? JSONArray) ?: JSONArray()
}

fun JSONObject.parseOptJSONArray(path: String): JSONArray? {
    return parseOpt(path, ParseType.JSON_ARRAY) as? JSONArray
}

/**
 * JSONObject.NULL prints as "null", so an explicit JSON null comes back as "" rather than as the
 * sentinel.
 */
fun JSONObject.parseAny(path: String): Any {
    return (parseOpt(path, ParseType.ANY) ?: "").let {
        if (it.toString() == "null") "" else it
    }
}

fun JSONObject.parseOptAny(path: String): Any? {
    return (parseOpt(path, ParseType.ANY))?.let {
        if (it.toString() == "null") null else it
    }
}

/**
 * Missing parents are created, so putAny("a.b", 1) on {} gives {"a":{"b":1}}.
 */
fun JSONObject.putAny(path: String, value: Any) {
    putOptAny(path, value)
}

/**
 * Stores under the literal key with no path splitting; a JSONException is printed and swallowed.
 */
fun JSONObject.putAnyOfCrude(path: String, value: Any?) {
    try {
        putOpt(path, value)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}

/**
 * Shallow merge in which each top-level key of json overwrites the same key here.
 */
fun JSONObject.addAll(json: JSONObject) {
    for (x in json.keys()) {
        json.opt(x)?.apply {
            putAnyOfCrude(x, this)
        }
    }
}

fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    for (x in keys()) {
        opt(x)?.apply {
            map[x] = this
        }
    }
    return map
}

fun JSONObject.toMapOfStringValue(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    for (x in keys()) {
        map[x] = optString(x)
    }
    return map
}

fun JSONObject.toMapOfIntValue(): Map<String, Int> {
    val map = mutableMapOf<String, Int>()
    for (x in keys()) {
        map[x] = optInt(x)
    }
    return map
}

/**
 * Copies by serialising and reparsing; if reparsing fails, the result is an empty object.
 */
fun JSONObject.clone(): JSONObject {
    return toString().toJSONObject()
}

private fun JSONObject.hasPath(path: String): Boolean {
    if (path.isEmpty() || !keys().hasNext()) {
        return false
    }

    val pathList = path.split(".")
    var jsonObject = this
    var i = 0
    for (key in pathList) {
        if (i == pathList.size - 1) {
            return jsonObject.has(key)
        } else {
            if (jsonObject.has(key) && jsonObject.optJSONObject(key) != null) {
                jsonObject = jsonObject.optJSONObject(key) ?: JSONObject()
            } else {
                return false
            }
        }
        i++
    }
    return false
}

/**
 * Returns null for an empty path, an object with no keys, a missing segment, or an intermediate
 * value that is not a JSONObject; for "a.b" it descends into "a" and then reads "b".
 */
private fun JSONObject.parseOpt(path: String, type: ParseType): Any? {
    if (path.isEmpty() || !keys().hasNext()) {
        return null
    }

    val pathList = path.split(".")
    var jsonObject = this
    var i = 0
    for (key in pathList) {
        if (i == pathList.size - 1) {
            if (!jsonObject.has(key)) {
                return null
            }
            // Once the key is known to exist, the scalar getters fall back to their own defaults
            // instead of returning null.
            return when (type) {
                ParseType.STRING -> jsonObject.optString(key)
                ParseType.INT -> jsonObject.optInt(key)
                ParseType.LONG -> jsonObject.optLong(key)
                ParseType.DOUBLE -> jsonObject.optDouble(key)
                ParseType.BOOLEAN -> jsonObject.optBoolean(key)
                ParseType.JSON_OBJECT -> jsonObject.optJSONObject(key)
                ParseType.JSON_ARRAY -> jsonObject.optJSONArray(key)
                ParseType.ANY -> jsonObject.opt(key)
            }
        } else {
            if (jsonObject.has(key) && jsonObject.optJSONObject(key) != null) {
                jsonObject = jsonObject.optJSONObject(key) ?: JSONObject()
            } else {
                return null
            }
        }
        i++
    }
    return null
}

/**
 * Through putOpt, a null value leaves the key untouched.
 */
private fun JSONObject.putOptAny(path: String, value: Any?) {
    val pathList = path.split(".")
    if (pathList.size == 1) {
        try {
            putOpt(path, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    } else {
        // Rejoins every segment after the first, so "a.b.c" recurses with "b.c".
        var newPath = ""
        var i = 0
        for (key in pathList) {
            if (i != 0) {
                if (newPath.isNotEmpty()) {
                    newPath += "."
                }
                newPath += key
            }
            i++
        }
        // parseJSONObject yields the existing child or a new empty one, which replaces any
        // non-object value. Writing it back after the recursive put attaches a newly created
        // child.
        parseJSONObject(pathList[0]).apply {
            putOptAny(newPath, value)
            try {
                this@putOptAny.putOpt(pathList[0], this)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
