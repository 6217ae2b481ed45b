/*
 * Lets the user pick a location on a Baidu map, either by moving the map under a fixed pin or by
 * searching for places by keyword, and keeps the choice in locationJson. At start-up the device
 * location is reverse-geocoded once, and the nearby places fill the RecyclerView list. After that,
 * each map drag, map click or map-POI click reverse-geocodes again through the same listener. A
 * keyword search switches to a search mode: the pin is hidden, the base map's own POIs are turned
 * off and red markers are drawn instead. Marker clicks and list clicks overwrite locationJson, and
 * cancleSearch returns to pin mode. The islock flag stops the camera moves made by the code from
 * starting another reverse geocode.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.core.PoiInfo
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
import com.talvidor.crmv.adapter.PioRecyclerAdapter
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.PermissionHelper

import org.json.JSONObject

class FieldEditLocationGGFragment : Fragment(),OnGetGeoCoderResultListener,PioRecyclerAdapter.PioclickListener {

    /**
     * Read only in initBaiduMap, which runs inside onCreateView, so setZoomLevel has an effect
     * only if it is called before the view is created.
     */
    private var zoomLevel: Float? = null
    private var geoCoder: GeoCoder? = null
    private var locationClient: LocationClient? = null
    var baiduMap: BaiduMap? = null
    private var interactionEnabled = false
    private var locationEnabled = false
    private var mapView:MapView? =null
    private var pinView:ImageView? = null
    /**
     * The chosen place as {location, latitude, longitude}. It is read once at view creation to
     * restore an earlier choice, then replaced by each reverse-geocode result, marker click and
     * list click.
     */
    var locationJson :JSONObject? = null
    private var openPoiSearchViewHandle: ((Boolean) -> Unit)? = null

    private var poiSearch:PoiSearch? =null
    /**
     * Marker options for the current keyword search. A non-empty list is what tells the next
     * search to clear the old markers first.
     */
    private var poiSearchResultList:ArrayList<MarkerOptions> = arrayListOf()

    private var tableview:RecyclerView?=null
    private var adapterTableView:PioRecyclerAdapter? =null

    /**
     * One row per list entry, with keys title, detailTitle and isSelct; isSelct holds the strings
     * "true" or "false", not a Boolean.
     */
    private var pioArr: ArrayList<MutableMap<String, String>> = ArrayList()
    /**
     * Kept index-aligned with pioArr because both are appended together under the same
     * non-empty-name check. clickItme relies on this to map a row position back to its PoiInfo.
     */
    private var pioArrInfo:ArrayList<PoiInfo> =ArrayList()
    /**
     * The city used by startSearchKey. It is updated from each location fix and from the first POI
     * of each reverse-geocode result.
     */
    private var currentCity = ""
    var pop: InfoWindow? = null
    /**
     * When true, a finished map move does not trigger a reverse geocode. It is set after the code
     * moves the map itself, and cleared by a user touch in pin mode or by cancleSearch.
     */
    var islock = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_location_gg, container, false)
        mapView = view.findViewById<View>(R.id.map_view_gg) as? MapView
        tableview = view.findViewById(R.id.map_view_pio_gg)
        var managerTable = LinearLayoutManager(context)
        managerTable.setOrientation(LinearLayoutManager.VERTICAL)
        tableview?.setLayoutManager(managerTable)
        pinView = view.findViewById(R.id.pin_view)
        adapterTableView = PioRecyclerAdapter(context)
        adapterTableView?.setMyListener(this)
        tableview?.setAdapter(adapterTableView)
        initBaiduMap()
        initSearPoi()
        return view
    }
    private fun initSearPoi(){
        poiSearch = PoiSearch.newInstance()
        poiSearch?.setOnGetPoiSearchResultListener(object :OnGetGeoCoderResultListener,OnGetPoiSearchResultListener{
            override fun onGetPoiResult(p0: PoiResult?) {
                // Entering search mode: locking stops the zoom below from re-geocoding the map
                // centre, and the fixed pin is hidden while markers are shown.
                islock = true
                pinView?.visibility = View.GONE
                if (p0 != null){
                    if (p0.allPoi.isNullOrEmpty()) {
                        return
                    }
                } else {
                    return
                }
                //点之前先清空
                if(poiSearchResultList.size>0){
                    // clear() also removes any info window and earlier overlays, not just the old
                    // search markers.
                    baiduMap?.clear()
                    poiSearchResultList.clear()
                }
                var builders = MapStatus.Builder()
                builders.zoom(10.0F)
                baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builders.build()))
                // With base-map POIs hidden, isShowMapPoi becomes false. Map clicks, map-POI
                // clicks and touch-unlocking all check that flag, so they do nothing until
                // cancleSearch turns POIs back on.
                baiduMap?.showMapPoi(false)

                //POI检索成功后返回的一个POI详细信息的对象，我们可以从这个对象中获得当前POI的地址，名字，坐标等等信息
                pioArr.clear()
                pioArrInfo.clear()
                for (poiAddressInfo in p0.allPoi) {
                    // A result without coordinates gets neither a marker nor a list row.
                    if (poiAddressInfo.location == null) continue
                    val option = MarkerOptions()
                        //设置marker的位置
                        .position(poiAddressInfo.location)
                        .title(poiAddressInfo.name+":"+poiAddressInfo.address)
                        //设置marker的图标
                       .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_red_gg002))
                    poiSearchResultList!!.add(option)
                    var mmap = mutableMapOf<String, String>()
                    mmap.put("title", poiAddressInfo.name)
                    mmap.put("detailTitle", poiAddressInfo.address)
                    mmap.put("isSelct", "false")

                    // A result with an empty name still gets a marker but no list row, so the
                    // marker count can be higher than the row count.
                    if (poiAddressInfo.name.length != 0) {
                        pioArrInfo!!.add(poiAddressInfo)
                        pioArr!!.add(mmap)
                    }
                }
                adapterTableView?.setData(pioArr)
                baiduMap?.addOverlays(poiSearchResultList)
            }

            override fun onGetGeoCodeResult(p0: GeoCodeResult?) {

            }

            override fun onGetPoiDetailResult(p0: PoiDetailResult?) {

            }

            override fun onGetPoiDetailResult(p0: PoiDetailSearchResult?) {

            }

            override fun onGetPoiIndoorResult(p0: PoiIndoorResult?) {

            }

            override fun onGetReverseGeoCodeResult(p0: ReverseGeoCodeResult?) {

            }


        })
    }

    private fun initBaiduMap() {

        baiduMap = mapView?.map
        baiduMap?.setOnMapClickListener(object :BaiduMap.OnMapClickListener{
            override fun onMapClick(p0: com.baidu.mapapi.model.LatLng?) {
               // The map is reverse-geocoded only in pin mode, when base-map POIs are shown. While
               // baiduMap is null the check still passes, but geoCoder is then used only through a
               // safe call.
               if (p0 !=null && (baiduMap == null || baiduMap!!.isShowMapPoi)){
                   geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(p0))
               }
            }

            override fun onMapPoiClick(p0: MapPoi?) {
             val lng = p0?.position
                if (baiduMap == null || baiduMap!!.isShowMapPoi){
                    geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(lng))
                }
            }

        })
        baiduMap?.setOnMarkerClickListener(object :BaiduMap.OnMarkerClickListener{
            override fun onMarkerClick(p0: Marker?): Boolean {

                if (p0 ==null){
                    return false
                }else{
                    val position = p0.position
                    if (position !=null){
                        // The marker title was built as name:address, so "Cafe:1 Road" splits into
                        // two parts. A name or address that contains its own ':' gives more than
                        // two parts, and the click is not handled.
                        val titles = p0.title.split(":")
                        if (titles.size != 2){
                            return false
                        }else{

                            // 创建InfoWindow展示的view
                            var button =  Button(context)
                            button.setBackgroundResource(R.drawable.popup_gg)
                            button.text = titles[0]+"\n"+titles[1]
                            button.setTextSize(15f)
                            button.width = 500
                            // 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
                            val listener =   object :InfoWindow.OnInfoWindowClickListener{
                                override fun onInfoWindowClick() {
                                    // 移动marker并隐藏InfoWindow
                                    val ll = LatLng(
                                        position.latitude+0.005,
                                        position.longitude+0.005
                                    )
                                    p0.position = ll
                                    baiduMap?.hideInfoWindow()
                                }
                            }
                            // The popup is the button turned into a bitmap, anchored at the marker
                            // and drawn 57 pixels above it so it does not cover the marker icon.
                            pop  = InfoWindow(
                                BitmapDescriptorFactory.fromView(button), position, -57, listener
                            )

                            // 显示InfoWindow
                            baiduMap?.showInfoWindow(pop)
                            locationJson = JSONObject().put("location", titles[1]).put("latitude", position.latitude).put("longitude", position.longitude)

                            // A marker choice replaces any list choice, so all list rows are shown
                            // as unselected.
                            fuwei()
                        }

                    }else{
                        return false
                    }
                }

                // Returning true reports the click as handled. Every false return above leaves
                // locationJson unchanged.
                return true
            }

        })

        baiduMap?.setOnMapTouchListener(object : BaiduMap.OnMapTouchListener{
            override fun onTouch(p0: MotionEvent?) {
                if (baiduMap != null && baiduMap!!.isShowMapPoi){


                    // Only a touch in pin mode unlocks, so dragging during a search does not
                    // replace the search list with reverse-geocode results.
                    islock = false
                }
            }

        })

        baiduMap?.setOnMapStatusChangeListener(object :BaiduMap.OnMapStatusChangeListener{
            override fun onMapStatusChangeFinish(p0: MapStatus?) {
                if (!islock){
                    // Geocodes the new map centre under the fixed pin once a user-driven move
                    // ends.
                    geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(p0?.target))
                }

            }

            override fun onMapStatusChange(p0: MapStatus?) {

            }

            override fun onMapStatusChangeStart(p0: MapStatus?) {

            }

            override fun onMapStatusChangeStart(p0: MapStatus?, p1: Int) {

            }
        })


        zoomLevel?.let {
            // Clamped to the range 4 to 21, e.g. 25 becomes 21 and 2 becomes 4.
            val level = Math.min(21.0f, Math.max(it, 4.0f))
            var builders = MapStatus.Builder()
            builders.zoom(level)
            baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builders.build()))
        }

        locationJson?.let {
            val addr = it.parseString("location") ?: ""
            val latitude = it.parseDouble("latitude")
            val longitude = it.parseDouble("longitude")

            // Restores an earlier choice only when it has an address and both coordinates are
            // non-zero.
            if (addr.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                val loc = LatLng(latitude, longitude)
                setPin(loc)
            }
        }

        // The geocoder is created before the location client starts, so the first location fix can
        // already be reverse-geocoded.
        settingGeoCode()
        settingLocationClient()
    }

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled

    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled

    }

    fun setZoomLevel(zoomLevel: Float?) {
        zoomLevel?.let {
            this.zoomLevel = it
        } ?: run {
            // A null argument resets the zoom to 14.
            this.zoomLevel = 14f
        }
    }

    fun bindOpenPoiSearchView(handle: (Boolean) -> Unit) {
        openPoiSearchViewHandle = handle
    }

    private fun settingLocationClient() {
        locationClient = LocationClient(context)

        locationClient?.registerLocationListener(object : BDLocationListener {
            // Each fix is passed to the reverse geocoder, and the list and pin are updated in
            // onGetReverseGeoCodeResult. The client is stopped so only one fix is used until
            // cancleSearch starts it again.
            override fun onReceiveLocation(locations: BDLocation) {
                val location = MyLocationData.Builder()
                    .accuracy(locations.radius)
                    .latitude(locations.latitude)
                    .longitude(locations.longitude)
                    .build()
                var ll = LatLng(locations.latitude, locations.longitude)
                geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(ll))
                locationClient?.stop()
                // Keeps the earlier city if the fix has none.
                currentCity = locations.city ?: currentCity
            }
        })

        val options = LocationClientOption()
        // Asks for Baidu's own lat/lng system so fixes line up with the map and the geocoder
        // without conversion.
        options.coorType = "bd09ll"
        options.openGps = true
        options.setNeedDeviceDirect(true)
        options.setIsNeedLocationPoiList(true)
        options.setIsNeedAddress(true)
        locationClient?.setLocOption(options)
        locationClient?.start()
        PermissionHelper.checkLocationPermission(activity, 0)
    }

    override fun onDestroyView() {
        // Stops and frees the location, geocode and search services and the map before the view
        // goes away.
        locationClient?.stop()
        geoCoder?.destroy()
        poiSearch?.destroy()
        mapView?.onDestroy()
        super.onDestroyView()
    }

    private fun settingGeoCode() {
        geoCoder = GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(this)
    }

    private fun setPin(latLng: LatLng) {
        // Clears all overlays, including search markers and info windows, then moves the camera to
        // frame the single point. The pin itself is the fixed ImageView at the map centre.
        baiduMap?.clear()

        val builder = LatLngBounds.Builder()
        builder.include(latLng)

        val update = MapStatusUpdateFactory.newLatLngBounds(builder.build())
        baiduMap?.animateMapStatus(update)
    }
    override fun onGetGeoCodeResult(p0: GeoCodeResult?) {

    }

    override fun onGetReverseGeoCodeResult(p0: ReverseGeoCodeResult?) {
       if (p0 != null){

           // Both parallel lists are emptied together before refilling, so their indexes stay
           // aligned.
           pioArr.clear()
           pioArrInfo.clear()
           // With no POIs, nothing after this line runs: the pin position, city and locationJson
           // keep their previous values.
           if (p0.poiList.isNullOrEmpty()) {
               return
           }
           for(poiAddressInfo in p0.poiList) {
            var mmap = mutableMapOf<String,String>()
            mmap.put("title",poiAddressInfo.name)
               mmap.put("detailTitle",poiAddressInfo.address)
               mmap.put("isSelct","false")

               if (poiAddressInfo.name.length != 0){
                   pioArrInfo!!.add(poiAddressInfo)
                   pioArr!!.add(mmap)
               }
           }

           adapterTableView?.setData(pioArr)
           // Set before setPin so the camera move that setPin starts does not end in another
           // reverse geocode, which would otherwise repeat.
           islock = true
           val locatoin = p0.location
           setPin(locatoin)
           locationClient?.stop()
           // Safe to read index 0, because the empty case returned above.
           currentCity = p0.poiList[0].city
           locationJson = JSONObject().put("location", p0.address).put("latitude", p0.location.latitude).put("longitude", p0.location.longitude)
       }
    }


    fun fuwei(){
        // Clears every selection flag and refreshes the list. Does nothing when there are no rows.
        if(pioArr.isEmpty() ){
            return
        }
        for (i in 0..pioArr.size-1){//全部清空
            pioArr[i]["isSelct"]="false"
        }

        adapterTableView?.setData(pioArr)
    }
    override fun clickItme(position: Int) {

        // At most one row ends up selected: the clicked row toggles and all others are cleared,
        // e.g. clicking row 2 twice leaves nothing selected.
        for (i in 0..pioArr.size-1){
            if(position == i){
               if (pioArr[i]["isSelct"] == "true"){
                   pioArr[i]["isSelct"] ="false"
               }else{
                   pioArr[i]["isSelct"] = "true"
               }

            }else{
               pioArr[i]["isSelct"] ="false"
           }
        }
        adapterTableView?.setData(pioArr)
         baiduMap?.hideInfoWindow()
        // The position indexes pioArrInfo directly, which depends on the two lists being built in
        // step.
        val pio = pioArrInfo[position]
        locationJson = JSONObject().put("location", pio.address).put("latitude", pio.location.latitude).put("longitude", pio.location.longitude)
    }

    fun cancleSearch(){
        // Leaves search mode: the pin and base-map POIs come back, unlocking lets drags geocode
        // again, and the map zooms to 17.
        pinView?.visibility = View.VISIBLE
        islock = false
        baiduMap?.showMapPoi(true);
        var builders = MapStatus.Builder()
        builders.zoom(17.0F)
        baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builders.build()))
        // Restarting the client gets a new fix, and its reverse geocode rebuilds the nearby-place
        // list.
        locationClient?.start()
    }

    fun startSearchKey(key:String){
        // Searches only in currentCity, asking for up to 50 results per page. Results arrive in
        // onGetPoiResult.
        poiSearch?.searchInCity(PoiCitySearchOption().city(currentCity).keyword(key).pageCapacity(50))

    }
}
