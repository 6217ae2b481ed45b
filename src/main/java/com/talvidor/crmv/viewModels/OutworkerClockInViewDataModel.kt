/*
 * Builds a display row for one attendance record. A clockInType of 1 reads the first (go-to-work)
 * clock-in keys and 2 reads the second (off-work) keys. Any other type gives empty text and zero
 * coordinates. In each case the title is the location, the subtitle is the formatted time and
 * rightText is a localized label.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class OutworkerClockInViewDataModel(val data:JSONObject, val clockInType:Int) {
    val title:String
    val subtitle:String
    val rightText:String
    val latitude:Double
    val longitude:Double
    init {
        if (clockInType == 1) {
            title = data.parseString("firstLocation")
            // A time the date conversion cannot handle gives an empty subtitle.
            subtitle = data.parseString("firstAtdTime").toDateOfServiceFormat()?.let { it.toStringOfDefaultPattern() } ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
            latitude = data.parseDouble("firstLatitude")
            longitude = data.parseDouble("firstLongtitude")
        }
        else if (clockInType == 2) {
            title = data.parseString("secondLocation")
            subtitle = data.parseString("secondAtdTime").toDateOfServiceFormat()?.let { it.toStringOfDefaultPattern() } ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
            latitude = data.parseDouble("secondLatitude")
            longitude = data.parseDouble("secondLongtitude")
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
