/*
 * Shows a Baidu map on which one location is picked and kept as a JSON object with "location"
 * (address text), "latitude" and "longitude" keys. The setters must be called before the view is
 * created, because onCreateView reads the flags once, through initBaiduMap, initLocationTextView
 * and initPoiSearchView. A point can come from a one-shot device location fix, from a map tap that
 * is reverse-geocoded, or from a keyword POI search in the current city. Each path ends in setPin,
 * an update of the address text and a new locationJson, which getLocationJson hands back. The host
 * is told through openPoiSearchViewHandle when the search panel opens (true) or closes (false).
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.views.BaiduPoiSearchView
import org.json.JSONObject

class FieldEditLocationFragment : Fragment() {

    private var mapView: MapView? = null
    private var locationTextView: TextView? = null
    private var poiSearchView: BaiduPoiSearchView? = null

    /**
     * Both flags are read only while the view is being created, so changing them afterwards has no
     * effect on the current view.
     */
    private var locationEnabled: Boolean = false
    private var interactionEnabled: Boolean = false
    /**
     * Holds the picked point; the seeded value, a location fix, a reverse-geocode result or a POI
     * selection each replace it whole.
     */
    private var locationJson: JSONObject? = null
    /**
     * Stays null unless setZoomLevel is called; while null, the map is never zoomed explicitly.
     */
    private var zoomLevel: Float? = null

    private var baiduMap: BaiduMap? = null
    private var locationClient: LocationClient? = null
    private var geoCoder: GeoCoder? = null
    private var poiSearch: PoiSearch? = null

    /**
     * Set only from a device location fix, and kept when a fix has no city; POI searches are
     * limited to this city.
     */
    private var currentCity = ""

    private var openPoiSearchViewHandle: ((Boolean) -> Unit)? = null
    /**
     * Closes the panel through the host callback; it does not hide poiSearchView itself.
     */
    private val poiSearchViewBackHandle: () -> Unit = {
        openPoiSearchViewHandle?.let { it(false) }
        Unit
    }

    /**
     * Results come back asynchronously to the listener set up in settingPoiSearch, at most 30 per
     * page.
     */
    private val poiSearchViewPoiSearchHandle: (String) -> Unit = {
        poiSearch?.searchInCity(
            PoiCitySearchOption().city(currentCity).keyword(it).pageCapacity(30)
        )
        Unit
    }

    /**
     * locationJson is replaced before the check below, so a selection with a blank address or a
     * zero coordinate is stored but not pinned.
     */
    private val poiSearchViewDidSelectedPoiHandle: (JSONObject) -> Unit = {
        openPoiSearchViewHandle?.let { it(false) }
        locationJson = it
        val address = locationJson?.parseString("location") ?: ""
        val latitude = locationJson?.parseDouble("latitude") ?: 0.0
        val longitude = locationJson?.parseDouble("longitude") ?: 0.0
        if (address.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
            val location = LatLng(latitude, longitude)
            setPin(location)
            locationTextView?.text = address
            // The reverse-geocode result replaces locationJson and the text again, so the stored
            // address ends up as the geocoder's, not the POI's.
            geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(location))
        }
        Unit
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The views are looked up before the init calls, because each of those calls reads them; a
        // missing view leaves its field null and its calls skipped.
        val view = inflater.inflate(R.layout.fragment_field_edit_location, container, false)
        view.apply {
            mapView = findViewById<View>(R.id.map_view) as? MapView
            locationTextView = findViewById<View>(R.id.location_text_view) as? TextView
            poiSearchView = findViewById<View>(R.id.poi_search_view) as? BaiduPoiSearchView
        }

        initBaiduMap()
        initLocationTextView()
        initPoiSearchView()
        return view
    }

    /**
     * Stops and releases the SDK objects before super, and nulls them so later callbacks that go
     * through them do nothing.
     */
    override fun onDestroyView() {
        locationClient?.stop()
        locationClient = null
        geoCoder?.destroy()
        geoCoder = null
        poiSearch?.destroy()
        poiSearch = null
        mapView?.onDestroy()
        super.onDestroyView()
    }

    private fun initBaiduMap() {

        // If mapView is null, baiduMap stays null and every map call below is skipped.
        baiduMap = mapView?.map
        if (locationEnabled) {
            baiduMap?.isMyLocationEnabled = locationEnabled
            val locationLayerConfiguration = MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,
                true,
                BitmapDescriptorFactory.fromResource(R.mipmap.bmk_current_location)
            )

            baiduMap?.setMyLocationConfigeration(locationLayerConfiguration)

            settingLocationClient()
        }

        if (interactionEnabled) {

            // Both kinds of tap only start a reverse geocode; the pin, the text and locationJson
            // change once onGetReverseGeoCodeResult runs.
            baiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                override fun onMapPoiClick(poi: MapPoi?) {
                    val location = poi?.getPosition()
                    geoCoder?.let {
                        it.reverseGeoCode(ReverseGeoCodeOption().location(location))
                    }
                }

                override fun onMapClick(p0: LatLng?) {
                    p0?.let {
                        geoCoder?.let {
                            it.reverseGeoCode(ReverseGeoCodeOption().location(p0))
                        }
                    }
                }

            })

            // The click listener reads geoCoder only when a tap happens, so creating it after the
            // listener is registered still works.
            settingGeoCode()

        }

        // Clamps to 4..21, for example 25 becomes 21, 2 becomes 4 and 14 stays 14.
        zoomLevel?.let {
            var zoom = Math.min(21f, it)
            zoom = Math.max(zoom, 4f)
            val builder = MapStatus.Builder()
            builder.zoom(zoom)
            baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        }

        // Shows the seeded point only when it has an address and both coordinates are non-zero; no
        // reverse geocode runs here, so the seeded address is kept.
        locationJson?.let {
            val address = it.parseString("location") ?: ""
            val latitude = it.parseDouble("latitude")
            val longitude = it.parseDouble("longitude")
            if (address.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                val location = LatLng(latitude, longitude)
                setPin(location)
                locationTextView?.text = address
            }
        }


    }

    private fun initLocationTextView() {
        // Without interaction the text is not clickable, so the search panel can never be opened.
        if (!interactionEnabled) { return }

        locationTextView?.setOnClickListener {
            openPoiSearchViewHandle?.let { it(true) }
            poiSearchView?.visibility = View.VISIBLE
        }
    }

    private fun initPoiSearchView() {
        if (!interactionEnabled) { return }
        poiSearchView?.bindBack(poiSearchViewBackHandle)
        poiSearchView?.bindPoiSearch(poiSearchViewPoiSearchHandle)
        poiSearchView?.bindDidSelectedPoi(poiSearchViewDidSelectedPoiHandle)
        settingPoiSearch()
    }

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    fun setLocationJson(value: JSONObject) {
        locationJson = value
    }

    /**
     * A null argument becomes 14, so calling this always turns on explicit zooming.
     */
    fun setZoomLevel(zoomLevel: Float?) {
        this.zoomLevel = zoomLevel ?: 14f
    }

    fun getLocationJson(): JSONObject? {
        return locationJson
    }

    fun bindOpenPoiSearchView(handle: (Boolean) -> Unit) {
        openPoiSearchViewHandle = handle
    }

    private fun settingLocationClient() {
        // Needs the fragment attached, since it takes the fragment's context.
        locationClient = LocationClient(context)
        locationClient?.registerLocationListener(object : BDLocationListener {
            override fun onReceiveLocation(p0: BDLocation?) {
                val locData = MyLocationData.Builder()
                    .accuracy(p0!!.radius)
                    .latitude(p0.latitude)
                    .longitude(p0.longitude)
                    .build()

                // Stops after the first fix; together with a scan span of 0 below, the device is
                // located once per view.
                locationClient?.stop()

                baiduMap?.setMyLocationData(locData)

                val location = LatLng(p0.latitude, p0.longitude)
                setPin(location)
                locationTextView?.text = p0.addrStr
                // Builds the same three keys that initBaiduMap and the POI selection read.
                locationJson = JSONObject()
                    .put("location", p0.addrStr)
                    .put("latitude", p0.latitude)
                    .put("longitude", p0.longitude)

                this@FieldEditLocationFragment.currentCity = p0.city ?: currentCity
            }

        })
        val option = LocationClientOption()
        option.coorType = "bd09ll"//设置坐标类型
        option.openGps = true
        option.setLocationNotify(true)
        option.setIsNeedAddress(true)//设置地址信息，只有设置了这个，才会汇返回地址信息（国家，省份，地市，街道什么的）
        option.setScanSpan(0)//设置为0：只定位一次；设置除0以外的值，则为连续定位的时间间隔。单位：ms
        locationClient?.setLocOption(option)//将option添加给client
        locationClient?.start()

        PermissionHelper.checkLocationPermission(activity, 0)

    }

    private fun settingGeoCode() {
        geoCoder = GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(p0: GeoCodeResult?) {

            }

            override fun onGetReverseGeoCodeResult(p0: ReverseGeoCodeResult?) {
                p0?.let {

                    // A result without a position leaves the pin, the text and locationJson
                    // unchanged.
                    val location = it.location ?: return
                    setPin(location)
                    locationTextView?.text = it.address

                    locationJson = JSONObject()
                        .put("location", it.address)
                        .put("latitude", location.latitude)
                        .put("longitude", location.longitude)
                }
            }

        })
    }

    private fun settingPoiSearch() {
        poiSearch = PoiSearch.newInstance()
        poiSearch?.setOnGetPoiSearchResultListener(object : OnGetPoiSearchResultListener {
            override fun onGetPoiIndoorResult(p0: PoiIndoorResult?) {
            }

            override fun onGetPoiDetailResult(p0: PoiDetailResult?) {
            }

            override fun onGetPoiDetailResult(p0: PoiDetailSearchResult?) {
                TODO("Not yet implemented")
            }

            // Turns each POI that has a position into a PoiModel whose JSON uses the same three
            // keys; that JSON is what poiSearchViewDidSelectedPoiHandle receives on selection.
            // When allPoi is null the list in the view is left unchanged.
            override fun onGetPoiResult(p0: PoiResult?) {
                p0?.totalPageNum
                p0?.allPoi?.let {
                    val poiModels = ArrayList<BaiduPoiSearchView.PoiModel>()
                    var poiModel: BaiduPoiSearchView.PoiModel
                    for (poi in it) {
                        // POIs without a position are dropped, so the list can be shorter than the
                        // page, for example 30 results with 2 missing positions show 28.
                        if (poi.location == null) continue
                        poiModel = BaiduPoiSearchView.PoiModel(
                            poi.name,
                            poi.address,
                            JSONObject()
                                .put("location", poi.address)
                                .put("latitude", poi.location.latitude)
                                .put("longitude", poi.location.longitude)
                        )
                        poiModels.add(poiModel)
                    }
                    poiSearchView?.setPoiModelList(poiModels)
                }

            }

        })
    }

    /**
     * Clearing every overlay first keeps at most one marker on the map.
     */
    private fun setPin(location: LatLng) {
        baiduMap?.clear()
        val overlayOptions = MarkerOptions().position(location)
            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_icon))
        baiduMap?.addOverlay(overlayOptions)

        val latLngBounds = LatLngBounds.Builder()
            .include(location)
            .build()
        // Bounds around a single point centre the map on it; the zoom animation below, when
        // zoomLevel is set, then sets the clamped zoom, for example 14.
        val mapStatusUpdate =
            MapStatusUpdateFactory.newLatLngBounds(latLngBounds)
        baiduMap?.animateMapStatus(mapStatusUpdate)

        zoomLevel?.let {
            var zoom = Math.min(21f, it)
            zoom = Math.max(zoom, 4f)
            val builder = MapStatus.Builder()
            builder.zoom(zoom)
            baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        }
    }

}
