package com.talvidor.crmv.viewModels

import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfHmPattern
import org.json.JSONObject

/**
 * leftDotStyle is always 1 or 2, and timeStr is empty when no time applies.
 */
class ScheduleDayItemModel(val data:JSONObject, scheduleType: Schedule2Activity.ScheduleType) {
    val leftDotStyle: Int
    val timeStr:String
    val title:String
    val subtitle:String

    init {
        when(scheduleType) {
            Schedule2Activity.ScheduleType.SCHEDULE_PLAN->{
                // A taskState of 2 gives style 2; any other value, including a missing one, gives
                // 1.
                leftDotStyle = if(parseInt(data!!,"taskState") == 2) 2 else 1
                val planDateType = parseInt(data!!,"planDateType")
                val planStartDate = toDateOfServiceFormat(parseString(data!!,"planStartDate"))
                val planEndDate = toDateOfServiceFormat(parseString(data!!,"planEndDate"))

                // planDateType 1 shows the start time and 2 the end time as hours and minutes.
                // Other types or unparseable dates show nothing.
                timeStr = if(planDateType==1 && planStartDate != null){
                    toStringOfHmPattern(planStartDate)
                }
                else if(planDateType==2 && planEndDate != null){
                    toStringOfHmPattern(planEndDate)
                }else ""
                title = parseString(data!!,"subject")
                subtitle = parseString(data!!,"owner.name")
            }
            Schedule2Activity.ScheduleType.SCHEDULE_SUMMARY->{
                // Summaries choose the dot from relatedType instead of taskState.
                leftDotStyle = if(parseInt(data!!,"relatedType") == 2) 2 else 1
                val planDateType = parseInt(data!!,"planDateType")
                val planStartDate = toDateOfServiceFormat(parseString(data!!,"planStartDate"))
                val planEndDate = toDateOfServiceFormat(parseString(data!!,"planEndDate"))

                timeStr = if(planDateType==1 && planStartDate != null){
                    toStringOfHmPattern(planStartDate)
                }
                else if(planDateType==2 && planEndDate != null){
                    toStringOfHmPattern(planEndDate)
                }else ""
                title = parseString(data!!,"subject")
                subtitle = parseString(data!!,"owner.name")
            }
            Schedule2Activity.ScheduleType.VISIT_SCHEDULE->{
                // Here the default is reversed: only followType 1 gives style 1, and every other
                // value gives 2.
                leftDotStyle = if(parseInt(data!!,"followType") == 1) 1 else 2
                timeStr = ""
                title = parseString(data!!,"title")
                // A count of 3 shows as "3个".
                subtitle = parseInt(data!!,"count").toString() + "个"
            }
        }
    }
}
