/*
 * Wraps the Baidu location client to get one position fix and pass it to a single callback as a
 * JSONObject. The constructor sets up the client, connects the location and reverse-geocode
 * listeners, and releases both when the owning activity is destroyed. startLocation resets the
 * retry state and starts the client. Each fix goes to locationResultEvent, which retries invalid
 * fixes, builds geoInfo, and then either delivers it or asks the GeoCoder to fill in the address.
 * The reverse-geocode handler completes geoInfo and delivers it. repeatNumber and geoInfo are
 * shared across these callbacks, and the successful paths end with stopLocation so the client
 * stops reporting.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.putAnyOfCrude
import org.json.JSONObject

/**
 * 百度地图定位功能助手
 */
class LocationHelper(activity: Activity) {

    /**
     * Bound to the activity passed in; its options and listener are set once in init, and it is
     * stopped when that activity is destroyed.
     */
    private val locationClient = LocationClient(activity)

    // 获取反地址编码功能入口
    private val geoCoder = GeoCoder.newInstance()

    /**
     * Receives the final result: a JSONObject on success, or null after repeated invalid fixes. It
     * is set by bindResponse, or by startLocation when that is given a handler.
     */
    private var responseHandle: ((data: JSONObject?) -> Unit)? = null

    /**
     * Result being built for the current request. startLocation and stopLocation reset it to null,
     * and both the fix handler and the reverse-geocode handler fill it in.
     */
    private var geoInfo: JSONObject? = null

    /**
     * Counts invalid fixes for the current request; once it reaches 3, the next fix callback
     * reports null and stops.
     */
    private var repeatNumber = 0

    /**
     * When true, a fix that has neither address text nor a location description triggers a
     * reverse-geocode lookup before the result is delivered.
     */
    var isNeedReverseGeoCode = false

    init {
        //配置定位SDK各配置参数，比如定位模式、坐标系类型等
        val option = LocationClientOption()

        //设置定位模式为高精度
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy

        //设置返回经纬度坐标类型
        //bd09ll：百度经纬度坐标；
        option.coorType = "bd09ll"

        //设置使用gps
        option.openGps = true

        //需要位置描述信息
        option.setIsNeedLocationDescribe(true)

        //需要地址信息
        option.setIsNeedAddress(true)

        locationClient.setLocOption(option)

        val locationListener = object : BDAbstractLocationListener() {

            override fun onReceiveLocation(bdLocation: BDLocation?) {
                // A null report only shows a message and does not invoke the result callback.
                if (bdLocation != null) {
                    locationResultEvent(bdLocation)
                } else {
                    Global.showMessage("无法获取当前位置")
                }
            }

            override fun onReceiveVdrLocation(bdLocation: BDLocation) {
                super.onReceiveVdrLocation(bdLocation)
            }
        }
        locationClient.registerLocationListener(locationListener)

        // 地址反编码
        geoCoder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            // This helper does not use forward geocoding, so this callback is empty.
            override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult) {}

