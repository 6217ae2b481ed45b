/*
 * Parses one shift JSON record into typed fields for its sign-in (sin) and sign-out (sout) halves.
 * The raw object and the caller's isTodayShifts flag are kept as passed. All fields are read once
 * in init and never change afterwards. Other view models read this record: the row model uses the
 * work times, states, flags, types and remarks, and the location detail model uses the times,
 * places and coordinates. Integer codes from the JSON are reduced to two-value enums, so any code
 * other than the one tested collapses into the default value.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class SchedulingAttendanceShiftsModel(val data: JSONObject, val isTodayShifts: Boolean) {

    /**
     * Reduced from the integer state code: 2 maps to DID_ATD, and every other integer maps to
     * NO_ATD.
     */
    enum class AtdState {
        DID_ATD,    //已打卡
        NO_ATD,     //未打卡
    }

    /**
     * Reduced from the integer type code: 3 maps to OUTSIDE_ATD, and every other integer maps to
     * NORMAL.
     */
    enum class AtdType {
        NORMAL,     //正常
        OUTSIDE_ATD //外勤打卡
    }

    val shiftsName: String                  //说明：班次名
    val shiftsId: Int                       //说明：班次名id
    val isEndTimeNextDay: Boolean           //说明：是否第二天
    val sinWorkTime: String                 //说明：上班时间
    val sinAtdState: AtdState               //说明：是否打上班卡
    val sinAtdTime: String                  //说明：打卡时间
    val sinCdFlag: Boolean                  //说明：是否迟到
    val sinCdDuration: Int                  //说明：迟到时长
    val sinLocation: String                 //说明：打卡位置
    val sinLatitude: String                 //说明：打卡纬度
    val sinLongtitude: String               //说明：打卡经度
    val sinDistance: Int                    //说明：距离
    val sinAtdType: AtdType                 //说明：打卡类型
    val sinPhoto: String                    //说明：拍照地址
    val sinRemark: String                   //说明：打卡备注
    val soutWorkTime: String                //说明：下班时间
    val soutAtdState: AtdState              //说明：是否打下班卡
    val soutAtdTime: String                 //说明：打卡时间
    val soutCdFlag: Boolean                 //说明：是否早退
    val soutCdDuration: Int                 //说明：早退时长
    val soutLocation: String                //说明：打卡位置
    val soutLatitude: String                //说明：打卡纬度
    val soutLongtitude: String              //说明：打卡经度
    val soutDistance: Int                   //说明：距离
    val soutAtdType: AtdType                //说明：打卡类型
    val soutPhoto: String                   //说明：拍照地址
    val soutRemark: String                  //说明：打卡备注

    init {
        // The dotted keys are passed whole to the parse helpers, so how "timeSet.name" reaches the
        // nested value depends on those helpers.
        shiftsName = data.parseString("timeSet.name")
        shiftsId = data.parseInt("timeSet.id")
        isEndTimeNextDay = data.parseBoolean("timeSet.isEndTimeNextDay")
        sinWorkTime = data.parseString("sinWorkTime")
        // Only the exact value 2 marks sign-in as done. A 1 or a 0, for example, both give NO_ATD.
        sinAtdState = if (data.parseInt("sinAtdState") == 2) AtdState.DID_ATD else AtdState.NO_ATD
        sinAtdTime = data.parseString("sinAtdTime")
        sinCdFlag = data.parseBoolean("sinCdFlag")
        sinCdDuration = data.parseInt("sinCdDuration")
        sinLocation = data.parseString("sinLocation")
        // Latitude and longitude stay strings here. The location detail model converts them,
        // turning non-numeric text into 0.0.
        sinLatitude = data.parseString("sinLatitude")
        sinLongtitude = data.parseString("sinLongtitude")
        sinDistance = data.parseInt("sinDistance")
        // Only the exact value 3 marks an outside clock-in. This value drives the extra state
        // label on the row.
        sinAtdType = if (data.parseInt("sinAtdType") == 3) AtdType.OUTSIDE_ATD else AtdType.NORMAL
        sinPhoto = data.parseString("sinPhoto")
        sinRemark = data.parseString("sinRemark")
        soutWorkTime = data.parseString("soutWorkTime")
        // The sign-out side uses the same codes: 2 means done, and 3 below means outside.
        soutAtdState = if (data.parseInt("soutAtdState") == 2) AtdState.DID_ATD else AtdState.NO_ATD
        soutAtdTime = data.parseString("soutAtdTime")
        soutCdFlag = data.parseBoolean("soutCdFlag")
        soutCdDuration = data.parseInt("soutCdDuration")
        soutLocation = data.parseString("soutLocation")
        soutLatitude = data.parseString("soutLatitude")
        soutLongtitude = data.parseString("soutLongtitude")
        soutDistance = data.parseInt("soutDistance")
        soutAtdType = if (data.parseInt("soutAtdType") == 3) AtdType.OUTSIDE_ATD else AtdType.NORMAL
        soutPhoto = data.parseString("soutPhoto")
        soutRemark = data.parseString("soutRemark")
    }
}
