package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringList

import org.json.JSONObject

/**
 * The logged-in account, built from the whole login response ({success, msg, data}). The session
 * and company settings sit in "data"; the user's own employee record sits in "data.employee",
 * under the same field names the app writes back through updateRecordUrl("employee"). A missing
 * key gives an empty value, so LoginAccountModel(JSONObject()) is the logged-out account.
 */
class LoginAccountModel(data: JSONObject) {
    val userId: String = data.parseString("data.userId")
    val authToken: String = data.parseString("data.authToken")
    val firstLogin: Boolean = data.parseBoolean("data.firstLogin")
    val jpushAlias: String = data.parseString("data.jpushAlias")
    val jpushTags: List<String> = data.parseJSONArray("data.jpushTags").toStringList()
    val fileUrl: String = data.parseString("data.fileUrl")
    val localFileUrl: String = data.parseString("data.localFileUrl")
    val applyNeedNote: Boolean = data.parseBoolean("data.applyNeedNote")
    val enableVirtualNumber: Boolean = data.parseBoolean("data.enableVirtualNumber")
    val workBenchAutoLoad: Boolean = data.parseBoolean("data.workBenchAutoLoad")
    val isDeleteAlert: Boolean = data.parseBoolean("data.isDeleteAlert")
    val isShuiYin: Boolean = data.parseBoolean("data.isShuiYin")
    val appAboutUs: String = data.parseString("data.appAboutUs")
    /**
     * "HH:mm" bounds of the working day in which the location track is recorded.
     */
    val locusStartTime: String = data.parseString("data.locusStartTime")
    val locusEndTime: String = data.parseString("data.locusEndTime")
    /**
     * The attendance rule of the account (startTime1/endTime1/startTime2/endTime2, timeMode,
     * maxDistance, location, latitude, longtitude, ifMaxDistSign); empty when there is none.
     */
    val attendanceModel: JSONObject = data.parseJSONObject("data.attendanceModel")

    val id: Int = data.parseInt("data.employee.id")
    val name: String = data.parseString("data.employee.name")
    val qxUid: String = data.parseString("data.employee.qxuid")
    val branchId: Int = data.parseInt("data.employee.branch.id")
    val isLocus: Boolean = data.parseBoolean("data.employee.isLocus")

    /**
     * The settings below change once the server has accepted an update of the employee record.
     */
    var atdRemind: Boolean = data.parseBoolean("data.employee.atdRemind")
        private set
    var atdVoice: Boolean = data.parseBoolean("data.employee.atdVoice")
        private set
    var atdShock: Boolean = data.parseBoolean("data.employee.atdShock")
        private set
    /**
     * Minutes before the clock-in time to remind; 0 is on time and a negative value is a delay.
     */
    var atdSignInAdvMinute: Int = data.parseInt("data.employee.atdSignInAdvMinute")
        private set
    var atdSignOutAdvMinute: Int = data.parseInt("data.employee.atdSignOutAdvMinute")
        private set
    var isGesture: Boolean = data.parseBoolean("data.employee.isGesture")
        private set
    var gesturePaw: String = data.parseString("data.employee.gesture")
        private set

    fun updateAtdRemind(value: Boolean) {
        atdRemind = value
    }

    fun updateAtdVoice(value: Boolean) {
        atdVoice = value
    }

    fun updateAtdShock(value: Boolean) {
        atdShock = value
    }

    fun updateAtdSignInAdvMinute(value: Int) {
        atdSignInAdvMinute = value
    }

    fun updateAtdSignOutAdvMinute(value: Int) {
        atdSignOutAdvMinute = value
    }

    fun updateIsGesture(value: Boolean) {
        isGesture = value
    }

    fun updateGesturePaw(value: String) {
        gesturePaw = value
    }
}
