/*
 * Builds a month's map from day key to ScheduleDayModel for the schedule calendar, using one of
 * three server lists: plan, summary or visit data. Each setter clears the map first, so only the
 * most recently loaded list is held. Keys come from toStringOfYMDPattern, and
 * updateSelectedDayModel looks a date up by the same key, so the selection is null for a day with
 * no entries. Plan and summary items are placed on both their start and end days, while each visit
 * row becomes two synthetic count entries for its day.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.LanguagesHelper

import java.util.Date

import org.json.JSONObject

class ScheduleMonthModel {
    /**
     * The map keeps insertion order, and a day key maps to at most one model, which collects every
     * entry falling on that day.
     */
    val dayModelDic: MutableMap<String, ScheduleDayModel> = LinkedHashMap()
    var selectedDayModel: ScheduleDayModel? = null
        private set

    fun setSchedulePlanData(dataList: List<JSONObject>) { //日程计划
        this.setSchedulePlanOrSummaryData(dataList, Schedule2Activity.ScheduleType.SCHEDULE_PLAN)
    }

    fun setScheduleSummaryData(dataList: List<JSONObject>) { //日程总结
        this.setSchedulePlanOrSummaryData(dataList, Schedule2Activity.ScheduleType.SCHEDULE_SUMMARY)
    }

    fun setVisitScheduleData(dataList: List<JSONObject>) { //拜访日程
        this.dayModelDic.clear()
        for (loopObj in dataList) {
            val dateString = loopObj.parseString("date")
            if (dateString.isEmpty()) {
                continue
            }

            // Rows whose date is missing or fails to parse are skipped.
            val date = dateString.toDateOfYmdFormat() ?: continue
            val tmpDayModel = ScheduleDayModel(date,
                    Schedule2Activity.ScheduleType.VISIT_SCHEDULE)
            val companyCount = loopObj.parseInt("planFollowCount")
            // Two entries are built for each day, planned (followType 1) and temporary (followType
            // 2), in that order. ScheduleDayModel then takes its colour from the first of them
            // whose count is positive.
            tmpDayModel.addData(JSONObject("{\"title\":\"" + LanguagesHelper.uiSchedulePlanVisitCount + "\"," +
                    "\"count\":$companyCount,\"followType\":1}"))
            val opportunityCount = loopObj.parseInt("temporaryFollowCount")
            tmpDayModel.addData(JSONObject("{\"title\":\"" + LanguagesHelper.uiScheduleTempVisitCount + "\"," +
                    "\"count\":$opportunityCount,\"followType\":2}"))

            // A later row for the same day replaces the earlier model instead of merging with it.
            this.dayModelDic[date.toStringOfYMDPattern()] = tmpDayModel
        }
    }

    fun updateSelectedDayModel(date: Date) { //选中日期
        this.selectedDayModel = this.dayModelDic[date.toStringOfYMDPattern()]
    }

    fun clearData() {
        this.dayModelDic.clear()
        selectedDayModel = null
    }

    private fun setSchedulePlanOrSummaryData(dataList: List<JSONObject>,
                                             scheduleType: Schedule2Activity.ScheduleType) {
        this.dayModelDic.clear()

        for (loopObj in dataList) {                 //1. 添加开始日期到dayModelDic
            val startDateString = loopObj.parseString("planStartDate")
            if (startDateString.isEmpty()) {
                continue
            }

            // Items with no parseable start date get no start-day entry in this pass.
            val startDate = startDateString.toDateOfServiceFormat()
            startDate ?: continue
            var tmpDayModel: ScheduleDayModel? = this.dayModelDic[startDate.toStringOfYMDPattern()]
            if (tmpDayModel == null) {
                tmpDayModel = ScheduleDayModel(startDate, scheduleType)
            }

            //1:表示在开始日期的日历上显示
            loopObj.putAnyOfCrude("planDateType", 1)

            // The caller's own object is tagged and stored here, not a copy.
            tmpDayModel.addData(loopObj)
            this.dayModelDic[startDate.toStringOfYMDPattern()] = tmpDayModel
        }

        for (loopObj in dataList) {                 //2. 添加结束日期到dayModelDic
            val endDateString = loopObj.parseString("planEndDate")
            if (endDateString.isEmpty()) {
                continue
            }

            val endDate = endDateString.toDateOfServiceFormat()
            endDate ?: continue
            val startDateString = loopObj.parseString("planStartDate")
            val startDate = startDateString.toDateOfServiceFormat()
            // An item whose start and end fall on the same day was already placed on that day by
            // the first pass, so it is not added twice. If the start date cannot be parsed, the
            // item appears only on its end day.
            if (startDate != null
                    && startDate.toStringOfYMDPattern() == endDate.toStringOfYMDPattern()) {
                continue
            }

            var tmpDayModel: ScheduleDayModel? = this.dayModelDic[endDate.toStringOfYMDPattern()]
            if (tmpDayModel == null) {
                tmpDayModel = ScheduleDayModel(endDate, scheduleType)
            }

            //2:表示在结束日期的日历上显示
            val endObj = JSONObject(loopObj.toString())
            // The end entry is a copy built from the serialized object, so tagging it with 2
            // leaves the start-day entry at 1. For example, an item running from the 3rd to the
            // 5th yields a type 1 entry on the 3rd and a type 2 entry on the 5th.
            endObj.putAnyOfCrude("planDateType", 2)

            tmpDayModel.addData(endObj)
            this.dayModelDic[endDate.toStringOfYMDPattern()] = tmpDayModel
        }
    }
}
