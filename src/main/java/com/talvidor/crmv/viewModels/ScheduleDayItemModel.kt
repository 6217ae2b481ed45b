/*
 * Turns one schedule JSON entry into a list row with a dot style, a time string, a title and a
 * subtitle. Which keys are read depends on scheduleType. Plan and summary entries share the same
 * time and text logic and differ only in the key that picks the dot style. Visit entries have no
 * time and show a count instead.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfHmPattern
import org.json.JSONObject

class ScheduleDayItemModel(val data:JSONObject, scheduleType: Schedule2Activity.ScheduleType) {
    val leftDotStyle: Int
    val timeStr:String
    val title:String
    val subtitle:String

    init {
        when(scheduleType) {
            Schedule2Activity.ScheduleType.SCHEDULE_PLAN->{
                // Dot style 2 is used only for taskState 2; any other value gives 1.
                leftDotStyle = if(data!!.parseInt("taskState") == 2) 2 else 1
                val planDateType = data!!.parseInt("planDateType")
                val planStartDate = data!!.parseString("planStartDate").toDateOfServiceFormat()
                val planEndDate = data!!.parseString("planEndDate").toDateOfServiceFormat()

                // A planDateType of 1 shows the start time and 2 shows the end time, both as hour
                // and minute. Any other type, or a date that fails to convert, leaves the time
                // empty.
                timeStr = if(planDateType==1 && planStartDate != null){
                    planStartDate.toStringOfHmPattern()
                }
                else if(planDateType==2 && planEndDate != null){
                    planEndDate.toStringOfHmPattern()
                }else ""
                title = data!!.parseString("subject")
                subtitle = data!!.parseString("owner.name")
            }
            Schedule2Activity.ScheduleType.SCHEDULE_SUMMARY->{
                leftDotStyle = if(data!!.parseInt("relatedType") == 2) 2 else 1
                val planDateType = data!!.parseInt("planDateType")
                val planStartDate = data!!.parseString("planStartDate").toDateOfServiceFormat()
                val planEndDate = data!!.parseString("planEndDate").toDateOfServiceFormat()

                timeStr = if(planDateType==1 && planStartDate != null){
                    planStartDate.toStringOfHmPattern()
                }
                else if(planDateType==2 && planEndDate != null){
                    planEndDate.toStringOfHmPattern()
                }else ""
                title = data!!.parseString("subject")
                subtitle = data!!.parseString("owner.name")
            }
            Schedule2Activity.ScheduleType.VISIT_SCHEDULE->{
                // Here the mapping is reversed: followType 1 gives style 1 and any other value
                // gives 2.
                leftDotStyle = if(data!!.parseInt("followType") == 1) 1 else 2
                timeStr = ""
                title = data!!.parseString("title")
                // Shows the count followed by a Chinese counting suffix, so 3 becomes "3个".
                subtitle = data!!.parseInt("count").toString() + "个"
            }
        }
    }
}
