/*
 * Models one day of scheduled attendance from a server JSON object: its check-in places
 * (atdLocus), its shift time sets, and whether the day is today. Each time set is wrapped in a
 * SchedulingAttendanceShiftsModel that receives the isToday flag. For photo check-in,
 * calculateOffsetDistance records the current location and whether it lies within some place's
 * maxDistance. getCurrentAtdPlace returns the matching or nearest place for the same kind of
 * location object.
 */
package com.talvidor.crmv.viewModels

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfYMDPattern

import java.util.Date

import org.json.JSONObject

/**
 * 排班考勤数据模型
 */
class SchedulingAttendanceAtdModel(val data: JSONObject) {
    val id: Int
    val name: String
    val havePictures: Int
    var currentGeoInfo: JSONObject? = null //用于拍照打卡
        private set
    var isInRange: Boolean = false
        private set
    var offsetDistance = 0.0
        private set
    val atdLocus: List<JSONObject>
    val date: Date
    val timeSets: List<JSONObject>
    val shiftsList: MutableList<SchedulingAttendanceShiftsModel> = ArrayList()
    val isToday: Boolean

    init {
        this.id = data.parseInt("id")
        this.name = data.parseString("name")
        this.havePictures = data.parseInt("havePictures")
        // A missing or unparseable date falls back to the current time, which also makes isToday
        // true.
        this.date = data.parseString("date").toDateOfYmdFormat() ?: Date()
        this.atdLocus = data.parseJSONArray("atdLocus").toJSONList()
        this.timeSets = data.parseJSONArray("timeSets").toJSONList()
        this.isToday = this.date.toStringOfYMDPattern() == Date().toStringOfYMDPattern()
        for (loopObj in this.timeSets) {
            shiftsList.add(SchedulingAttendanceShiftsModel(loopObj, this.isToday))
        }
    }

    fun calculateOffsetDistance(geoInfo: JSONObject) { //计算拍照打卡偏移距离
        val lat = geoInfo.parseDouble("latitude")
        val lon = geoInfo.parseDouble("longtitude")
        // A zero latitude or longitude is treated as having no fix. The call then returns and
        // leaves currentGeoInfo, isInRange and offsetDistance unchanged.
        if (lat == 0.0 || lon == 0.0) {
            return
        }
        this.currentGeoInfo = geoInfo //用于保存下来此值，用于提交

        if (this.atdLocus.isEmpty()) {
            // With no places configured, any location counts as in range, and offsetDistance keeps
            // its previous value.
            this.isInRange = true
            return
        }
        this.isInRange = false
        this.offsetDistance = 0.0

        val targetPoint = LatLng(lat, lon)
        for (loopObj in this.atdLocus) {
            val curLat = loopObj.parseDouble("latitude")
            val curLon = loopObj.parseDouble("longtitude")
            val maxDistance = loopObj.parseDouble("maxDistance")
            val curLatLng = LatLng(curLat, curLon)
            val offsetDistance = DistanceUtil.getDistance(curLatLng, targetPoint)
            // The first place whose maxDistance covers the location wins and ends the scan.
            // Otherwise offsetDistance ends as the smallest distance seen. For example, places at
            // 120 (max 100) and 80 (max 50) leave isInRange false and offsetDistance 80.
            if (maxDistance >= offsetDistance) {
                this.isInRange = true
                this.offsetDistance = offsetDistance
                return
            }

            if (this.offsetDistance == 0.0 || offsetDistance < this.offsetDistance) { //最近的距离
                this.offsetDistance = offsetDistance
            }
        }
    }

    fun getCurrentAtdPlace(geoInfo: JSONObject): JSONObject? { //范围内的考勤地点，否则返回最近的考勤地点
        val lat = geoInfo.parseDouble("latitude")
        val lon = geoInfo.parseDouble("longtitude")
        if (lat == 0.0 || lon == 0.0) {
            return null
        }

        if (this.atdLocus.isEmpty()) {
            return null
        }

        var selectAtdPlace: JSONObject? = null
        var curOffsetDistance = 0.0
        val targetPoint = LatLng(lat, lon)
        for (loopObj in this.atdLocus) {
            val curLat = loopObj.parseDouble("latitude")
            val curLon = loopObj.parseDouble("longtitude")
            val maxDistance = loopObj.parseDouble("maxDistance")
            val curLatLng = LatLng(curLat, curLon)
            val offsetDistance = DistanceUtil.getDistance(curLatLng, targetPoint)
            // This runs the same scan as calculateOffsetDistance but returns the place object: the
            // first place in range, or else the nearest one.
            if (maxDistance >= offsetDistance) {
                return loopObj
            }

            if (curOffsetDistance == 0.0 || offsetDistance < curOffsetDistance) { //最近的距离
                curOffsetDistance = offsetDistance
                selectAtdPlace = loopObj
            }
        }
        return selectAtdPlace
    }
}
