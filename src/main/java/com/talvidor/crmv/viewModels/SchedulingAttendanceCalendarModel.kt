/*
 * Indexes attendance calendar days by toStringOfYMDPattern key. setMonthData replaces the whole
 * map, and a later entry for the same day overwrites an earlier one. updateSelectedDayModel sets
 * the selection to null for days not in the map.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.toStringOfYMDPattern

import java.util.Date

import org.json.JSONObject

/**
 * 考勤日历数据模型
 */
class SchedulingAttendanceCalendarModel {
    val dayModelDic: MutableMap<String, SchedulingAttendanceCalendarDayModel> = LinkedHashMap()
    var selectedDayModel: SchedulingAttendanceCalendarDayModel? = null

    fun setMonthData(datas: List<JSONObject>) { //考勤明细
        this.dayModelDic.clear()

        for (data in datas) {
            val dayModel = SchedulingAttendanceCalendarDayModel(data)
            this.dayModelDic[dayModel.date.toStringOfYMDPattern()] = dayModel
        }
    }

    fun updateSelectedDayModel(date: Date) { //选中日期
        this.selectedDayModel = this.dayModelDic[date.toStringOfYMDPattern()]
    }
}
