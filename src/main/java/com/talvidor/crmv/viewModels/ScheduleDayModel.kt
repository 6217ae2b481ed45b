/*
 * Holds one calendar day's schedule entries and derives one scheme colour for the day from them,
 * chosen by the schedule type. Each addData call appends an entry and then re-evaluates the
 * colour. Once isDidSetOfSchemeColor is true the colour is frozen, and later entries no longer
 * change it.
 */
package com.talvidor.crmv.viewModels

import android.graphics.Color

import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.extents.parseInt

import java.util.Date

import org.json.JSONObject

class ScheduleDayModel(val date: Date,
                       val scheduleType: Schedule2Activity.ScheduleType) {
    val dataList: MutableList<JSONObject> = ArrayList()
    /**
     * 主题色是否已固定
     */
    var isDidSetOfSchemeColor = false
        private set
    /**
     * 主题颜色
     */
    var schemeColor: Int? = null
        private set

    fun addData(data: JSONObject) {
        this.dataList.add(data)
        this.calculationBorderDefaultColor()
    }

    /**
     * For SCHEDULE_PLAN, gray is assigned without fixing the colour, so a later entry with
     * taskState 1 can still switch it. For example, adding an entry with taskState 0 and then one
     * with taskState 1 ends on the rgb(31, 119, 219) colour.
     */
    private fun calculationBorderDefaultColor() {
        if (this.isDidSetOfSchemeColor) {
            return
        }

        when (this.scheduleType) {
            Schedule2Activity.ScheduleType.SCHEDULE_PLAN -> {
                for (loopObj in this.dataList) {
                    if (loopObj.parseInt("taskState") == 1) {
                        this.schemeColor = Color.rgb(31, 119, 219)
                        this.isDidSetOfSchemeColor = true
                        return
                    }
                }
                this.schemeColor = Color.GRAY
            }
            // Only the first entry is examined, and its relatedType alone fixes the colour.
            Schedule2Activity.ScheduleType.SCHEDULE_SUMMARY -> {
                for (loopObj in this.dataList) {
                    this.schemeColor = if (loopObj.parseInt("relatedType") == 2) Color.rgb(123, 157, 32) else Color.rgb(42, 98, 156)
                    this.isDidSetOfSchemeColor = true
                    break
                }
            }
            // The first entry with a positive count decides the colour by its followType of 1 or
            // 2. If no entry qualifies, schemeColor stays as it was (null for a new model) and is
            // not fixed.
            Schedule2Activity.ScheduleType.VISIT_SCHEDULE -> {
                for (loopObj in this.dataList) {
                    val followType = loopObj.parseInt("followType")
                    val count = loopObj.parseInt("count")
                    if (count > 0 && followType == 1) { //计划拜访
                        this.schemeColor = Color.rgb(42, 98, 156)
                        this.isDidSetOfSchemeColor = true
                        break
                    }
                    if (count > 0 && followType == 2) { //临时拜访
                        this.schemeColor = Color.rgb(123, 157, 32)
                        this.isDidSetOfSchemeColor = true
                        break
                    }
                }
            }
        }
    }
}
