/*
 * Shows a day's customer visit plans on a Baidu map and asks Baidu route search for a driving,
 * transit, walking or biking route through them. onCreate reads a JSON array of plans from the
 * intent and sets up the map, the route search and a single-fix location client. The first
 * location callback calls addMarkers and then addMark. addMarkers sorts the plans by start time
 * and keeps the checked-in ones that have coordinates in the index-aligned lists nodeArr and
 * nodePlans. addMark prepends the current location, then draws a dotted, colour-cycled polyline
 * and numbered markers. searchButtonProcess turns nodeArr into start, pass-by and end nodes,
 * redraws, and fires a search; its result callback draws an overlay and keeps the route line that
 * nodeClick steps through.
 */
package com.talvidor.crmv.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.route.BikingRouteLine
import com.baidu.mapapi.search.route.BikingRoutePlanOption
import com.baidu.mapapi.search.route.BikingRouteResult
import com.baidu.mapapi.search.route.DrivingRouteLine
import com.baidu.mapapi.search.route.DrivingRoutePlanOption
import com.baidu.mapapi.search.route.DrivingRouteResult
import com.baidu.mapapi.search.route.IndoorRouteResult
import com.baidu.mapapi.search.route.MassTransitRouteResult
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener
import com.baidu.mapapi.search.route.PlanNode
import com.baidu.mapapi.search.route.RoutePlanSearch
import com.baidu.mapapi.search.route.TransitRouteLine
import com.baidu.mapapi.search.route.TransitRoutePlanOption
import com.baidu.mapapi.search.route.TransitRouteResult
import com.baidu.mapapi.search.route.WalkingRouteLine
import com.baidu.mapapi.search.route.WalkingRoutePlanOption
import com.baidu.mapapi.search.route.WalkingRouteResult
import com.mapapi.overlayutil.BikingRouteOverlay
import com.mapapi.overlayutil.DrivingRouteOverlay
import com.mapapi.overlayutil.OverlayManager
import com.mapapi.overlayutil.TransitRouteOverlay
import com.mapapi.overlayutil.WalkingRouteOverlay
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.views.CustomTitleView

import org.json.JSONObject

/**
 * The activity is its own location listener, marker click listener and route result listener;
 * onCreate registers it with the location client, the map and the route search.
 */
class BaiduRoutePlanActivity : Activity(), BDLocationListener, BaiduMap.OnMarkerClickListener, OnGetRoutePlanResultListener {
    companion object {
        /**
         * Intent extra key. Its value is a JSON array string of plan objects, each read for
         * planStartDate, taskState and a customer object with latitude, longtitude, name and
         * location.
         */
        const val INTENT_EXTRA_DATA:String = "wait_plan"
    }

    var mMapView: MapView? = null
    var mBaidumap: BaiduMap? = null
    // 搜索相关
    var mSearch: RoutePlanSearch?= null

    private var nameTextView: TextView? = null
    private var timeTextView: TextView? = null
    private var addressTextView: TextView? = null

    /**
     * Latitude, longitude and radius of the accepted location fix, copied in onReceiveLocation.
     */
    var mCurrentLat = 0.0
    var mCurrentLon = 0.0
    private var mCurrentAccracy = 0f

    //定位相关
    var mLocClient: LocationClient? = null
    /**
     * Heading in degrees that onReceiveLocation passes to MyLocationData.direction.
     */
    var mCurrentDirection = 0
    private var locData: MyLocationData? = null

    /**
     * First route line of the latest successful search result; nodeClick walks its getAllStep
     * list, and searchButtonProcess resets it to null before each new search.
     */
    var route: RouteLine<*>? = null
    /**
     * Overlay of the latest drawn route; changeRouteIcon removes and re-adds it so the start and
     * end icons are read again.
     */
    var routeOverlay: OverlayManager? = null

    /**
     * When true, the four overlay subclasses return the icon_st and icon_en drawables as start and
     * terminal markers; when false they return null.
     */
    var useDefaultIcon = false

    /**
     * Markers added by addMark, in node order, skipping node 0, so options[k] stands on nodeArr[k
     * + 1]; onMarkerClick depends on this offset.
     */
    val options: MutableList<Marker> = ArrayList()

    private var popupText: TextView? = null

