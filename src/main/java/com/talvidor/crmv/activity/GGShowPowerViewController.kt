/*
 * Shows a Baidu map centred on the device's position and marks nearby customers fetched from the
 * server. onCreate sets up marker-click handling and then starts a location request. The location
 * listener stops the client, moves the map to the fix and passes it to loadFuJinCustomer. That
 * method posts the coordinates and replaces both poiSearchResultList and the map overlays with the
 * returned customers, each titled "name:address". Tapping a marker splits that title back apart
 * for an info window and records the tapped spot in locationJson.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class GGShowPowerViewController : Activity() {
    private var mapView: MapView? = null
    /**
     * Stays null if the map view is missing, and every call on it uses a safe call, so map work is
     * then skipped.
     */
    var baiduMap: BaiduMap? = null
    var pop: InfoWindow? = null

    private var locationClient: LocationClient? = null
    /**
     * Written only by the marker-click handler, with the tapped marker's address part and its
     * coordinates.
     */
    var locationJson: JSONObject? = null
    private var titleView: CustomTitleView? = null
    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    //搜索结果
    private var poiSearchResultList: MutableList<MarkerOptions> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_power)
        // The as? casts give null rather than throwing if the layout holds a different view type.
        mapView = findViewById<View>(R.id.bmk_map_power_view) as? MapView
        titleView = findViewById<View>(R.id.title_power_view) as? CustomTitleView
        titleView?.setTitle("附近客户")
        titleView?.bindBack(titleViewBackHandle)
        // Must run before settingLocationClient, because the location listener draws on baiduMap.
        initBaiduMap()
        settingLocationClient()
    }

    private fun initBaiduMap() {
        baiduMap = mapView?.map
        baiduMap?.isMyLocationEnabled = true
        baiduMap?.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(p0: Marker?): Boolean {
                p0?.let {
                    it.position?.let { position ->
                        val titles = it.title.split(":")
                        val name = if (titles.size >= 1) {
                            titles[0]
                        } else ""
                        val address = if (titles.size >= 2) {
                            titles[1]
                        } else ""
                        // The Button is never added to a layout; it only serves as a view that
                        // fromView renders into the info window bitmap, with padding and width in
                        // pixels.
                        val button = Button(applicationContext)
                        button.setBackgroundResource(R.drawable.popup_gg)
                        button.text = name + "\n" + address
                        button.textSize = 15f
                        button.setPadding(0, 10, 0, 30)
                        button.width = 500


                        // A click on the info window moves the marker 0.005 degrees up in both
                        // latitude and longitude, then hides the window.
                        val listener = object : InfoWindow.OnInfoWindowClickListener {
                            override fun onInfoWindowClick() {
                                val latLng0: LatLng =
                                    LatLng(position.latitude + 0.005, position.longitude + 0.005)
                                it.position = latLng0
                                baiduMap?.hideInfoWindow()
                            }

                        }
                        // The -57 y offset lifts the window above the marker's anchor point.
                        pop = InfoWindow(
                            BitmapDescriptorFactory.fromView(
                                button
                            ), position, -57, listener
                        )

                        baiduMap?.showInfoWindow(pop)

                        locationJson = JSONObject()
                            .put("location", titles[1])
                            .put("latitude", position.latitude)
                            .put("longitude", position.longitude)
                        // Returning true consumes the click; false is returned when the marker or
                        // its position is null.
                        return true
                    }
                }
                return false
            }

        })

        // The clamp keeps zoom between 10 and 21, so the starting 4 becomes max(10, 4) = 10.
        var zoom = 4F
        zoom = Math.min(21F, Math.max(10F, zoom))
        //通过MapStatus.Builder()获得中间类对象
        val builder = MapStatus.Builder()
        builder.zoom(zoom)
        //更改地图状态
        baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    /**
     * 定位当前位置
     */
    private fun settingLocationClient() {
        locationClient = LocationClient(this)
        locationClient?.registerLocationListener(object : BDLocationListener {
            override fun onReceiveLocation(location: BDLocation) {
                // Stopping on the first fix means each start yields one location and one customer
                // request.
                if (locationClient != null) {
                    locationClient?.stop()
                }
                val locationData = MyLocationData.Builder()
                    .accuracy(location.radius)
                    .latitude(location.latitude)
                    .longitude(location.longitude).build()
                baiduMap?.setMyLocationData(locationData)
                // Bounds built from a single point make the map centre on the fix.
                val builder = LatLngBounds.Builder()
                val latlngItem = LatLng(location.latitude, location.longitude)
                builder.include(latlngItem)
                val u = MapStatusUpdateFactory.newLatLngBounds(builder.build())
                baiduMap?.animateMapStatus(u)

                //加载附近客户，通过定位的座标
                loadFuJinCustomer(location)


            }
        })
        val option = LocationClientOption()
        // bd09ll is the coordinate type the Baidu map draws in, so the fix and markers line up
        // without conversion.
        option.setCoorType("bd09ll")
        option.setOpenGps(true)
        option.setNeedDeviceDirect(true)
        option.setIsNeedLocationPoiList(true)
        option.setIsNeedAddress(true)
        option.setScanSpan(0)
        locationClient?.locOption = option
        locationClient?.start()
        // The client is started before the check; request code 0 is matched in
        // onRequestPermissionsResult, which restarts it once access is granted.
        PermissionHelper.checkLocationPermission(this, 0)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted permission is enough; the client is stopped first so start begins a fresh
        // request.
        if (requestCode == 0 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            locationClient?.stop()
            locationClient?.start()
        }
    }

    override fun onDestroy() {
        // The client is stopped and my-location turned off before the map view is destroyed, so no
        // fix is delivered to a destroyed map.
        locationClient?.stop()
        locationClient = null
        baiduMap?.isMyLocationEnabled = false
        mapView?.onDestroy()
        mapView = null
        super.onDestroy()
    }

    private fun loadFuJinCustomer(location: BDLocation) {
        val longitudeKey = "longitude"
        val latitudeKey = "latitude"
        val longitude = location.longitude
        val latitude = location.latitude

        val params = mutableMapOf<String, Any>()
        params[longitudeKey] = longitude
        params[latitudeKey] = latitude

        // The dialog is dismissed first in the callback, on both success and failure.
        val dlgWait = WaitDialog.showProgressDialog(this,"")

        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getFujinCustomer(), params) { success: Boolean, result: JSONObject ->
            dlgWait.dismiss()
            // Markers are drawn only when the request succeeded and the response's "success" field
            // is true.
            if (success && result.parseBoolean("success")) {
                //先清空当前
                if (poiSearchResultList.size > 0) {
                    baiduMap?.clear()
                    poiSearchResultList.clear()
                }

                // This fixed zoom of 13 replaces the zoom picked by the earlier bounds animation.
                val zoomLevel = 13F
                //更改地图状态
                baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().zoom(zoomLevel).build()))

                val customers = result.parseJSONArray("data").toJSONList()
                if (customers.isEmpty()) {
                    Global.showMessage("您的附近没有客户")
                } else {
                    for (data in customers) {
                        val longitude = data.parseDouble("longitude")
                        val latitude = data.parseDouble("latitude")
                        val name = data.parseString("name")
                        val address = data.parseString("address")
                        val latLng: LatLng = LatLng(latitude, longitude)
                        // The "name:address" title is the format the marker-click handler splits
                        // on the colon.
                        val option = MarkerOptions().position(latLng).title("$name:$address")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_red_gg002))
                        poiSearchResultList.add(option)
                    }
                    // All markers are added as one batch after the loop, so an empty response adds
                    // none.
                    baiduMap?.addOverlays(poiSearchResultList)
                }
            } else {
                // The server's "msg" is shown when non-empty, else a default failure message.
                val msg = result.parseString("msg").run {
                    if (this.isEmpty()) {
                        "获取附近客户失败"
                    } else {
                        this
                    }
                }
                Global.showMessage(msg)
            }
        }
    }


}
