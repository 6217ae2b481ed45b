/*
 * Builds one calendar day from a JSON record: it reads the day's duration, work-day flag,
 * supplement switch and date, then turns each entry of the "atdData" array into a clock-in node
 * numbered from 1. When the day is today, each node gets the current hour-minute text, so an
 * unpunched node whose time has not come yet shows as not reached. Nodes for other days are built
 * without it. The day counts as normal only when every node is NORMAL in both state and type.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.extents.toStringOfYMDPattern

import java.util.Date

import org.json.JSONObject

class WorkAttendanceCalendarDayModel(val data: JSONObject) {

    val workDuration: Double = data.parseDouble("workDuration") // 当天工作时长
    val isWorkDay: Boolean = data.parseBoolean("attendanceCalendar.isWorkDay") // 是否工作日
    val isEnableSupplementApply: Boolean = data.parseBoolean("isEnableSupplementApply") // 是否支持补卡
    /**
     * A missing or unparseable date falls back to the current moment, so such a record is then
     * handled as today.
     */
    val atdDate: Date = data.parseString("atdDate").toDateOfYmdFormat() ?: Date() // 当天日期

    val nodeModelArray: List<WorkAttendanceClockInNodeModel> // 节点数据
    val isNormal: Boolean // 是否考勤正常

    init {
        val nodeModelArrayTemp = mutableListOf<WorkAttendanceClockInNodeModel>()
        data.parseJSONArray("atdData").toJSONList().forEachIndexed { index, jsonObject ->
            // 处理查询的是今天时，没有打卡显示应打卡情况问题，其他时间则维持原状。
            if (atdDate.toStringOfYMDPattern() == Date().toStringOfYMDPattern()) {
                // The current hour-minute text is read again for each node, so nodes built across
                // a minute boundary can see different values.
                val nodeModel = WorkAttendanceClockInNodeModel(jsonObject, isEnableSupplementApply, index + 1, Date().toStringOfHmPattern())
                nodeModelArrayTemp.add(nodeModel)
            } else {
                val nodeModel = WorkAttendanceClockInNodeModel(jsonObject, isEnableSupplementApply, index + 1)
                nodeModelArrayTemp.add(nodeModel)
            }
        }
        nodeModelArray = nodeModelArrayTemp
        // all() is true on an empty list, so a day with no nodes counts as normal.
        isNormal = nodeModelArray.all { it.clockInState == WorkAttendanceClockInNodeModel.ClockInState.NORMAL && it.atdType == WorkAttendanceClockInNodeModel.AtdType.NORMAL }
    }
}
