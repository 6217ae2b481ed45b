/*
 * Parses strings into org.json values, Date and LocalDateTime. JSON text that fails to parse gives
 * an empty object or array. The SimpleDateFormat-based parsers return null on failure, while
 * toDate1 throws instead.
 */
package com.talvidor.crmv.extents

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun String.toJSONObject(): JSONObject {
    return try {
        JSONObject(this)
    } catch (e: JSONException) {
        JSONObject()
    }
}

fun String.toJSONArray(): JSONArray {
    return try {
        JSONArray(this)
    } catch (e: JSONException) {
        JSONArray()
    }
}

fun String.toDateOfServiceFormat(): java.util.Date? {
    // The quoted 'Z' is matched as literal text, so the zone is set to UTC explicitly; the other
    // formats use the default zone.
    return toDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"))
}

fun String.toDateOfYmdHmsFormat(): java.util.Date? {
    return toDate("yyyy-MM-dd HH:mm:ss")
}

fun String.toDateOfYmdFormat(): java.util.Date? {
    return toDate("yyyy-MM-dd")
}

fun String.toDateOfYmFormat(): java.util.Date? {
    return toDate("yyyy-MM")
}

fun String.toDateOfHMFormat(): java.util.Date? {
    // Expects "H:mm" text such as "9:30"; a part that is not numeric makes toInt throw
    // NumberFormatException.
    val hmList = split(":")
    if (hmList.size != 2) {
        return null
    }

    val hour = hmList[0].toInt()
    val minute = hmList[1].toInt()
    val date = java.util.Date()
    // Calendar months are zero-based. The seconds and milliseconds stay those of the current time,
    // because this set overload does not touch them.
    return Calendar.getInstance().apply {
        set(date.dateYear(), date.dateMonth() - 1, date.dateDay(), hour, minute)
    }.time
}

fun String.toDate(format: String, timeZone: TimeZone? = null): java.util.Date? {
    return SimpleDateFormat(format).apply {
        if (timeZone != null) {
            this@apply.timeZone = timeZone
        }
    }.let {
        try {
            // parse reads from the start of the string and ignores any text after the matched
            // pattern.
            it.parse(this)
        } catch (e: ParseException) {
            null
        }
    }
}

fun String.toDate1(format: String, timeZone: TimeZone? = null): LocalDateTime {
    val formatter = DateTimeFormatter.ofPattern(format)
    return LocalDateTime.parse(this, formatter)
}
