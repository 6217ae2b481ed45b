package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/**
 * Type 1 reads the first* keys and type 2 the second* keys; any other type gives empty text and
 * 0.0 coordinates.
 */
class OutworkerClockInViewDataModel(val data:JSONObject, val clockInType:Int) {
    val title:String
    val subtitle:String
    val rightText:String
    val latitude:Double
    val longitude:Double
    init {
        if (clockInType == 1) {
            title = parseString(data, "firstLocation")
            // A missing or unparseable time leaves the subtitle empty.
            subtitle = toDateOfServiceFormat(parseString(data, "firstAtdTime"))?.let { toStringOfDefaultPattern(it) } ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
            latitude = parseDouble(data, "firstLatitude")
            // The key is read with this spelling; changing it reads a different field.
            longitude = parseDouble(data, "firstLongtitude")
        }
        else if (clockInType == 2) {
            title = parseString(data, "secondLocation")
            subtitle = toDateOfServiceFormat(parseString(data, "secondAtdTime"))?.let { toStringOfDefaultPattern(it) } ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
            latitude = parseDouble(data, "secondLatitude")
            longitude = parseDouble(data, "secondLongtitude")
        }
        else {
            title = ""
            subtitle = ""
            rightText = ""
            latitude = 0.0
            longitude = 0.0
        }
    }
}
