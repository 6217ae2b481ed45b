/*
 * Converts a JSONArray into typed Kotlin lists by walking indices 0 until length() with the opt*
 * accessors.
 */
package com.talvidor.crmv.extents

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.toStringList(): List<String> {
    return (0 until length()).mapNotNull {
        optString(it)
    }
}

fun JSONArray.toIntList(): List<Int> {
    return (0 until length()).map {
        // Keeps every index; optInt yields 0 for entries that are not numbers.
        optInt(it)
    }
}

fun JSONArray.toDoubleList(): List<Double> {
    return (0 until length()).mapNotNull {
        // optDouble returns NaN for missing or non-numeric entries, and these are dropped, so the
        // list can be shorter than the array.
        optDouble(it).takeUnless { d -> d.isNaN() }
    }
}

fun JSONArray.toJSONList(): List<JSONObject> {
    return (0 until length()).mapNotNull {
        // Entries that are not JSON objects are dropped.
        optJSONObject(it)
    }
}

fun JSONArray.toJSONArrayList(): List<JSONArray> {
    return (0 until length()).mapNotNull {
        optJSONArray(it)
    }
}
