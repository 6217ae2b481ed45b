/*
 * Wraps one employee's clock-in page record. On construction it scans the node array once to find
 * the node whose scheduled time is nearest to now and the highest node already punched.
 * getClockInNodes passes both indices to every node model, which uses them to decide activation
 * and missed state, and then flags the final node. calculateOffsetDistance checks a reported
 * position against the allowed places with the Baidu distance utility, and stores the position,
 * whether it is in range and the nearest distance for the UI to read.
 */
package com.talvidor.crmv.viewModels

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfHMFormat
import com.talvidor.crmv.extents.toJSONList

import java.util.Date

import org.json.JSONObject

class WorkAttendanceClockInModel(val data: JSONObject) {

    val id: String = data.parseString("id") // 员工id
    val name: String = data.parseString("name") // 员工姓名
    val havePictures: Int = data.parseInt("havePictures") // 允许打卡照片数
    val ifAllowOutWorker: Boolean = data.parseBoolean("ifAllowOutWorker") // 是否允许外勤打卡
    val isEnableSupplementApply: Boolean = data.parseBoolean("isEnableSupplementApply") // 是否开启补卡
    val workDuration: Double = data.parseDouble("workDuration") // 当天工作时长
    val atdLocus: List<JSONObject> = data.parseJSONArray("atdLocus").toJSONList() // 允许打卡地点列表
    val isWorkDay: Boolean = data.parseBoolean("attendanceCalendar.isWorkDay") // 是否工作日
    val atdData: List<JSONObject> = data.parseJSONArray("atdData").toJSONList() // 节点数据

    var currentGeoInfo: JSONObject? = null // 当前位置信息
        private set
    var isInRange = false // 当前位置是否在打卡范围内
        private set
    var offsetDistance = 0.0 //当前位置距离最近打卡地点的直线距离
        private set

    /**
     * Stays 1 when the array is empty or no node time lies within eight hours of now.
     */
    private var recentlyIndex = 1 // 与当前时间最近的打卡节点
    /**
     * Zero means no node has been punched.
     */
    private var lastClockInIndex = 0 // 最后一个打卡点

    init {
        calculateRecentlyAndLastClockInIndex(atdData)
    }

    private fun calculateRecentlyAndLastClockInIndex(atdData: List<JSONObject>) {

        if (atdData.isNullOrEmpty())
            return

        val currentDate = Date().time

        // Eight hours in milliseconds: a node becomes the recent node only if its time is closer
        // than this to now.
        var recentlyDateValue = 8 * 60 * 60 * 1000.toLong() // 与当前时间最近的时间的值

        atdData.forEachIndexed { index, data ->
            val title = when (index + 1) {
                1 -> "first"
                2 -> "second"
                3 -> "third"
                4 -> "fourth"
                5 -> "fifth"
                6 -> "sixth"
                else -> ""
            }

            // 求出最近打卡节点
            val workTimeString = data.parseString("${title}WorkTime")
            // A node without a parseable time is skipped before the punch check too, so its punch
            // state never counts toward lastClockInIndex.
            if (workTimeString.isNullOrEmpty()) return@forEachIndexed
            val workTimeDate = workTimeString.toDateOfHMFormat() ?: return@forEachIndexed
            val distanceAbs = Math.abs(workTimeDate.time - currentDate)
            // Strict less-than keeps the earlier node when two are equally near.
            if (distanceAbs < recentlyDateValue) {
                recentlyDateValue = distanceAbs
                recentlyIndex = index + 1
            }

            // 求已打卡的最后一个节点
            val atdState = data.parseInt("${title}AtdState")
            // State 2 marks a punched node, and the highest punched index wins. For example,
            // punched nodes 1 and 3 leave lastClockInIndex at 3.
            if (atdState != 2 || lastClockInIndex >= index + 1) return@forEachIndexed
            lastClockInIndex = index + 1
        }
    }

    fun getClockInNodes(): List<WorkAttendanceClockInNodeModel> {
        // 转换成UI上显示的节点模型
        val nodeModelArray = mutableListOf<WorkAttendanceClockInNodeModel>()
        atdData.forEachIndexed { index, data ->
            val nodeModel = WorkAttendanceClockInNodeModel(data, isEnableSupplementApply, index + 1, recentlyIndex, lastClockInIndex)
            nodeModelArray.add(nodeModel)
        }
        // isLastNode is set after construction, and only on the final node.
        nodeModelArray.lastOrNull()?.isLastNode = true
        return nodeModelArray
    }

    fun calculateOffsetDistance(geoInfo: JSONObject) {
        val latitude = geoInfo.parseDouble("latitude")
        // The key spelled "longtitude" is read as it stands, both here and for each place.
        val longitude = geoInfo.parseDouble("longtitude")
        // A zero latitude or longitude counts as no fix. The call returns and leaves the previous
        // position, range flag and distance unchanged.
        if (latitude == 0.0 || longitude == 0.0) return
        currentGeoInfo = geoInfo
        // With no configured places any position is in range, and offsetDistance keeps its earlier
        // value.
        if (atdLocus.isNullOrEmpty()) {
            isInRange = true
            return
        }
        isInRange = false
        offsetDistance = 0.0
        val currentLocation = LatLng(latitude, longitude)
        // The labeled run lets the first place containing the position end the whole loop; a plain
        // return from the forEach lambda would only skip one place.
        run breaking@{
            atdLocus.forEach {
                val centerLatitude = it.parseDouble("latitude")
                val centerLongitude = it.parseDouble("longtitude")
                val distanceOffset = it.parseDouble("maxDistance")
                val centerLocation = LatLng(centerLatitude, centerLongitude)
                val centerOffset = DistanceUtil.getDistance(centerLocation, currentLocation) // 百度SDK自带的直线计算距离
                // A place 150 m away with maxDistance 200 sets isInRange and offsetDistance 150
                // and stops. When no place matches, the smallest distance is kept: places 300 m
                // and 500 m away leave 300.
                if (distanceOffset >= centerOffset) {
                    isInRange = true
                    offsetDistance = centerOffset
                    return@breaking
                }

                // Zero marks an unset distance. isInRange and offsetDistance are reset at the
                // start of each call with configured places.
                if (offsetDistance == 0.0 || centerOffset < offsetDistance) {
                    offsetDistance = centerOffset
                }
            }
        }
    }
}
