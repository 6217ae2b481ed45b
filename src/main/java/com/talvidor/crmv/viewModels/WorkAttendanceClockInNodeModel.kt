/*
 * Turns one entry of the day's node data into what a clock-in row shows. Keys are built from an
 * ordinal prefix of the 1-based index, so index 1 reads "firstWorkTime", "firstAtdState" and so
 * on. Both constructors share the same rules for reading, title, clock-in time, state and type.
 * The one WorkAttendanceClockInModel uses decides activation and missed nodes from the recent and
 * last-punched indices. The one the calendar day uses never activates a node and decides missed
 * nodes by comparing the current hour-minute text with the node time.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceApplying
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceClockInTime
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceGoOffWorkTime
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceGoToWorkTime
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceLack
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceLate
import com.talvidor.crmv.helper.LanguagesHelper.uiWorkAttendanceLeaveEarly

import org.json.JSONObject

class WorkAttendanceClockInNodeModel {

    enum class ClockInState { NORMAL, LATE, LEAVE_EARLY, LACK, APPLYING, NOT_REACHED } // 节点状态

    enum class AtdType { NORMAL, AUTO, OUTSIDE_OFFICE, SUPPLEMENT } // 节点类型

    val index: Int // 节点下标（从1开始）
    val isEnableSupplement: Boolean // 是否开启补卡功能

    val workTime: String // 节点时间（13:00）
    val isActivated: Boolean // 节点按钮是否被激活可以点击
    val remark: String //打卡备注
    val title: String // 节点标题
    val clockInTime: String // 如果已打卡，打卡时间（13:10）
    val clockInState: ClockInState // 节点状态
    val clockInStateText: String // 节点状态文字
    val atdType: AtdType // 节点类型
    val locationDescription: String // 位置信息

    /**
     * Only getClockInNodes sets this, for the final node. Calendar nodes keep false.
     */
    var isLastNode = false

    constructor(data: JSONObject, isEnableSupplement: Boolean, index: Int, recentlyIndex: Int, lastClockInIndex: Int) {
        this.index = index
        this.isEnableSupplement = isEnableSupplement

        // Past the sixth node the prefix is empty, so keys become bare names such as "WorkTime".
        val title = when (index) {
            1 -> "first"
            2 -> "second"
            3 -> "third"
            4 -> "fourth"
            5 -> "fifth"
            6 -> "sixth"
            else -> ""
        }

        workTime = data.parseString("${title}WorkTime")
        val atdState = data.parseInt("${title}AtdState") // 节点打卡状态 1未打卡，2为打卡
        val slApplyState = data.parseInt("${title}SlApplyState") // 补卡申请状态，1为已提交
        val cdFlag = data.parseBoolean("${title}CdFlag")
        val atdTime = data.parseString("${title}AtdTime")
        val type = data.parseInt("${title}AtdType")
        val location = data.parseString("${title}Location")
        remark = data.parseString("${title}Remark")

        // An unpunched node is activated if it is the nearest to now, or if it directly follows
        // the last punched node and that node is at or after the nearest. For example, with
        // recentlyIndex 2 and lastClockInIndex 2, unpunched node 3 is activated, because 2 >= 2
        // and 2 == 3 - 1.
        isActivated = (atdState == 1 && recentlyIndex == index) || ((atdState == 1 && lastClockInIndex >= recentlyIndex && lastClockInIndex == index - 1))

        // Indices 1, 3 and 5 are go-to-work nodes. Every other index, including those above 6,
        // uses the go-off-work title.
        this.title = if (listOf(1, 3, 5).contains(index)) {
            uiWorkAttendanceGoToWorkTime(workTime)
        } else {
            uiWorkAttendanceGoOffWorkTime(workTime)
        }

        // A clock time shows only for a punched node that has a recorded time.
        this.clockInTime = if (atdState == 2 && atdTime.isNotEmpty()) {
            uiWorkAttendanceClockInTime(atdTime)
        } else {
            ""
        }

        // The order of checks matters. A punched node without the flag is normal even if an
        // application is pending. A pending application outranks late and early. On a punched
        // node, cdFlag means late for go-to-work nodes and leaving early for the others.
        if (atdState == 2 && !cdFlag) {
            clockInState = ClockInState.NORMAL
            clockInStateText = ""
        } else if (slApplyState == 1) {
            clockInState = ClockInState.APPLYING
            clockInStateText = uiWorkAttendanceApplying
        } else if (atdState == 2 && cdFlag && listOf(1, 3, 5).contains(index)) {
            clockInState = ClockInState.LATE
            clockInStateText = uiWorkAttendanceLate
        } else if (atdState == 2 && cdFlag) {
            clockInState = ClockInState.LEAVE_EARLY
            clockInStateText = uiWorkAttendanceLeaveEarly
        } else if (atdState == 1 && recentlyIndex > index) {
            // An unpunched node before the recent one is missed. With recentlyIndex 3, unpunched
            // nodes 1 and 2 are LACK and node 3 is NOT_REACHED. A state other than 1 or 2 also
            // ends as NOT_REACHED.
            clockInState = ClockInState.LACK
            clockInStateText = uiWorkAttendanceLack
        } else {
            clockInState = ClockInState.NOT_REACHED
            clockInStateText = ""
        }

        // Codes 2, 3 and 9 map to auto, outside-office and supplement. Any other value is normal.
        atdType = when (type) {
            2 -> AtdType.AUTO
            3 -> AtdType.OUTSIDE_OFFICE
            9 -> AtdType.SUPPLEMENT
            else -> AtdType.NORMAL
        }

        // The location shows only for a punched node.
        locationDescription = if (atdState == 2) location else ""
    }

    constructor(data: JSONObject, isEnableSupplement: Boolean, index: Int, todayHm: String? = null) {
        this.index = index
        this.isEnableSupplement = isEnableSupplement

        val title = when (index) {
            1 -> "first"
            2 -> "second"
            3 -> "third"
            4 -> "fourth"
            5 -> "fifth"
            6 -> "sixth"
            else -> ""
        }

        workTime = data.parseString("${title}WorkTime")
        val atdState = data.parseInt("${title}AtdState")
        val slApplyState = data.parseInt("${title}SlApplyState")
        val cdFlag = data.parseBoolean("${title}CdFlag")
        val atdTime = data.parseString("${title}AtdTime")
        val type = data.parseInt("${title}AtdType")
        val location = data.parseString("${title}Location")
        remark = data.parseString("${title}Remark")

        // Calendar nodes are never clickable.
        isActivated = false

        this.title = if (listOf(1, 3, 5).contains(index)) {
            uiWorkAttendanceGoToWorkTime(workTime)
        } else {
            uiWorkAttendanceGoOffWorkTime(workTime)
        }

        this.clockInTime = if (atdState == 2 && atdTime.isNotEmpty()) {
            uiWorkAttendanceClockInTime(atdTime)
        } else {
            ""
        }


        if (atdState == 2 && !cdFlag) {
            clockInState = ClockInState.NORMAL
            clockInStateText = ""
        } else if (slApplyState == 1) {
            clockInState = ClockInState.APPLYING
            clockInStateText = uiWorkAttendanceApplying
        } else if (atdState == 2 && cdFlag && listOf(1, 3, 5).contains(index)) {
            clockInState = ClockInState.LATE
            clockInStateText = uiWorkAttendanceLate
        } else if (atdState == 2 && cdFlag) {
            clockInState = ClockInState.LEAVE_EARLY
            clockInStateText = uiWorkAttendanceLeaveEarly
        } else if (todayHm.isNullOrEmpty() || todayHm > workTime) {
            // Times are compared as text, which orders same-width hour-minute strings. With
            // todayHm "14:05", a node at "09:00" is LACK and one at "18:00" is NOT_REACHED. A null
            // todayHm, as on days other than today, makes every node that reaches this check LACK.
            clockInState = ClockInState.LACK
            clockInStateText = uiWorkAttendanceLack
        } else {
            clockInState = ClockInState.NOT_REACHED
            clockInStateText = ""
        }

        atdType = when (type) {
            2 -> AtdType.AUTO
            3 -> AtdType.OUTSIDE_OFFICE
            9 -> AtdType.SUPPLEMENT
            else -> AtdType.NORMAL
        }

        locationDescription = if (atdState == 2) location else ""
    }
}