            override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {
                reverseGeoCodeResultEvent(reverseGeoCodeResult)
            }
        })

        PermissionHelper.checkLocationPermission(activity, 0)

        // 页面销毁时释放定位与反地址编码资源
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {
                // The application sends callbacks for every activity, so only the activity this
                // helper was created with triggers cleanup.
                if (a !== activity) return
                // The callback unregisters itself so the application no longer holds it, and
                // through it the activity and the clients, after cleanup.
                a.application.unregisterActivityLifecycleCallbacks(this)
                locationClient.unRegisterLocationListener(locationListener)
                locationClient.stop()
                geoCoder.destroy()
            }
        })
    }

    /**
     * 开始定位
     * @param handle 定位结果回调方法
     */
    fun startLocation(handle: ((data: JSONObject?) -> Unit)? = null) {
        // A null handle keeps the callback bound earlier, so bindResponse followed by
        // startLocation() works.
        if (handle != null) {
            responseHandle = handle
        }
        // Each start is a fresh request: the retry counter and any partial result from an earlier
        // request are discarded.
        repeatNumber = 0
        geoInfo = null
        locationClient.start()
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        repeatNumber = 0
        geoInfo = null
        locationClient.stop()
    }

    /**
     * 绑定定位结果回调
     * @param handel 定位结果回调方法
     */
    fun bindResponse(handel: (data: JSONObject?) -> Unit) {
        responseHandle = handel
    }

    /**
     * 处理定位结果
     */
    private fun locationResultEvent(bdLocation: BDLocation) {
        // Each invalid fix restarts the client and increments the counter. After three invalid
        // fixes in a row the counter reads 3, so the fourth callback reports null and stops,
        // whatever that fix contains.
        if (repeatNumber == 3) {
            repeatNumber = 0
            responseHandle?.invoke(null)
            stopLocation()
        } else {
            // A coordinate equal to Double.MIN_VALUE is treated as no valid fix.
            if (bdLocation.latitude == java.lang.Double.MIN_VALUE || bdLocation.longitude == java.lang.Double.MIN_VALUE) {
                locationClient.start()
                repeatNumber++
            } else {
                var address = bdLocation.addrStr
                // Falls back to the location description when the formatted address is missing;
                // reverse geocoding is tried only when both are empty.
                if (address.isNullOrEmpty()) {
                    address = bdLocation.locationDescribe
                }
                geoInfo = JSONObject()
                geoInfo?.putAnyOfCrude("location", address)
                geoInfo?.putAnyOfCrude("latitude", bdLocation.latitude)
                geoInfo?.putAnyOfCrude("longtitude", bdLocation.longitude)
                geoInfo?.putAnyOfCrude("provinceText", bdLocation.province)
                geoInfo?.putAnyOfCrude("cityText", bdLocation.city)
                // Without reverse geocoding the result is delivered now, possibly with an empty
                // location. With it, delivery waits for reverseGeoCodeResultEvent, which
                // overwrites the fields written here.
                if (address.isNullOrEmpty() && isNeedReverseGeoCode) {
                    val ptCenter = LatLng(bdLocation.latitude, bdLocation.longitude)
                    val option = ReverseGeoCodeOption().location(ptCenter)
                    geoCoder.reverseGeoCode(option)
                } else {
                    responseHandle?.invoke(geoInfo)
                    stopLocation()
                }
            }
        }
    }

    /**
     * 处理反地址编码结果
     */
    private fun reverseGeoCodeResultEvent(result: ReverseGeoCodeResult?) {
        // A missing result, location or address detail keeps the coordinates from the fix and
        // replaces only the location text with the placeholder.
        if (result == null || result.location == null || result.addressDetail == null) {
            geoInfo?.putAnyOfCrude("location", "位置无法解析")
            responseHandle?.invoke(geoInfo)
            return
        }

        val poiList = result.poiList
        var address = result.address
        // The address is taken in this order: the result's formatted address, then the first POI's
        // address, then the placeholder text.
        if (address.isNullOrEmpty()) {
            if (poiList.size > 0) {
                address = poiList[0].address
            }
        }
        if (address.isNullOrEmpty()) {
            address = "位置无法解析"
        }
        geoInfo?.putAnyOfCrude("location", address)
        geoInfo?.putAnyOfCrude("provinceText", result.addressDetail.province)
        geoInfo?.putAnyOfCrude("cityText", result.addressDetail.city)
        geoInfo?.putAnyOfCrude("businessCircle", result.businessCircle)
        geoInfo?.putAnyOfCrude("latitude", result.location.latitude)
        geoInfo?.putAnyOfCrude("longtitude", result.location.longitude)
        // An invalid coordinate in the reverse-geocode result restarts the client, just like an
        // invalid fix, and counts toward the same retry limit.
        if (result.location.latitude == java.lang.Double.MIN_VALUE || result.location.longitude == java.lang.Double.MIN_VALUE) {
            locationClient.start()
            repeatNumber++
        } else {
            responseHandle?.invoke(geoInfo)
            stopLocation()
        }
    }
}