    var dataStr: String? = null
    /**
     * Inflated once in onCreate and reused for every marker click; its three text views are
     * rewritten before BitmapDescriptorFactory.fromView snapshots it.
     */
    private var baidumap_infowindow: LinearLayout? = null
    private var mInfoWindow: InfoWindow? = null


    /**
     * Parsed plan objects; addMarkers reorders this list in place.
     */
    var data: MutableList<JSONObject> = ArrayList()

    var nowSearchType = -1 // 当前检索类型：-1:未检索，1:驾车，2:公交，3:步行，4:骑行
    /**
     * -1 means no step is shown yet, so the first Next press moves to step 0.
     */
    var nodeIndex = -1 // 节点索引,供浏览节点时使用
    /**
     * Lets onReceiveLocation animate the map status only once.
     */
    var isFirstLoc = true

    /**
     * Route points in visiting order; after addMark, index 0 holds the current location when a fix
     * exists.
     */
    private val nodeArr: MutableList<LatLng> = ArrayList()

    /** The plan of each nodeArr point (null for the current location), so a marker shows its own customer. */
    private val nodePlans: MutableList<JSONObject?> = ArrayList()

    /**
     * Waypoints rebuilt on every search button press; only the driving search uses them.
     */
    var passByNodes:ArrayList<PlanNode> = ArrayList()

    /**
     * Rebuilds nodeArr and nodePlans from data; addMark must run after it, because addMark
     * prepends to the freshly cleared lists.
     */
    fun addMarkers() {
        // Both lists are cleared together so they stay index-aligned and repeated calls do not
        // pile up duplicate points.
        nodeArr.clear()
        nodePlans.clear()

        // 对按日计划时间从早至晚排序
        for (i in 0 until data.size) {
            for (j in 0 until data.size - i - 1) {
                val data1 = data.get(j)
                val data2 = data.get(j + 1)
                val planDate1 = data1.parseString("planStartDate").toDateOfServiceFormat()
                val planDate2 = data2.parseString("planStartDate").toDateOfServiceFormat()

                if (planDate2!!.before(planDate1)) {
                    data[j] = data2
                    data[j + 1] = data1
                }
            }
        }

        for (obj in data) {
            obj.parseString("planStartDate").toDateOfServiceFormat()
            val lat = obj.parseJSONObject("customer").parseDouble("latitude")
            val lon = obj.parseJSONObject("customer").parseDouble("longtitude")
            val state = obj.parseInt("taskState")
            // 具备定位已签到时才标上marker
            if (state == 1 && lat != 0.0 && lon != 0.0) {
                nodeArr.add(LatLng(lat, lon))
                nodePlans.add(obj)
            }
        }
    }

