/*
 * Parses one day of the attendance calendar: its date, falling back to the current time when the
 * date is missing or unparseable, and one ShiftsModel for each timeSets entry, kept in order.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toJSONList

import java.util.Date

import org.json.JSONObject

/**
 * 考勤日历日数据模型
 */
class SchedulingAttendanceCalendarDayModel(data: JSONObject) {
    val date: Date = data.parseString("date").toDateOfYmdFormat() ?: Date()
    val shiftsList: MutableList<SchedulingAttendanceCalendarDayModel.ShiftsModel> = ArrayList()

    init {
        val timeSets = data.parseJSONArray("timeSets").toJSONList()
        for (obj in timeSets) {
            this.shiftsList.add(ShiftsModel(obj))
        }
    }

    /**
     * Holds a shift's name, its start and end times as raw strings, and whether the end time falls
     * on the next day.
     */
    class ShiftsModel(data: JSONObject) {
        val name: String = data.parseString("name")
        val isEndTimeNextDay: Boolean = data.parseBoolean("isEndTimeNextDay")
        val startTime: String = data.parseString("startTime")
        val endTime: String = data.parseString("endTime")
    }
}
