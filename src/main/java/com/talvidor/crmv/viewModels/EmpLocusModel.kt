/*
 * Reads one stay record from JSON, including device fields and whether it was outside the work
 * area, and derives its length in minutes.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import org.json.JSONObject

class EmpLocusModel(val data: JSONObject) {
    val location = data.parseString("location")
    val latitude = data.parseDouble("latitude")
    val longitude = data.parseDouble("longtitude")
    val mac = data.parseString("mac")
    val model = data.parseString("model")
    val outOfWorkSpace = data.parseBoolean("outOfWorkSpace")
    val startTime = data.parseString("startTime").toDateOfServiceFormat()
    val endTime = data.parseString("lastTime").toDateOfServiceFormat()
    /**
     * Counts whole minutes from startTime to lastTime, truncated: 09:00 to 09:45:50 gives 45; 0
     * when either time is missing.
     */
    val remainMinute = if (startTime != null && endTime != null) {
        (endTime.time - startTime.time) / (60 * 1000)
    } else {
        0L
    }.toInt()
}
