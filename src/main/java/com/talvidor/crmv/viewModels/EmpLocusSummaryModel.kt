/*
 * Builds display texts for one row of an employee's location timeline. The first constructor
 * describes a stay from an EmpLocusModel as ON_LINE, with a duration title and its location. The
 * second describes the gap between two times: OFF_LINE above 60 minutes, MOVE otherwise. Fields a
 * state does not use are set to empty strings.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.helper.LanguagesHelper
import java.util.Date
import kotlin.math.max

class EmpLocusSummaryModel  {
    val timeText: String
    val locusState: LocusState
    val outOfWorkSpace: Boolean
    val title: String
    val subtitle: String
    val offLineText: String
    val moveText: String

    constructor(model: EmpLocusModel) {
        timeText = model.startTime?.toStringOfHmPattern() ?: ""
        locusState = LocusState.ON_LINE
        outOfWorkSpace = model.outOfWorkSpace
        // A zero-minute stay shows as 1 minute; above 60 it splits into hours and minutes, so 125
        // becomes 2 and 5, while exactly 60 stays in minutes.
        val remainMinute = if (model.remainMinute == 0) 1 else model.remainMinute
        if (remainMinute > 60) {
            title = LanguagesHelper.uiEmpLocusStopDuration((remainMinute / 60).toString(),
                (remainMinute % 60).toString())
        } else {
            title = LanguagesHelper.uiEmpLocusStopMinute(remainMinute.toString())
        }
        subtitle = model.location
        offLineText = ""
        moveText = ""
    }

    constructor(startTime: Date, endTime: Date) {
        timeText = startTime.toStringOfHmPattern()
        title = ""
        subtitle = ""
        // Rounds down to whole minutes with a floor of 1, so a 30-second or negative gap counts as
        // 1.
        val remainMinute = max(((endTime.time - startTime.time) / (60 * 1000)).toInt(), 1)
        if (remainMinute > 60) {
            locusState = LocusState.OFF_LINE
            if (remainMinute > 60) {
                offLineText = LanguagesHelper.uiEmpLocusOffLineDuration(
                    (remainMinute / 60).toString(),
                    (remainMinute % 60).toString()
                )
            } else {
                offLineText = LanguagesHelper.uiEmpLocusOffLineMinute(remainMinute.toString())
            }
            moveText = ""
        } else {
            locusState = LocusState.MOVE
            offLineText = ""
            moveText = LanguagesHelper.uiEmpLocusMoveMinute(remainMinute.toString())
        }
        outOfWorkSpace = false
    }

    enum class LocusState{
        ON_LINE,
        OFF_LINE,
        MOVE
    }
}
