/*
 * Reads one location record's place text, coordinates and time from JSON; longitude is read from
 * the longtitude key.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import org.json.JSONObject

class EmpLocusDetailsModel(val data: JSONObject) {
    val location = data.parseString("location")
    val latitude = data.parseDouble("latitude")
    val longitude = data.parseDouble("longtitude")
    val locusDate = data.parseString("locusDate").toDateOfServiceFormat()
}
