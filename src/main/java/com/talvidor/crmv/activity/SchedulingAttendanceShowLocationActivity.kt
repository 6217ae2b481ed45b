/*
 * Shows a recorded attendance clock-in on a Baidu map. A JSON string passed in the launching
 * intent is parsed into a location model. Markers for the clock-in point and the attendance point
 * are placed on the map, and the camera moves only when both exist. The same model is then handed
 * to the detail view below the map. onCreate's call order matters: views are bound first, then the
 * model is built, then the map is fetched, and only after that are markers drawn.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.BMKMapHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.SchedulingAttendanceShowDetailView

/**
 * 排班考勤显示定位Activity
 */
class SchedulingAttendanceShowLocationActivity : Activity() {

    /**
     * Stays null when the intent has no extra or the extra is empty, and showLocationDetail then
     * returns without drawing anything or filling the detail view.
     */
    private var locationDetailModel: SchedulingAttendanceLocationDetailModel? = null

    private var titleView: CustomTitleView? = null
    private var bmkMapView: MapView? = null
    /**
     * Taken from bmkMapView in initBmkMapView. If it is still null when showLocationDetail runs,
     * every overlay and camera call is skipped silently through the ?. operator.
     */
    private var baiduMap: BaiduMap? = null
    private var showDetailView: SchedulingAttendanceShowDetailView? = null

    /**
     * initBmkMapView must run before showLocationDetail, because markers are added through
     * baiduMap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_attendance_show_location)
        initInjectViews()
        initEnterData()
        initTitleView()
        initBmkMapView()
        initShowDetailView()
        showLocationDetail()
    }

    override fun onDestroy() {
        // Releases the MapView before the activity itself is torn down.
        bmkMapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * 初始化注入Views
     */
    private fun initInjectViews() {
        // The as? casts give null when an id is missing or the view has another type, and every
        // later use is null-safe.
        titleView = findViewById<android.view.View>(R.id.title_view) as? CustomTitleView
        bmkMapView = findViewById<android.view.View>(R.id.bmk_map_view) as? MapView
        showDetailView = findViewById<android.view.View>(R.id.show_detail_view) as? SchedulingAttendanceShowDetailView
    }

    /**
     * 初始化EnterData
     */
    private fun initEnterData() {
        if (intent == null) return

        val locationDetail = intent.getStringExtra(INTENT_EXTRA_LOCATION_DETAIL)
        // Parsing is attempted only for a non-empty string, so a missing extra never reaches
        // toJSONObject.
        if (!locationDetail.isNullOrEmpty()) {
            val jsonLocationDetail = locationDetail.toJSONObject()
            locationDetailModel = SchedulingAttendanceLocationDetailModel(jsonLocationDetail)
        }
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiSchedulingAttendanceClockInDetail)
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化百度地图视图
     */
    private fun initBmkMapView() {
        baiduMap = bmkMapView?.map
        // Tapping a titled marker shows its title as a message. Returning true marks the tap as
        // handled.
        baiduMap?.setOnMarkerClickListener { marker ->
            if (!marker.title.isNullOrEmpty()) Global.showMessage(marker.title)
            true
        }
    }

    /**
     * 在地图上标记打卡位置与考勤位置，并显示详情
     */
    private fun showLocationDetail() {
        val detailModel = locationDetailModel ?: return

        var clockInLatLng: LatLng? = null
        // A coordinate of exactly 0.0 in either axis is treated as absent. For example, latitude
        // 31.2 with longitude 0.0 adds no clock-in marker and leaves clockInLatLng null.
        if (detailModel.clockInLatitude != 0.0 && detailModel.clockInLongitude != 0.0) {
            clockInLatLng = LatLng(detailModel.clockInLatitude, detailModel.clockInLongitude)
            val clockInMarkerOptions = MarkerOptions()
                    .position(clockInLatLng)
                    .title(LanguagesHelper.uiSchedulingAttendanceClockInLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_clock_in_icon))
            baiduMap?.addOverlay(clockInMarkerOptions)
        }

        var atdTitleLatLng: LatLng? = null
        // The same zero check applies to the attendance point, independently of the clock-in
        // point.
        if (detailModel.atdLatitude != 0.0 && detailModel.atdLongitude != 0.0) {
            atdTitleLatLng = LatLng(detailModel.atdLatitude, detailModel.atdLongitude)
            val atdMarkerOptions = MarkerOptions()
                    .position(atdTitleLatLng)
                    .title(LanguagesHelper.uiSchedulingAttendanceAtdLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_atd_icon))
            baiduMap?.addOverlay(atdMarkerOptions)
        }

        // The camera moves only when both points exist. It centres on the attendance point, at a
        // zoom that BMKMapHelper derives from the distance between the two points. With only one
        // marker, the map keeps its default view.
        if (clockInLatLng != null && atdTitleLatLng != null) {
            val distance = DistanceUtil.getDistance(clockInLatLng, atdTitleLatLng)
            val zoom = BMKMapHelper.calculateZoom(distance)
            val mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(atdTitleLatLng, zoom)
            baiduMap?.animateMapStatus(mapStatusUpdate)
        }

        // The detail view receives the model even when neither marker was drawn.
        showDetailView?.setModel(detailModel)
    }

    /**
     * 初始化详细显示View
     */
    private fun initShowDetailView() {

    }

    // --------------------------------------------------------------------------------------------------------------- intent

    companion object {
        /**
         * 启动数据
         */
        const val INTENT_EXTRA_LOCATION_DETAIL = "LOCATION_DETAIL"
    }

    // --------------------------------------------------------------------------------------------------------------- callback

    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }
    
}
