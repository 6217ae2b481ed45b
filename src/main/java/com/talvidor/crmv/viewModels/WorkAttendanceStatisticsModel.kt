/*
 * Turns an attendance statistics JSON object into a flat list of rows for an expandable list. The
 * init block appends nine category headers in a fixed order: work days, attendance, late, leave
 * early, absent, overtime, outside, business trip and leave. Each header is followed directly by
 * the child rows built from that category's day array. showItems yields only the headers.
 * getShowItems rebuilds the visible list when one header is toggled and closes any other open
 * header, so at most one section shows children. Open state lives in the shared row objects, so
 * these calls mutate it.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class WorkAttendanceStatisticsModel(data: JSONObject) {
    /**
     * Holds every header and child row in insertion order, and children always come right after
     * their header; getShowItems relies on this to emit a section's children directly below it in
     * one pass.
     */
    private val itemList = mutableListOf<WorkAttendanceStatisticsNormalModel>()

    /**
     * Builds a new list on every read with only header rows, which is the fully collapsed view;
     * with this init it always holds nine items, even when a category has no days.
     */
    val showItems: MutableList<WorkAttendanceStatisticsNormalModel>
        get() {
            val items = mutableListOf<WorkAttendanceStatisticsNormalModel>()
            for (itemModel in itemList) {
                if (!itemModel.isSubItem) {
                    items.add(itemModel)
                }
            }
            return items
        }

    /**
     * Each category reads its count into the header's value text, so the shown count can differ
     * from the array size. The header is expandable only when its array is non-empty, and then one
     * child is added per entry. If toDateOfServiceFormat returns null, a plain-date child keeps
     * the raw string as its text and has a null subItemDate.
     */
    init {
        val workDaysCount = data.parseInt("workDays.count")
        val workDays = data.parseJSONArray("workDays.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "workDays",
                title = LanguagesHelper.uiWorkAttendanceWorkDays, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$workDaysCount"),
                haveSubItem = workDays.isNotEmpty(), openSubItem = false))
        for (day in workDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "workDays", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = true, subItemDate = date))
        }

        val recordCount = data.parseInt("record.count")
        val recordDays = data.parseJSONArray("record.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "record",
                title = LanguagesHelper.uiWorkAttendanceAttendanceDays, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$recordCount"),
                haveSubItem = recordDays.isNotEmpty(), openSubItem = false))
        for (day in recordDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "record", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = true, subItemDate = date))
        }

        val lateCount = data.parseInt("late.count")
        // Late, leave-early and absent entries are JSON objects holding a date and a time, so they
        // go through toJSONList and a formatted item template instead of plain date strings.
        val lateDays = data.parseJSONArray("late.days").toJSONList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "late",
                title = LanguagesHelper.uiWorkAttendanceLate, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$lateCount"),
                haveSubItem = lateDays.isNotEmpty(), openSubItem = false))
        for (item in lateDays) {
            val dateStr = item.parseString("date")
            val time = item.parseInt("time")
            val date = dateStr.toDateOfServiceFormat()
            // If the date cannot be parsed, the date part becomes an empty string rather than the
            // raw value; the time is inserted as integer text, e.g. 15 becomes "15".
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "late",
                    subItemText = LanguagesHelper.uiWorkAttendanceStatisticsItem(date?.toStringOfYMDPattern()
                            ?: "", "$time"),
                    intoCalendarEnable = true, subItemDate = date))
        }

        val leaveEarlyCount = data.parseInt("leaveEarly.count")
        val leaveEarlyDays = data.parseJSONArray("leaveEarly.days").toJSONList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "leaveEarly",
                title = LanguagesHelper.uiWorkAttendanceLeaveEarly, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$leaveEarlyCount"),
                haveSubItem = leaveEarlyDays.isNotEmpty(), openSubItem = false))
        for (item in leaveEarlyDays) {
            val dateStr = item.parseString("date")
            val time = item.parseInt("time")
            val date = dateStr.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "leaveEarly",
                    subItemText = LanguagesHelper.uiWorkAttendanceStatisticsItem(date?.toStringOfYMDPattern()
                            ?: "", "$time"),
                    intoCalendarEnable = true, subItemDate = date))
        }

        val absentCount = data.parseInt("absent.count")
        val absentDays = data.parseJSONArray("absent.days").toJSONList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "absent",
                title = LanguagesHelper.uiWorkAttendanceAbsent, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$absentCount"),
                haveSubItem = absentDays.isNotEmpty(), openSubItem = false))
        for (item in absentDays) {
            val dateStr = item.parseString("date")
            // Absent time is read as a Double, so its text carries a decimal part, e.g. 1 renders
            // as "1.0"; it uses the second item template.
            val time = item.parseDouble("time")
            val date = dateStr.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "absent",
                    subItemText = LanguagesHelper.uiWorkAttendanceStatisticsItem2(date?.toStringOfYMDPattern()
                            ?: "", "$time"),
                    intoCalendarEnable = true, subItemDate = date))
        }

        val overTimeCount = data.parseInt("overTime.count")
        val overTimeDays = data.parseJSONArray("overTime.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "overTime",
                title = LanguagesHelper.uiWorkAttendanceOvertime, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$overTimeCount"),
                haveSubItem = overTimeDays.isNotEmpty(), openSubItem = false))
        // From overtime onward, children get intoCalendarEnable false, while the first five
        // categories set it true.
        for (day in overTimeDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "overTime", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = false, subItemDate = date))
        }

        val outsideCount = data.parseInt("outside.count")
        val outsideDays = data.parseJSONArray("outside.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "outside",
                title = LanguagesHelper.uiWorkAttendanceOutside, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$outsideCount"),
                haveSubItem = outsideDays.isNotEmpty(), openSubItem = false))
        for (day in outsideDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "outside", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = false, subItemDate = date))
        }

        val businessTripCount = data.parseInt("businessTrip.count")
        val businessTripDays = data.parseJSONArray("businessTrip.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "businessTrip",
                title = LanguagesHelper.uiWorkAttendanceBusinessTrip, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("${businessTripCount}"),
                haveSubItem = businessTripDays.isNotEmpty(), openSubItem = false))
        for (day in businessTripDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "businessTrip", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = false, subItemDate = date))
        }

        val leaveCount = data.parseInt("leave.count")
        val leaveDays = data.parseJSONArray("leave.days").toStringList()
        itemList.add(WorkAttendanceStatisticsNormalModel(name = "leave",
                title = LanguagesHelper.uiWorkAttendanceLeave, valueText = LanguagesHelper.uiWorkAttendanceStatisticsDay("$leaveCount"),
                haveSubItem = leaveDays.isNotEmpty(), openSubItem = false))
        for (day in leaveDays) {
            val date = day.toDateOfServiceFormat()
            itemList.add(WorkAttendanceStatisticsNormalModel(parentName = "leave", subItemText = date?.toStringOfYMDPattern()
                    ?: day, intoCalendarEnable = false, subItemDate = date))
        }
    }

    /**
     * Only reads itemModel's openSubItem, so the caller flips it first, for example with
     * subItemSwitch. Example: workDays has two days and record has one; for an opened workDays
     * header, the result is workDays, its two days, record, then the remaining headers, without
     * record's child.
     */
    fun getShowItems(itemModel: WorkAttendanceStatisticsNormalModel): MutableList<WorkAttendanceStatisticsNormalModel> {
        val items = mutableListOf<WorkAttendanceStatisticsNormalModel>()
        for (model in itemList) {
            // Matching is by name, and the passed instance takes the place of the stored row with
            // that name in the result.
            if (model.name == itemModel.name) {
                items.add(itemModel)
            } else if (!model.isSubItem) {
                // Switches off any other header left open, in the shared object, so only the
                // toggled section can be expanded.
                if (model.openSubItem) {
                    model.subItemSwitch()
                }

                items.add(model)
            } else if (itemModel.openSubItem) {
                if (model.parentName == itemModel.name) {
                    items.add(model)
                }
            }
        }

        return items
    }
}
