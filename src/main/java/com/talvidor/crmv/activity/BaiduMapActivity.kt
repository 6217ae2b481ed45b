/*
 * Shows a Baidu map screen whose behavior is chosen by an integer work type in the launching
 * intent. The screen can display one stored location, draw a trip route or attendance check-in
 * points, or let the user locate or pick a place and return it. onCreate reads the intent extras
 * first because every later init step branches on proWorkType, then sets up only the views and SDK
 * clients that mode needs. In the locate modes, the GPS fix, reverse geocoding of tapped points
 * and POI selections all overwrite the shared geoInfo JSON. The title bar's submit button hands
 * the latest geoInfo back to the caller. setPin redraws the map from scratch each time, re-adding
 * any markers held in retainMarkerList.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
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
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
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
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.views.BaiduPoiSearchView
import com.talvidor.crmv.views.CustomTitleView
import org.json.JSONObject

class BaiduMapActivity : Activity() {

    /**
     * Mode of the screen. initEnterData maps intent value 2 to 5 onto the entries after
     * SHOW_LOCATION in declared order, so 4 gives LOCATE_OR_SELECT. Value 1, a missing extra or
     * any other number gives SHOW_LOCATION.
     */
    enum class ProfessionalWorkType {
        SHOW_LOCATION,//显示定位
        SHOW_TRANSPORT_LOCUS,//显示轨迹
        ONLY_LOCATE,//仅标记位置
        LOCATE_OR_SELECT,//选择或标记位置
        SHOW_ATD_LOCUS//显示差勤打卡
    }

    //注入控件
    private var titleView: CustomTitleView? = null
    private var bmkMapView: MapView? = null
    private var locationTextView: TextView? = null
    /**
     * Only wired up in LOCATE_OR_SELECT; in other modes its handlers are never bound and a tap on
     * the location text does not open it.
     */
    private var poiSearchView: BaiduPoiSearchView? = null

    //地图相关
    private var baiduMap: BaiduMap? = null
    private var locationClient: LocationClient? = null
    /**
     * Created only in ONLY_LOCATE and LOCATE_OR_SELECT; in other modes it stays null, so every
     * reverse-geocode call through ?. is skipped.
     */
    private var geoCoder: GeoCoder? = null
    private var poiSearch: PoiSearch? = null
    /**
     * City of the latest location fix. It stays empty until the first fix arrives, and POI
     * searches are scoped to it.
     */
    private var currentCity: String = ""

    //入参
    private var proWorkType = ProfessionalWorkType.SHOW_LOCATION//入口工作类型
    private var enterTitle: String? = null//标题
    /**
     * Shared result object. It is read from the intent, then replaced by each location fix,
     * reverse-geocode result and POI selection. Whatever it holds when submit is pressed is
     * returned. Readers use the keys location, latitude and longtitude.
     */
    private var geoInfo: JSONObject? = null//位置信息
    private var searchKeyword: String? = null//搜索关键词
    private var transportLocusList: List<JSONObject>? = null//行程轨迹数据
    private var atdLocusList: List<JSONObject>? = null//差勤轨迹数据
    private var atdOffsetDistance: Double = 0.0//偏移距离
    /**
     * Markers that setPin puts back after clearing the map; only showAtdLocus assigns it.
     */
    private var retainMarkerList: List<OverlayOptions>? = null//保留的标记数据
    /**
     * Null means no explicit zoom. When set it is clamped to the range 4..21 before use, so 25
     * becomes 21 and 2 becomes 4.
     */
    private var zoomLevel: Float? = null//缩放比例

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_map)
        initInjectViews()
        // Must run before the other init calls, since they all read proWorkType, enterTitle,
        // zoomLevel or searchKeyword set here.
        initEnterData()
        initTitleView()
        initBmkMapView()
        initLocationTextView()
        if (proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            initPoiSearchView()
            initPoiSearch()
        }
        // Both locate modes need the GPS client and the reverse geocoder; the geocoder fills in or
        // refines geoInfo after a fix or a tap.
        if (proWorkType == ProfessionalWorkType.ONLY_LOCATE ||
                proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            initLocationClient()
            initGeoCode()
        }
        // The locate modes draw nothing up front; their map content comes from the location
        // callback and from user taps.
        when (proWorkType) {
            ProfessionalWorkType.SHOW_LOCATION -> showGeoInfo()
            ProfessionalWorkType.SHOW_TRANSPORT_LOCUS -> showTransportLocus()
            ProfessionalWorkType.SHOW_ATD_LOCUS -> showAtdLocus()
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Releases the SDK clients and the map view before the superclass teardown, so no callback
        // keeps a reference after this point.
        locationClient?.stop()
        geoCoder?.destroy()
        poiSearch?.destroy()
        bmkMapView?.onDestroy()
        super.onDestroy()
        Log.e("BaiduMapActivity", "销毁了")
    }

    //初始化注入
    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        bmkMapView = findViewById<View>(R.id.bmk_map_view) as? MapView
        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView
        poiSearchView = findViewById<View>(R.id.poi_search_view) as? BaiduPoiSearchView
    }

    //初始化入口参数
    private fun initEnterData() {
        // Without an intent every field keeps its default, which means SHOW_LOCATION with nothing
        // to show.
        if (intent == null) return
        val extraWorkType = intent.getIntExtra(INTENT_EXTRA_ENTER_WORK_TYPE, 1)
        proWorkType = when (extraWorkType) {
            2 -> ProfessionalWorkType.SHOW_TRANSPORT_LOCUS
            3 -> ProfessionalWorkType.ONLY_LOCATE
            4 -> ProfessionalWorkType.LOCATE_OR_SELECT
            5 -> ProfessionalWorkType.SHOW_ATD_LOCUS
            else -> ProfessionalWorkType.SHOW_LOCATION
        }
        this.enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE)
        // A JSON string. In SHOW_ATD_LOCUS it supplies the current position marker; in
        // SHOW_LOCATION it is the point to pin.
        this.geoInfo = intent.getStringExtra(INTENT_EXTRA_GEO_INFO)?.toJSONObject()
        this.searchKeyword = intent.getStringExtra(INTENT_EXTRA_SEARCH_KEYWORD)
        val extraTransportLocusData = intent.getStringExtra(INTENT_EXTRA_TRANSPORT_LOCUS_DATA)
        // Empty or absent extras leave the list null, so the matching show method draws nothing
        // and leaves the map untouched.
        if (!extraTransportLocusData.isNullOrEmpty()) {
            this.transportLocusList = extraTransportLocusData
                    .toJSONArray()
                    .toJSONList()
        }
        val extraAtdLocusList = intent.getStringExtra(INTENT_EXTRA_ATD_LOCUS)
        if (!extraAtdLocusList.isNullOrEmpty()) {
            this.atdLocusList = extraAtdLocusList
                    .toJSONArray()
                    .toJSONList()
        }
        this.atdOffsetDistance = intent.getDoubleExtra(INTENT_EXTRA_ATD_OFFSET_DISTANCE, 0.0)
        // hasExtra is checked so that an absent extra leaves zoomLevel null, rather than storing
        // the 0f fallback, which would be clamped to zoom 4.
        if (intent.hasExtra(INTENT_EXTRA_ZOOM_LEVEL)) {
            this.zoomLevel = intent.getFloatExtra(INTENT_EXTRA_ZOOM_LEVEL, 0f)
        }
    }

    //初始标题栏
    private fun initTitleView() {
        // Uses the localized default location label when the caller passes no title.
        titleView?.setTitle(this.enterTitle ?: LanguagesHelper.uiFieldLocation)
        titleView?.bindBack(titleViewBackHandle)
        // Only the locate modes get a submit button, since only they produce a geoInfo worth
        // returning.
        if (proWorkType == ProfessionalWorkType.ONLY_LOCATE ||
                proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            titleView?.setRightTitle(LanguagesHelper.operationSubmit)
            titleView?.bindRight(titleViewRightHandle)
        }
    }

    //初始化地图
    private fun initBmkMapView() {
        baiduMap = bmkMapView?.map
        if (proWorkType == ProfessionalWorkType.ONLY_LOCATE ||
                proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            // Turns on the my-location layer. The FOLLOWING mode keeps the camera on each fix that
            // setMyLocationData later pushes from the location listener.
            baiduMap?.isMyLocationEnabled = true
            val config = MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.FOLLOWING,
                    true,
                    BitmapDescriptorFactory.fromResource(R.mipmap.bmk_current_location))
            baiduMap?.setMyLocationConfigeration(config)
        }
        if (proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            // A tap on blank map or on a map POI pins that point and starts reverse geocoding. The
            // geocoder listener then replaces geoInfo and the address text with the result for
            // that point.
            baiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng?) {
                    if (latLng != null) {
                        setPin(latLng, R.mipmap.bmk_annotation_icon)
                        geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(latLng))
                    }
                }

                override fun onMapPoiClick(poi: MapPoi?) {
                    if (poi != null && poi.position != null) {
                        setPin(poi.position, R.mipmap.bmk_annotation_icon)
                        geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(poi.position))
                    }
                }
            })
        }
        if (zoomLevel != null) {
            // Clamps to 4..21. For example, a requested 10.5 passes through unchanged, while 30
            // becomes 21.
            val levelValue = Math.min(21f, Math.max(this.zoomLevel!!, 4f))
            val builder = MapStatus.Builder()
            builder.zoom(levelValue)
            val statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build())
            baiduMap?.animateMapStatus(statusUpdate)
        }
    }

    //初始化位置文本
    private fun initLocationTextView() {
        if (proWorkType == ProfessionalWorkType.LOCATE_OR_SELECT) {
            // The address line acts as the entry to POI search in the select mode.
            locationTextView?.setOnClickListener {
                poiSearchView?.visibility = View.VISIBLE
            }
        }
    }

    //初始化poi搜索
    private fun initPoiSearchView() {
        poiSearchView?.bindPoiSearch(poiSearchViewPoiSearchHandle)
        poiSearchView?.bindDidSelectedPoi(poiSearchViewDidSelectedPoiHandle)
        // Pre-fills the search view with the caller's keyword; an empty or null keyword leaves it
        // blank.
        if (!searchKeyword.isNullOrEmpty()) {
            poiSearchView?.setKeyword(searchKeyword ?: "")
        }
    }

    //初始化位置客户端
    private fun initLocationClient() {
        locationClient = LocationClient(this)
        val option = LocationClientOption()
        // Requests bd09ll coordinates, the Baidu latitude/longitude system the map uses, so fixes
        // can be placed on it directly.
        option.coorType = "bd09ll"
        option.openGps = true
        // Without this the fix carries no addrStr, city or province, and every fix would need a
        // reverse geocode.
        option.setIsNeedAddress(true)
        locationClient?.locOption = option
        locationClient?.registerLocationListener(object : BDLocationListener {
            override fun onReceiveLocation(p0: BDLocation) {
                // The client is stopped on the first fix, so each start() yields at most one
                // position update.
                locationClient?.stop()
                val locData = MyLocationData.Builder()
                        .accuracy(p0.radius)
                        .latitude(p0.latitude)
                        .longitude(p0.longitude)
                        .build()
                baiduMap?.setMyLocationData(locData)
                val point = LatLng(p0.latitude, p0.longitude)
                // Stored for later POI searches; a null city becomes an empty string.
                this@BaiduMapActivity.currentCity = p0.city ?: ""
                locationTextView?.text = p0.addrStr
                // Builds the same key set that the reverse-geocode listener builds, so geoInfo has
                // one shape whichever source last wrote it.
                val jsonStr = "{" +
                        "\"location\":" + JSONObject.quote(p0.addrStr) + "," +
                        "\"latitude\":" + p0.latitude + "," +
                        "\"longtitude\":" + p0.longitude + "," +
                        "\"provinceText\":\"" + p0.province + "\"," +
                        "\"cityText\":\"" + p0.city + "\"" +
                        "}"
                this@BaiduMapActivity.geoInfo = jsonStr.toJSONObject()
                // When the fix has no address text, reverse geocoding supplies one and then
                // overwrites geoInfo and the text view.
                if (p0.addrStr.isNullOrEmpty()) {
                    geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(point))
                }
            }
        })
        locationClient?.start()
        // Runs after start(). If the user grants permission afterwards, onRequestPermissionsResult
        // restarts the client to get a fresh fix.
        PermissionHelper.checkLocationPermission(this, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 0 matches the code passed to checkLocationPermission. Any one granted
        // permission in the result is enough to restart.
        if (requestCode == 0 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            locationClient?.stop()
            locationClient?.start()
        }
    }

    //初始化逆地址
    private fun initGeoCode() {
        geoCoder = GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {
            }

            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                // Results missing a location or address detail are ignored, leaving the current
                // geoInfo and text as they were.
                if (result != null && result.location != null && result.addressDetail != null) {
                    locationTextView?.text = result.address
                    val jsonStr = "{" +
                            "\"location\":" + JSONObject.quote(result.address) + "," +
                            "\"latitude\":" + result.location.latitude + "," +
                            "\"longtitude\":" + result.location.longitude + "," +
                            "\"provinceText\":\"" + result.addressDetail.province + "\"," +
                            "\"cityText\":\"" + result.addressDetail.city + "\"" +
                            "}"
                    this@BaiduMapActivity.geoInfo = jsonStr.toJSONObject()
                }
            }
        })
    }

    //初始化poi搜索
    private fun initPoiSearch() {
        poiSearch = PoiSearch.newInstance()
        poiSearch?.setOnGetPoiSearchResultListener(object : OnGetPoiSearchResultListener {
            // Turns each search hit that has a location into a PoiModel for the search view.
            override fun onGetPoiResult(result: PoiResult?) {
                result?.totalPageNum
                val poiList = result?.allPoi
                if (poiList != null) {
                    // Hits with a null location are dropped, because their coordinates are needed
                    // both for the JSON and for pinning.
                    val resultPoiList = poiList.filter { it.location != null }.map {
                        // This extra carries a city key instead of provinceText and cityText. On
                        // selection it becomes geoInfo until the reverse geocode started by the
                        // select handler replaces it.
                        val poiGeoInfo = "{" +
                                "\"location\":" + JSONObject.quote(it.address) + "," +
                                "\"latitude\":" + it.location.latitude + "," +
                                "\"longtitude\":" + it.location.longitude + "," +
                                "\"city\":\"" + it.city + "\"" +
                                "}"
                        val extra = poiGeoInfo.toJSONObject()
                        return@map BaiduPoiSearchView.PoiModel(it.name, it.address, extra)
                    }
                    poiSearchView?.setPoiModelList(resultPoiList)
                }
            }

            override fun onGetPoiDetailResult(p0: PoiDetailResult?) {
            }

            override fun onGetPoiDetailResult(p0: PoiDetailSearchResult?) {
                TODO("Not yet implemented")
            }

            override fun onGetPoiIndoorResult(p0: PoiIndoorResult?) {
            }
        })
    }

    //显示指定位置信息
    private fun showGeoInfo() {
        // Nothing is drawn when no geoInfo was passed in.
        if (this.geoInfo != null) {
            val geoLocation = geoInfo!!.parseString("location")
            val geoLatitude = geoInfo!!.parseDouble("latitude")
            val geoLongitude = geoInfo!!.parseDouble("longtitude")
            // A zero latitude or longitude counts as missing, so no pin or text is shown.
            if (geoLatitude == 0.0|| geoLongitude == 0.0) return
            locationTextView?.text = geoLocation
            val point = LatLng(geoLatitude, geoLongitude)
            setPin(point, R.mipmap.bmk_annotation_icon)
        }
    }

    //显示行程轨迹
    private fun showTransportLocus() {
        if (transportLocusList != null) {
            // Clears the map first, so route overlays never stack on earlier content.
            baiduMap?.clear()
            val locusList = transportLocusList
            if (locusList!!.isEmpty()) return
            // Zero acts as "not yet set", so the first valid point initializes every bound.
            var minLatitude = 0.0
            var maxLatitude = 0.0
            var minLongitude = 0.0
            var maxLongitude = 0.0
            //轨迹点集合
            val overlayOptionList = mutableListOf<OverlayOptions>()
            //有效线段集合
            val pointList = mutableListOf<LatLng>()
            //无效线段集合
            val noPointList = mutableListOf<LatLng>()
            // Only the side effects of this map call are used; return@map skips a point but still
            // yields an entry.
            locusList.map {
                var latitude = it.parseDouble("latitude")
                var longtitude = it.parseDouble("longtitude")
                // Points with a zero latitude or longitude are skipped entirely: no marker, no
                // line and no bounds update.
                if (latitude == 0.0 || longtitude == 0.0) return@map
                //point
                val point = LatLng(latitude, longtitude)
                //更新边界
                if (minLatitude == 0.0 || minLatitude > latitude) minLatitude = latitude
                if (maxLatitude == 0.0 || maxLatitude < latitude) maxLatitude = latitude
                if (minLongitude == 0.0 || minLongitude > longtitude) minLongitude = longtitude
                if (maxLongitude == 0.0 || maxLongitude < longtitude) maxLongitude = longtitude
                //locus point
                val locationString = it.parseString("location")
                val locusState = it.parseInt("locusState")
                // States up to 4 join the green line and higher states join the second line. With
                // states 1, 2, 6, 7, the first two points form the green line and the last two
                // form the other.
                if (locusState <= 4) {
                    pointList.add(point)
                } else {
                    noPointList.add(point)
                }
                val options = MarkerOptions()
                        .position(point)
                        .title(locationString)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_icon))
                overlayOptionList.add(options)
            }
            if (overlayOptionList.isNotEmpty()) baiduMap?.addOverlays(overlayOptionList)
            //绘制有效线段
            if (pointList.size > 1) {
                val polylineOptions = PolylineOptions()
                        .points(pointList)
                        .width(6).color(Color.GREEN)
                baiduMap?.addOverlay(polylineOptions)
            }
            //绘制无效线段
            if (noPointList.size > 1) {
                val polylineOptions = PolylineOptions()
                        .points(noPointList)
                        .width(6).color(Color.rgb(76, 57, 227))
                baiduMap?.addOverlay(polylineOptions)
            }
            //缩放视觉
            if (minLatitude != 0.0 && minLongitude != 0.0) {
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(minLatitude, minLongitude))
                builder.include(LatLng(minLatitude, maxLongitude))
                builder.include(LatLng(maxLatitude, maxLongitude))
                builder.include(LatLng(maxLatitude, minLongitude))
                val statusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build())
                baiduMap?.animateMapStatus(statusUpdate)
            }
        }
    }

    //显示差勤轨迹
    private fun showAtdLocus() {
        if (atdLocusList != null) {
            baiduMap?.clear()
            val locusList = atdLocusList
            if (locusList!!.isEmpty()) return
            var minLatitude = 0.0
            var maxLatitude = 0.0
            var minLongitude = 0.0
            var maxLongitude = 0.0
            //轨迹点集合
            val overlayOptionList = mutableListOf<OverlayOptions>()
            locusList.map {
                var latitude = it.parseDouble("latitude")
                var longtitude = it.parseDouble("longtitude")
                val locationString = it.parseString("location")
                // Same rule as the route: a zero coordinate skips the point.
                if (latitude == 0.0 || longtitude == 0.0) return@map
                //point
                val point = LatLng(latitude, longtitude)
                //更新边界
                if (minLatitude == 0.0 || minLatitude > latitude) minLatitude = latitude
                if (maxLatitude == 0.0 || maxLatitude < latitude) maxLatitude = latitude
                if (minLongitude == 0.0 || minLongitude > longtitude) minLongitude = longtitude
                if (maxLongitude == 0.0 || maxLongitude < longtitude) maxLongitude = longtitude
                val options = MarkerOptions()
                        .position(point)
                        .title(locationString)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_atd_icon))
                overlayOptionList.add(options)
            }
            //绘制当前位置
            if (this@BaiduMapActivity.geoInfo != null) {
                val geoLocation = geoInfo!!.parseString("location")
                val geoLatitude = geoInfo!!.parseDouble("latitude")
                val geoLongitude = geoInfo!!.parseDouble("longtitude")
                // The label joins the localized offset prefix, the offset truncated to whole
                // meters and the address. For example, 123.7 gives "123m" followed by a newline
                // and the location text.
                if (geoLatitude != 0.0 && geoLongitude != 0.0) {
                    val labelText = LanguagesHelper.uiAttendanceCurrentOffset +
                            atdOffsetDistance.toInt() + "m\n" + geoLocation
                    locationTextView?.text = labelText
                    val point = LatLng(geoLatitude, geoLongitude)
                    val options = MarkerOptions()
                            .position(point)
                            .title(geoLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_current_location))
                    overlayOptionList.add(options)
                }
            }
            if (overlayOptionList.isNotEmpty()) baiduMap?.addOverlays(overlayOptionList)
            // Saved so that setPin can restore these check-in markers after clearing the map.
            retainMarkerList = overlayOptionList
            //缩放视觉
            if (minLatitude != 0.0 && minLongitude != 0.0) {
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(minLatitude, maxLongitude))
                builder.include(LatLng(minLatitude, minLongitude))
                builder.include(LatLng(maxLatitude, minLongitude))
                builder.include(LatLng(maxLatitude, maxLongitude))
                val statusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build())
                baiduMap?.animateMapStatus(statusUpdate)
            }
        }
    }

    //设置标记
    private fun setPin(point: LatLng, iconRes: Int) {
        // Clears everything, then re-adds retained markers plus one new marker, so only one pin of
        // this kind exists at a time.
        baiduMap?.clear()
        val list = mutableListOf<OverlayOptions>()
        if (retainMarkerList != null) list.addAll(retainMarkerList!!)
        val options = MarkerOptions()
                .position(point)
                .icon(BitmapDescriptorFactory.fromResource(iconRes))
        list.add(options)
        baiduMap?.addOverlays(list)
        // First centers on the single point. When a zoom level was passed in, a second update then
        // applies the clamped zoom.
        val builder = LatLngBounds.Builder()
        builder.include(point)
        val statusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build())
        baiduMap?.animateMapStatus(statusUpdate)
        if (zoomLevel != null) {
            val levelValue = Math.min(21f, Math.max(this.zoomLevel!!, 4f))
            val builder = MapStatus.Builder()
            builder.zoom(levelValue)
            val statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build())
            baiduMap?.animateMapStatus(statusUpdate)
        }
    }

    //标题视图返回句柄
    private val titleViewBackHandle = {
        onBackPressed()
    }

    //标题栏右侧提交按钮句柄
    private val titleViewRightHandle = {
        if (geoInfo != null) {
            val intent = Intent()
            // The key string equals INTENT_EXTRA_GEO_INFO, so callers read the result under the
            // same name they used for the input.
            intent.putExtra(INTENT_EXTRA_BACK_PASS_GEO_INFO, geoInfo.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            Global.showMessage(LanguagesHelper.hintNotGetTheLocation)
        }
    }

    //poi搜索句柄
    private val poiSearchViewPoiSearchHandle = fun(key: String) {
        // Scoped to currentCity and capped at 30 results per page. currentCity is empty before the
        // first location fix.
        poiSearch?.searchInCity(PoiCitySearchOption().city(currentCity).keyword(key).pageCapacity(30))
    }

    //选中poi句柄
    private val poiSearchViewDidSelectedPoiHandle = fun(extra: JSONObject) {
        // geoInfo takes the selection's JSON at once, even when the check below rejects it for
        // drawing.
        this.geoInfo = extra
        val geoLocation = extra.parseString("location")
        val geoLatitude = extra.parseDouble("latitude")
        val geoLongitude = extra.parseDouble("longtitude")
        // Needs a non-empty address and non-zero coordinates to pin the point. Reverse geocoding
        // then replaces geoInfo with the full province and city key set.
        if (geoLocation.isNotEmpty() && geoLatitude != 0.0 && geoLongitude != 0.0) {
            val point = LatLng(geoLatitude, geoLongitude)
            setPin(point, R.mipmap.bmk_annotation_icon)
            locationTextView?.text = geoLocation
            geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(point))
        }
    }

    companion object {
        /**
         * Intent keys for the launch parameters read in initEnterData.
         */
        const val INTENT_EXTRA_ENTER_WORK_TYPE = "ENTER_WORK_TYPE"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_GEO_INFO = "GEO_INFO"
        const val INTENT_EXTRA_SEARCH_KEYWORD = "SEARCH_KEYWORD"
        const val INTENT_EXTRA_TRANSPORT_LOCUS_DATA = "TRANSPORT_LOCUS_DATA"
        const val INTENT_EXTRA_ATD_LOCUS = "ATD_LOCUS"
        const val INTENT_EXTRA_ATD_OFFSET_DISTANCE = "ATD_OFFSET_DISTANCE"
        const val INTENT_EXTRA_ZOOM_LEVEL = "ZOOM_LEVEL"
        const val INTENT_EXTRA_BACK_PASS_GEO_INFO = "GEO_INFO"
    }
}
