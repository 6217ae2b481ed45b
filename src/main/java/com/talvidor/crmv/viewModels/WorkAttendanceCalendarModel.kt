/*
 * Holds a month of calendar days keyed by their year-month-day text. setMonthData replaces the
 * whole map, and updateSelectedDayModel looks dates up in it, so selection only finds days from
 * the last loaded month.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.toStringOfYMDPattern

import java.util.Date

import org.json.JSONObject

class WorkAttendanceCalendarModel {

    val dayModelDic = mutableMapOf<String, WorkAttendanceCalendarDayModel>() // 日历数据
    var selectedDayModel: WorkAttendanceCalendarDayModel? = null
        private set // 选中日期的数据

    fun setMonthData(datas: List<JSONObject>) {
        dayModelDic.clear()
        datas.forEach {
            val dayModel = WorkAttendanceCalendarDayModel(it)
            // Records with the same date text overwrite earlier ones, keeping the last.
            dayModelDic[dayModel.atdDate.toStringOfYMDPattern()] = dayModel
        }
    }

    fun updateSelectedDayModel(date: Date) {
        val selectedDateModel = dayModelDic[date.toStringOfYMDPattern()]
        // A non-work day and a date absent from the map both clear the selection to null.
        selectedDayModel = if (selectedDateModel?.isWorkDay == true)
            selectedDateModel
        else null
    }
}
