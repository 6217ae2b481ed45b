/*
 * Turns one employee's monthly clock-in record into a calendar grid and builds search filters for
 * a chosen day. The constructor fills itemList with leading placeholder days of type 0, then one
 * entry per day of the month, typed from the matching dayN field.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.dateWeek
import com.talvidor.crmv.extents.nDaysAgo
import com.talvidor.crmv.extents.nDaysLater
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.thisMonthDays
import com.talvidor.crmv.extents.toDateOfYmFormat
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfDefaultAndDayEndPattern
import com.talvidor.crmv.extents.toStringOfDefaultAndDayStartPattern
import java.util.Date
import org.json.JSONObject

class ClockInBrowseItemModel(val data: JSONObject) {
    val name = data.parseString("employee.name")
    val deptName = data.parseString("dept.name")
    val branchName = data.parseString("branch.name")
    /**
     * Falls back to the current date when the year-month string does not parse.
     */
    val yearMonth: Date = data.parseString("yearMonth").toDateOfYmFormat() ?: Date()
    val itemList: MutableList<ClockInBrowseItemDayModel> = mutableListOf()

    init {
        // Leading placeholder days before the first day of the month
        for (i in yearMonth.dateWeek().minus(1) downTo 1) {
            val date = yearMonth.nDaysAgo(i)
            itemList.add(ClockInBrowseItemDayModel(date, 0))
        }
        for (i in 0 until yearMonth.thisMonthDays()) {
            val date = yearMonth.nDaysLater(i)
            // Index i maps to key day(i+1), so the first day reads day1; a missing key gives type
            // 0.
            val value = if (data.has("day${i + 1}")) data.parseInt("day${i + 1}") else 0
            itemList.add(ClockInBrowseItemDayModel(date, value))
        }
    }

    /**
     * Returns two conditions: equality on the employee id from data, and a dateCreated range from
     * the given day's start string to its end string.
     */
    fun getDayClockInSearchConditions(dayDate: Date): List<JSONObject> {
        val conditions = mutableListOf<JSONObject>()
        conditions.add(("{\"searchFieldName\":\"employee.id\",\"searchFieldOperation\":\"eq\"," +
                "\"searchFieldValue\":\"${data.parseString("employee.id")}\"," +
                "\"dbType\":\"java.lang.Long\"}").toJSONObject())
        conditions.add(("{\"searchFieldName\":\"dateCreated\",\"searchFieldOperation\":\"eq\"," +
                "\"searchFieldValue\":\"CUSTOM\"," +
                "\"dbType\":\"java.util.Date\"," +
                "\"startDateFieldValue\":\"${dayDate.toStringOfDefaultAndDayStartPattern()}\"," +
                "\"endDateFieldValue\":\"${dayDate.toStringOfDefaultAndDayEndPattern()}\"}").toJSONObject())
        return conditions
    }
}
