/*
 * Holds the state sent for one clock-in: its type, attendance record id and location.
 */
package com.talvidor.crmv.viewModels

import org.json.JSONObject

class OutworkerClockInClockInModel {
    var clockInType: Int = 1 //1:上班签到    2:下班签到
    var atdDataId: Int = 0
    var geoInfo: JSONObject? = null
}