    private fun requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                    ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        1
                )
            }
        }
    }

    /**
     * Only request code 0 is handled. It builds a new location client that reports every 1000 ms,
     * unlike the single fix requested in onCreate.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0) {
            mLocClient = LocationClient(this)
            mLocClient?.registerLocationListener(this)
            val option = LocationClientOption()
            option.setOpenGps(true) // 打开GPS
            option.setCoorType("bd09ll") // 设置坐标类型
            option.setScanSpan(1000)
            mLocClient?.locOption = option
            mLocClient?.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routeplan_gg)

        dataStr = intent.getStringExtra(INTENT_EXTRA_DATA) ?: ""
        // With nothing to plan (the schedule sends "[]" for a day without visits), the screen
        // closes straight away. The return skips all map and location setup.
        if (dataStr.isNullOrEmpty() || dataStr == "[]") {
            Toast.makeText(this, "没有路线可规划", Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }

        // The pop-up layout is inflated without a parent because it is never attached to the
        // screen, only rendered into a bitmap for the info window.
        baidumap_infowindow = LayoutInflater.from(this).inflate(R.layout.marker_pop, null) as LinearLayout
        nameTextView = baidumap_infowindow?.findViewById<View>(R.id.tv_entname) as TextView
        timeTextView = baidumap_infowindow?.findViewById<View>(R.id.tv_checkdept) as TextView
        addressTextView = baidumap_infowindow?.findViewById<View>(R.id.tv_checkuser) as TextView

        data = dataStr?.toJSONArray()?.toJSONList() as MutableList<JSONObject>

        val title_view = findViewById<View>(R.id.title_view) as CustomTitleView
        title_view.bindBack(titleViewBackHandle)
        title_view.setTitle("线路规划")

        // 地图初始化
        mMapView = findViewById<View>(R.id.map) as MapView
        mBaidumap = mMapView?.map
        // The map follows the user's location, draws the direction, and sends marker taps to
        // onMarkerClick until a route overlay takes them over.
        mBaidumap?.run {
            setMyLocationConfiguration(
                    MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null)
            ) // 定位模式
            isMyLocationEnabled = true // 允许获取定位图层数据
            setOnMarkerClickListener(this@BaiduRoutePlanActivity) // mark点击事件
        }
        // The result listener is set before any search can be sent, so every route callback
        // reaches this activity.
        mSearch = RoutePlanSearch.newInstance()
        mSearch?.setOnGetRoutePlanResultListener(this)

        // 定位初始化
        mLocClient = LocationClient(this)
        mLocClient?.registerLocationListener(this)
        val option = LocationClientOption() // 定位服务参数设置
        option.setOpenGps(true) // 打开GPS
        option.setIsNeedAddress(true)
        option.setCoorType("bd09ll") // 设置坐标类型
        option.setScanSpan(0) // 设置扫描间隔,小于1000即为一次定位

        mLocClient?.locOption = option

        // 开始定位
        mLocClient?.start()
        // Nothing is drawn until onReceiveLocation runs; that callback builds the markers and the
        // polyline.
        mLocClient?.requestLocation()
    }

    /**
     * As a property initializer this lambda runs during construction, so it already exists when
     * onCreate passes it to bindBack.
     */
    private val titleViewBackHandle = {
        onBackPressed()
    }

    fun addMark() {
        options.clear()
        // With no plan points there is nothing to draw, and the current location is not added
        // either.
        if(nodeArr.isEmpty()){
            return
        }
        // Without a fix, nothing is prepended: the first plan becomes the polyline start and gets
        // no marker.
        locationInfo?.run {
            nodeArr.add(0,LatLng(latitude, longitude))
            nodePlans.add(0, null)
        }

        // A polyline needs two points; a fix plus a single plan gives exactly two.
        if(nodeArr.size<2){
            return
        }

        var textureList:ArrayList<BitmapDescriptor> = ArrayList()
        val bluetexture = BitmapDescriptorFactory
                .fromAssetWithDpi("icon_road_blue_arrow.png")
        textureList.add(bluetexture)

        val redTexture = BitmapDescriptorFactory
                .fromAssetWithDpi("icon_road_red_arrow.png")
        textureList.add(redTexture)

        val greenTexture = BitmapDescriptorFactory
                .fromAssetWithDpi("icon_road_green_arrow.png")
        textureList.add(greenTexture)

        var displayList:ArrayList<BitmapDescriptor> = ArrayList()
        // One texture per segment, cycling blue, red, green. Example: 5 points give 4 segments
        // coloured blue, red, green, blue.
        for (index in 0 until nodeArr.size-1) {
            displayList.add(textureList[index%textureList.size])
        }

        var indexList:ArrayList<Int> = ArrayList()
        // textureIndex maps segment k to displayList[k], so each segment gets its own cycled
        // texture.
        for (index in 0 until nodeArr.size-1) {
            indexList.add(index)
        }

        val points = PolylineOptions().width(12).dottedLine(true)
                .points(nodeArr)
                .customTextureList(displayList)
                .textureIndex(indexList)
        val moption: OverlayOptions = points
        mBaidumap?.addOverlay(moption)

        var i = 0
        for(obj in nodeArr){
            // Node 0 is the polyline start and gets no marker. Nodes 1 to n-2 use Icon_mark1.png,
            // Icon_mark2.png and so on, and the last node uses Icon_end.png; with 4 points that
            // gives Icon_mark1, Icon_mark2, Icon_end.
            if(i!=0){
                var markName = "Icon_mark" + i + ".png"
                if(i == nodeArr.size-1) {
                    markName = "Icon_end.png"
                }

                val descriptor = BitmapDescriptorFactory.fromAssetWithDpi(markName)

                val option = MarkerOptions().position(obj).icon(descriptor)

                // addOverlay with MarkerOptions yields a Marker, which is kept so clicks can be
                // matched back to their node.
                val marker = mBaidumap?.addOverlay(option) as Marker
                options.add(marker)
            }
            i++
        }
    }

    /**
     * 响应路线规划按钮点击
     *
     * @param v
     */
    fun searchButtonProcess(v: View) {
        passByNodes.clear()

        var stNode:PlanNode? = null
        var enNode:PlanNode? = null

        // With a fix: start is the fix, end is the last node, and every node except the last is a
        // pass-by. nodeArr already has the fix at index 0 from addMark, so [F, A, B] gives start
        // F, pass-by [F, A], end B. The return inside this inline run leaves searchButtonProcess
        // itself.
        locationInfo?.run {
            stNode = PlanNode.withLocation(LatLng(latitude,longitude))
            if(nodeArr.size>1){
                enNode = PlanNode.withLocation(nodeArr.last())

                var i = 0
                for(obj in nodeArr){
                    if(i!=nodeArr.size-1){
                        val node = PlanNode.withLocation(obj)
                        passByNodes.add(node)
                    }
                    i++
                }
            }else if(nodeArr.size==1){
                enNode = PlanNode.withLocation(nodeArr.last())
            }else{
                Toast.makeText(this@BaiduRoutePlanActivity, "未获取到节点数据", Toast.LENGTH_SHORT).show()
                return
            }
        } ?: run {
            // Without a fix, nodeArr holds only plans: [A, B, C] gives start A, pass-by [B], end
            // C, and a single plan is not enough to search.
            if(nodeArr.size>2){
                stNode = PlanNode.withLocation(nodeArr[0])
                enNode = PlanNode.withLocation(nodeArr.last())
                for (index in 1 until nodeArr.size - 1) {
                    passByNodes.add(PlanNode.withLocation(nodeArr[index]))
                }
            }else if(nodeArr.size==2){
                stNode = PlanNode.withLocation(nodeArr[0])
                enNode = PlanNode.withLocation(nodeArr[1])
            }else{
                Toast.makeText(this@BaiduRoutePlanActivity, "未获取到节点数据", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // 重置浏览节点的路线数据
        route = null
        nodeIndex = -1

        // Clearing removes the old polyline, markers and route overlay; addMarkers and addMark
        // then rebuild nodeArr and options in the same order as before.
        mBaidumap?.clear()
        addMarkers()
        addMark()

        if (v.id == R.id.drive) {
            // Only driving passes the waypoints. Transit, walking and biking go straight from
            // start to end, and transit takes its city from the fix, which is null without one.
            if(passByNodes.isEmpty()){
                mSearch?.drivingSearch(DrivingRoutePlanOption().from(stNode).to(enNode))
            }else{
                mSearch?.drivingSearch(DrivingRoutePlanOption().from(stNode).passBy(passByNodes).to(enNode))
            }
            // nowSearchType is set when the request is sent, not when the result arrives, so route
            // can still be null until the callback runs.
            nowSearchType = 1
        } else if (v.id == R.id.transit) {
            mSearch?.transitSearch(
                    TransitRoutePlanOption()
                            .from(stNode)
                            .city(locationInfo?.city)
                            .to(enNode)
            )
            nowSearchType = 2
        } else if (v.id == R.id.walk) {
            mSearch?.walkingSearch(
                    WalkingRoutePlanOption().from(stNode).to(enNode)
            )
            nowSearchType = 3
        } else if (v.id == R.id.bike) {
            mSearch?.bikingSearch(
                    BikingRoutePlanOption().from(stNode).to(enNode)
            )
            nowSearchType = 4
        }
    }

    /**
     * 节点浏览示例
     *
     * @param v
     */
    fun nodeClick(v: View) {
        // Steps through the route's steps: it centres the map on each step's entrance and shows
        // the step's instructions in a pop-up.
        var nodeLocation: LatLng? = null
        var nodeTitle: String? = null
        var `object`: Any? = null
        // Browsing needs a search to have been sent and a route line stored; otherwise
        // nodeLocation stays null and the method returns below.
        if (nowSearchType != 0 && nowSearchType != -1) {
            if (route == null ||
                    route!!.getAllStep() == null
            ) {
                return
            }
            if (nodeIndex == -1 && v.id == R.id.pre) {
                return
            }
            // 设置节点索引
            if (v.id == R.id.next) {
                // Next stops at the last step: with 3 steps and nodeIndex 2, the press changes
                // nothing. Pre stops at 0, and does nothing while nodeIndex is still -1.
                if (nodeIndex < route!!.getAllStep().size - 1) {
                    nodeIndex++
                } else {
                    return
                }
            } else if (v.id == R.id.pre) {
                if (nodeIndex > 0) {
                    nodeIndex--
                } else {
                    return
                }
            }
            // 获取节结果信息
            `object` = route!!.getAllStep().get(nodeIndex)
            // Each route mode has its own step class, so the entrance and instructions are read
            // through a type check; an unmatched type leaves both null.
            if (`object` is DrivingRouteLine.DrivingStep) {
                nodeLocation = (`object` as DrivingRouteLine.DrivingStep).getEntrance().getLocation()
                nodeTitle = `object`.getInstructions()
            } else if (`object` is WalkingRouteLine.WalkingStep) {
                nodeLocation = (`object` as WalkingRouteLine.WalkingStep).getEntrance().getLocation()
                nodeTitle = (`object` as WalkingRouteLine.WalkingStep?)!!.getInstructions()
            } else if (`object` is TransitRouteLine.TransitStep) {
                nodeLocation = (`object` as TransitRouteLine.TransitStep).getEntrance().getLocation()
                nodeTitle = (`object` as TransitRouteLine.TransitStep?)!!.getInstructions()
            } else if (`object` is BikingRouteLine.BikingStep) {
                nodeLocation = (`object` as BikingRouteLine.BikingStep).getEntrance().getLocation()
                nodeTitle = (`object` as BikingRouteLine.BikingStep?)!!.getInstructions()
            }
        }
        if (nodeLocation == null || nodeTitle == null) {
            return
        }
        // 移动节点至中心
        mBaidumap!!.setMapStatus(MapStatusUpdateFactory.newLatLng(nodeLocation))
        // show popup
        popupText = TextView(this)
        popupText?.run {
            setBackgroundResource(R.drawable.popup)
            setTextColor(Color.BLACK)
            setText(nodeTitle)
        }
        mBaidumap!!.showInfoWindow(InfoWindow(popupText, nodeLocation, 0))
    }

    /**
     * 切换路线图标，刷新地图使其生效
     */
    fun changeRouteIcon(v: View) {
        // Does nothing until a route overlay has been drawn.
        if (routeOverlay == null) {
            return
        }
        // The button text names the choice that the next press will switch to, the opposite of the
        // mode now being applied.
        if (useDefaultIcon) {
            (v as Button).setText("自定义起终点图标")
            Toast.makeText(
                    this,
                    "将使用系统起终点图标",
                    Toast.LENGTH_SHORT
            ).show()
        } else {
            (v as Button).setText("系统起终点图标")
            Toast.makeText(
                    this,
                    "将使用自定义起终点图标",
                    Toast.LENGTH_SHORT
            ).show()
        }
        useDefaultIcon = !useDefaultIcon
        // Removing and re-adding the overlay makes it call getStartMarker and getTerminalMarker
        // again, which read the flipped flag.
        routeOverlay?.removeFromMap()
        routeOverlay?.addToMap()
    }

    override fun onDestroy() {
        // The search and the location client are stopped before the map view is destroyed. Nulling
        // mMapView is what onReceiveLocation checks for.
        mSearch?.destroy()
        mLocClient?.stop()
        // 关闭定位图层
        mBaidumap?.isMyLocationEnabled = false
        mMapView?.onDestroy()
        mMapView = null
        super.onDestroy()
    }

    /**
     * First accepted location fix. It is the start point in addMark and searchButtonProcess and
     * the city source for transit search.
     */
    private var locationInfo:BDLocation? = null
    override fun onReceiveLocation(bdLocation: BDLocation?) {
        // Only the first non-null fix is used; every later callback returns at once.
        if (locationInfo != null) {
            return
        }
        // mapView 销毁后不在处理新接收的位置
        if (bdLocation == null || mMapView == null) {
            // With a null fix or a destroyed map, the markers are drawn from plans alone, and
            // locationInfo stays null so a later fix is still accepted.
            addMarkers()
            addMark()
            return
        }
        locationInfo = bdLocation
        mCurrentLat = bdLocation.latitude
        mCurrentLon = bdLocation.longitude
        mCurrentAccracy = bdLocation.radius
        locData = MyLocationData.Builder()
                .accuracy(bdLocation.radius)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection.toFloat())
                .latitude(bdLocation.latitude)
                .longitude(bdLocation.longitude)
                .build()
        mBaidumap?.setMyLocationData(locData)
        if (isFirstLoc) {
            isFirstLoc = false
            val ll = LatLng(bdLocation.latitude, bdLocation.longitude)
            val builder = MapStatus.Builder()
            mBaidumap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        }
        // The markers are redrawn with the fix as node 0, so the polyline now starts at the user's
        // position.
        addMarkers()
        addMark()
    }

    // 以下为route结果解析和显示

    // 综合交通
    override fun onGetTransitRouteResult(transitRouteResult: TransitRouteResult?) {
        if (transitRouteResult == null || transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this@BaiduRoutePlanActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show()
        }
        // An ambiguous-address result ends here without drawing anything; only NO_ERROR with at
        // least one line goes on.
        if (transitRouteResult!!.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 地址发生歧义
                return
        }
        if (transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
            if (transitRouteResult.routeLines.size > 0) {
                // The first line is both stored for nodeClick and drawn. From here on, marker taps
                // go to the overlay instead of onMarkerClick, because setOnMarkerClickListener
                // replaces the activity as listener.
                route = transitRouteResult.getRouteLines().get(0)
                val overlay = MyTransitRouteOverlay(mBaidumap)
                routeOverlay = overlay
                mBaidumap!!.setOnMarkerClickListener(overlay)
                overlay.setData(transitRouteResult.getRouteLines().get(0))
                overlay.addToMap()
                overlay.zoomToSpan()
            } else {
                Log.d("route result", "结果数<0")
                return
            }
        }
    }

    // 驾车
    override fun onGetDrivingRouteResult(drivingRouteResult: DrivingRouteResult?) {
        if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this@BaiduRoutePlanActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show()
        }
        if (drivingRouteResult!!.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 地址发生歧义
                return
        }
        // Same handling as transit: the first route line is kept, drawn as an overlay that takes
        // over marker taps, and the map zooms to fit it.
        if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {


            if (drivingRouteResult.routeLines.size > 0) {
                route = drivingRouteResult.getRouteLines().get(0)
                val overlay = MyDrivingRouteOverlay(mBaidumap)
                routeOverlay = overlay
                mBaidumap!!.setOnMarkerClickListener(overlay)
                overlay.setData(drivingRouteResult.getRouteLines().get(0))
                overlay.addToMap()
                overlay.zoomToSpan()
            } else {
                Log.d("route result", "结果数<0")
                return
            }
        }
    }

    // 步行
    override fun onGetWalkingRouteResult(walkingRouteResult: WalkingRouteResult?) {
        if (walkingRouteResult == null || walkingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this@BaiduRoutePlanActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show()
        }
        // Unlike the other modes, walking shows a dialog for an ambiguous address before
        // returning.
        if (walkingRouteResult!!.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 地址发生歧义
            val builder = AlertDialog.Builder(this)
            builder.setTitle("提示")
            builder.setMessage("检索地址有歧义，请重新设置。\n可通过getSuggestAddrInfo()接口获得建议查询信息")
            builder.setPositiveButton(
                    "确认"
            ) { dialog, _ -> dialog.dismiss()
            }
            builder.create().show()
            return
        }
        if (walkingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
            if (walkingRouteResult.routeLines.size > 0) {
                route = walkingRouteResult.getRouteLines().get(0)

                val overlay = MyWalkingRouteOverlay(mBaidumap)
                mBaidumap!!.setOnMarkerClickListener(overlay)
                routeOverlay = overlay
                overlay.setData(walkingRouteResult.getRouteLines().get(0))
                overlay.addToMap()
                overlay.zoomToSpan()
            } else {
                Log.d("route result", "结果数<0")
                return
            }
        }
    }

    // 骑行
    override fun onGetBikingRouteResult(bikingRouteResult: BikingRouteResult?) {
        if (bikingRouteResult == null || bikingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this@BaiduRoutePlanActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show()
        }
        if (bikingRouteResult!!.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 地址发生歧义
                return
        }
        // Success and a non-empty line list are checked together, so any other outcome draws
        // nothing.
        if (bikingRouteResult.error == SearchResult.ERRORNO.NO_ERROR && bikingRouteResult.routeLines.size > 0) {
            route = bikingRouteResult.getRouteLines().get(0)
            val overlay = MyBikingRouteOverlay(mBaidumap)
            routeOverlay = overlay
            mBaidumap!!.setOnMarkerClickListener(overlay)
            overlay.setData(bikingRouteResult.getRouteLines().get(0))
            overlay.addToMap()
            overlay.zoomToSpan()
        }
    }

    override fun onGetMassTransitRouteResult(p0: MassTransitRouteResult?) {
        TODO("Not yet implemented")
    }

    override fun onGetIndoorRouteResult(p0: IndoorRouteResult?) {
        TODO("Not yet implemented")
    }

    /**
     * Maps the tapped marker back to its plan and shows that customer's name, planned time and
     * address in an info window 60 pixels above the marker. Returning true consumes the tap.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker == null) {
            return false
        }
        mBaidumap?.setMapStatus(MapStatusUpdateFactory.newLatLng(marker.position))

        // i counts the markers before the clicked one. Marker i stands on nodeArr point i + 1, whose
        // plan is shown.
        var i = 0
        for(obj in options){
            if(obj != marker){
                i++
            }else{

                val name = nodePlans[i + 1]!!.parseJSONObject("customer")
                        .parseString("name")

                val planDate = nodePlans[i + 1]!!.parseString("planStartDate")
                        .toDateOfServiceFormat()
                        ?.toStringOfDefaultPattern()

                val address = nodePlans[i + 1]!!.parseJSONObject("customer")
                        .parseString("location")

                nameTextView?.run { text = "客户名称：$name" }

                timeTextView?.run { text = "计划时间：$planDate" }

                addressTextView?.run { text = "客户地址：$address" }

                // Tapping the info window sets the marker to its own coordinates and hides the
                // window.
                val listener = InfoWindow.OnInfoWindowClickListener {
                    val pos = obj.position
                    val latLng = LatLng(pos.latitude, pos.longitude)
                    obj.position = latLng
                    mBaidumap?.hideInfoWindow()
                }
                val ll = marker.position
                mInfoWindow = InfoWindow(
                        BitmapDescriptorFactory.fromView(baidumap_infowindow),
                        ll,
                        -60,
                        listener
                )
                mBaidumap?.showInfoWindow(mInfoWindow)
                // Markers are unique objects, so the loop stops at the first match.
                break
            }
        }
        return true
    }

    // 定制RouteOverly
    private inner class MyDrivingRouteOverlay(baiduMap: BaiduMap?) : DrivingRouteOverlay(baiduMap) {
        override fun getStartMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_st) else null
        }

        override fun getTerminalMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_en) else null
        }
    }

    /**
     * Transit overlay with the same icon choice as the driving overlay.
     */
    private inner class MyTransitRouteOverlay(baiduMap: BaiduMap?) : TransitRouteOverlay(baiduMap) {
        override fun getStartMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_st) else null
        }

        override fun getTerminalMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_en) else null
        }
    }

    /**
     * Walking overlay with the same icon choice as the driving overlay.
     */
    private inner class MyWalkingRouteOverlay(baiduMap: BaiduMap?) : WalkingRouteOverlay(baiduMap) {
        override fun getStartMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_st) else null
        }

        override fun getTerminalMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_en) else null
        }
    }

    /**
     * Biking overlay with the same icon choice as the driving overlay.
     */
    private inner class MyBikingRouteOverlay(baiduMap: BaiduMap?) : BikingRouteOverlay(baiduMap) {
        override fun getStartMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_st) else null
        }

        override fun getTerminalMarker(): BitmapDescriptor? {
            return if (useDefaultIcon) BitmapDescriptorFactory.fromResource(R.drawable.icon_en) else null
        }
    }
}
