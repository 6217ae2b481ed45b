/*
 * Builds the clock-in location detail for one side of a shift: sign-in when isGoToWork is true,
 * sign-out otherwise. The first constructor reads that side's time, place and coordinates from a
 * shift record, then asks the attendance model for the attendance place that matches those
 * coordinates. The second constructor reads a stored JSON object. toJSONObject writes the same
 * seven keys that the JSON constructor reads, so a detail can be saved and rebuilt.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject

class SchedulingAttendanceLocationDetailModel {

    val clockInTime: String
    val clockInLocation: String
    val clockInLatitude: Double
    val clockInLongitude: Double

    val atdLocation: String
    val atdLatitude: Double
    val atdLongitude: Double
    /**
     * The clockIn* fields hold either side. They are named clockIn even when isGoToWork is false
     * and the sout* values fill them.
     */
    constructor(atdModel: SchedulingAttendanceAtdModel, shiftsModel: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) {
        if (isGoToWork) {
            this.clockInTime = shiftsModel.sinAtdTime
            this.clockInLocation = shiftsModel.sinLocation
            // Coordinates arrive as strings, and a blank or non-numeric value such as "abc"
            // becomes 0.0 instead of throwing. A record with no coordinates therefore looks up the
            // point 0.0, 0.0.
            this.clockInLatitude = shiftsModel.sinLatitude.toDoubleOrNull() ?: 0.0
            this.clockInLongitude = shiftsModel.sinLongtitude.toDoubleOrNull() ?: 0.0
        } else {
            this.clockInTime = shiftsModel.soutAtdTime
            this.clockInLocation = shiftsModel.soutLocation
            this.clockInLatitude = shiftsModel.soutLatitude.toDoubleOrNull() ?: 0.0
            this.clockInLongitude = shiftsModel.soutLongtitude.toDoubleOrNull() ?: 0.0
        }

        // This lookup must run after the clockIn coordinates are set, because the query map is
        // built from them. Its keys are "latitude" and "longtitude", the same spelling that is
        // read back from the result below.
        val currentAtdPlace = atdModel.getCurrentAtdPlace(mapOf(
            "latitude" to this.clockInLatitude,
            "longtitude" to this.clockInLongitude)
            .toJSONObject())
        if (currentAtdPlace != null) {
            this.atdLocation = currentAtdPlace.parseString("location")
            this.atdLatitude = currentAtdPlace.parseDouble("latitude")
            this.atdLongitude = currentAtdPlace.parseDouble("longtitude")
        } else {
            this.atdLocation = ""
            this.atdLatitude = 0.0
            this.atdLongitude = 0.0
        }
    }

    /**
     * Rebuilds a detail from the object produced by toJSONObject. Any key renamed there must be
     * renamed here too.
     */
    constructor(data: JSONObject) {
        this.clockInTime = data.parseString("clockInTime")
        this.clockInLocation = data.parseString("clockInLocation")
        this.clockInLatitude = data.parseDouble("clockInLatitude")
        this.clockInLongitude = data.parseDouble("clockInLongitude")
        this.atdLocation = data.parseString("atdLocation")
        this.atdLatitude = data.parseDouble("atdLatitude")
        this.atdLongitude = data.parseDouble("atdLongitude")
    }

    /**
     * Key names match the JSON constructor one for one, including the clockIn prefix used for both
     * sides.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            putAnyOfCrude("clockInTime", clockInTime)
            putAnyOfCrude("clockInLocation", clockInLocation)
            putAnyOfCrude("clockInLatitude", clockInLatitude)
            putAnyOfCrude("clockInLongitude", clockInLongitude)
            putAnyOfCrude("atdLocation", atdLocation)
            putAnyOfCrude("atdLatitude", atdLatitude)
            putAnyOfCrude("atdLongitude", atdLongitude)
        }
    }
}
