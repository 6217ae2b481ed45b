/*
 * Turns one shift record into the display values for a single attendance row. isGoToWork picks the
 * sign-in (sin) fields and labels; otherwise the sign-out (sout) fields are used. Both branches
 * fill the same five fields the same way, differing only in the work-time title and in the flag
 * label: late for sign-in, leave early for sign-out.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.helper.LanguagesHelper

class SchedulingAttendanceShiftsItemModel(model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) {

    val title: String
    val isDidAtd: Boolean
    val atdTimeText: String
    val atdStateText: String
    val isDidRemark: Boolean

    init {
        if (isGoToWork) {
            this.title = LanguagesHelper.uiSchedulingAttendanceGoToWorkTime(model.sinWorkTime)
            // The row counts as clocked only when the state is DID_ATD. NO_ATD gives false.
            this.isDidAtd = model.sinAtdState == SchedulingAttendanceShiftsModel.AtdState.DID_ATD
            this.atdTimeText = LanguagesHelper.uiSchedulingAttendanceClockInTime(model.sinAtdTime)
            // State labels are joined with "|". Late alone gives the late label, late plus outside
            // gives "late|outside", outside alone gives only the outside label, and neither gives
            // "".
            var atdStateText = ""
            if (model.sinCdFlag) atdStateText += LanguagesHelper.uiSchedulingAttendanceLate
            if (model.sinAtdType == SchedulingAttendanceShiftsModel.AtdType.OUTSIDE_ATD) {
                // The separator is added only when a label already precedes it, so the text never
                // starts with "|".
                if (atdStateText.isNotEmpty()) atdStateText += "|"
                atdStateText += LanguagesHelper.uiSchedulingAttendanceBreakAwayFromWork
            }
            this.atdStateText = atdStateText
            // Any non-empty remark, even a single space, counts as a remark.
            this.isDidRemark = model.sinRemark.isNotEmpty()
        } else {
            this.title = LanguagesHelper.uiSchedulingAttendanceGoOffWorkTime(model.soutWorkTime)
            this.isDidAtd = model.soutAtdState == SchedulingAttendanceShiftsModel.AtdState.DID_ATD
            this.atdTimeText = LanguagesHelper.uiSchedulingAttendanceClockInTime(model.soutAtdTime)
            var atdStateText = ""
            // On the sign-out side the same cd flag stands for leaving early, so it uses the
            // leave-early label.
            if (model.soutCdFlag) atdStateText += LanguagesHelper.uiSchedulingAttendanceLeaveEarly
            if (model.soutAtdType == SchedulingAttendanceShiftsModel.AtdType.OUTSIDE_ATD) {
                if (atdStateText.isNotEmpty()) atdStateText += "|"
                atdStateText += LanguagesHelper.uiSchedulingAttendanceBreakAwayFromWork
            }
            this.atdStateText = atdStateText
            this.isDidRemark = model.soutRemark.isNotEmpty()
        }
    }
}
