/*
 * Shows one day's route for the logged-in employee on a Baidu map and lets the user pick another
 * date, open a detail screen, or report the current location. onCreate looks up the views and
 * binds the callback lambdas to them. onResume and the date picker callback both call
 * loadEmpLocusData, which posts the day's range to the server, stores the filtered records in
 * empLocusList and then calls refreshBMKMap to redraw markers, polyline and zoom. empLocusList and
 * locusDate are shared with both detail handlers, which serialize them into the Intent.
 * reportLocation creates a LocationHelper on first use and, based on the account's isLocus flag,
 * either hands the fix to EmpLocusService or posts it directly.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringOfDefaultAndDayEndPattern
import com.talvidor.crmv.extents.toStringOfDefaultAndDayStartPattern
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EmpLocusService
import com.talvidor.crmv.viewModels.EmpLocusModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.EmpLocusOperationView
import com.talvidor.crmv.widget.WaitDialog
import java.util.Date

class EmpLocusActivity : Activity() {

    private var titleView: CustomTitleView? = null

    private var operationView: EmpLocusOperationView? = null

    private var bmkMapView: MapView? = null

    private var datePickerView: CustomDatePickerView? = null

    private var locationHelper: LocationHelper? = null

    /**
     * The list is replaced as a whole on each load and stays empty until the first response, so
     * the detail screens can receive an empty JSON array.
     */
    private var empLocusList: List<EmpLocusModel> = emptyList()

    /**
     * Holds the day being shown; onResume reloads this value, so a date picked by the user
     * survives a pause and resume.
     */
    private var locusDate: Date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_emp_locus)
        this.initInjectViews()
        this.initTitleView()
        this.initOperationView()
        this.initBmkMapView()
        this.initDatePickerView()
    }

    override fun onResume() {
        super.onResume()
        // The Baidu MapView has to receive the activity's resume, pause and destroy calls, which
        // is why each lifecycle method forwards to it.
        bmkMapView?.onResume()
        // Runs on every resume, including the first one right after onCreate, so the initial load
        // happens here rather than in onCreate.
        this.loadEmpLocusData(locusDate)
    }

    override fun onPause() {
        bmkMapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        bmkMapView?.onDestroy()
        // After this, late network callbacks find a null map, and the safe calls in refreshBMKMap
        // turn clear, addOverlays and animateMapStatus into no-ops.
        bmkMapView = null
        locationHelper = null
        super.onDestroy()
    }

    /* init views and settings */
    private fun initInjectViews() {
        // The as? casts give null when a view is missing or has another type; every later use goes
        // through ?. so those steps are skipped rather than throwing.
        titleView = this.findViewById(R.id.title_view) as? CustomTitleView
        operationView = this.findViewById(R.id.operation_view) as? EmpLocusOperationView
        bmkMapView = this.findViewById(R.id.bmk_map_view) as? MapView
        datePickerView = this.findViewById(R.id.date_picker_view) as? CustomDatePickerView
    }

    /* init title view */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiEmpLocusEmpRoute(LoginHelper.accountModel.name))
        titleView?.setRightTitle(LanguagesHelper.uiEmpLocusDetail)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    private val titleViewBackHandle = { -> this.onBackPressed() }

    /**
     * Sends each record's raw data as one JSON array string, plus locusDate in the default
     * pattern; unlike the look-details handler it sets no IS_SUMMARY extra.
     */
    private val titleViewRightHandle = { ->
        val intent = Intent(this, EmpLocusDetailsActivity::class.java)
        val dataJson = empLocusList.map { it.data }.toJSONArray().toString()
        intent.putExtra("EMP_LOCI", dataJson)
        intent.putExtra("LOCUS_DATE", locusDate.toStringOfDefaultPattern())
        this.startActivity(intent)
    }

    /* init operation view use handle */
    private fun initOperationView() {
        // Starts at today, which matches the initial value of locusDate.
        operationView?.setDateTitle(Date().toStringOfYMDPattern())
        operationView?.bindReportLocation(operationViewReportLocationHandle)
        operationView?.bindSelectDate(operationViewSelectDateHandle)
        operationView?.bindLookDetails(operationViewLookDetailsHandle)
    }

    private var operationViewReportLocationHandle = { ->
        this.reportLocation()
    }

    private var operationViewSelectDateHandle: () -> Unit = { ->
        datePickerView?.setVisibility(View.VISIBLE)
    }

    /**
     * Passes the same extras as the right-title handler plus IS_SUMMARY set to true.
     */
    private var operationViewLookDetailsHandle = { ->
        val intent = Intent(this, EmpLocusDetailsActivity::class.java)
        intent.putExtra("IS_SUMMARY", true)
        val dataJson = empLocusList.map { it.data }.toJSONArray().toString()
        intent.putExtra("EMP_LOCI", dataJson)
        intent.putExtra("LOCUS_DATE", locusDate.toStringOfDefaultPattern())
        this.startActivity(intent)
    }

    private fun initBmkMapView() {

    }

    /* set up date picker without time selection */
    private fun initDatePickerView() {
        // Only a day is picked; loadEmpLocusData turns it into day-start and day-end strings.
        datePickerView?.hideTimePicker(true)
        datePickerView?.bindSelectedDate(dateViewSubmitDateHandle)
    }

    /**
     * locusDate is stored first so that a later onResume and the detail handlers use the picked
     * day, then the title is updated and the data reloaded.
     */
    private var dateViewSubmitDateHandle: (Date) -> Unit = { date ->
        locusDate = date
        operationView?.setDateTitle(date.toStringOfYMDPattern())
        this.loadEmpLocusData(date)
    }

    /* fetch employee loci data */
    private fun loadEmpLocusData(date: Date) {
        val url = UrlHelper.getLocusEmpLocusInfoUrl()
        // The range covers a single calendar day: the picked date formatted at its start and at
        // its end, for the logged-in account's id.
        val data = mutableMapOf(
                "startDate" to date.toStringOfDefaultAndDayStartPattern(),
                "endDate" to date.toStringOfDefaultAndDayEndPattern(),
                "employee" to LoginHelper.accountModel.id
        )
        // The dialog is dismissed at the start of the callback, so it closes whether the request
        // succeeds or fails.
        val pd = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, data) { success,json ->
            pd.dismiss()
            if (success and json.parseBoolean("success")) {
                val list = json.parseJSONArray("data").toJSONList()
                empLocusList = list.mapNotNull {
                    // Compares the raw "latitude" and "longtitude" strings with a fixed text; a
                    // record where either one matches is dropped, and every other record becomes
                    // an EmpLocusModel.
                    return@mapNotNull if (it.parseString("latitude") != "4.9E-324"
                            && it.parseString("longtitude") != "4.9E-324")
                        EmpLocusModel(it)
                    else null
                }
            } else {
                // On failure the list is cleared, so the map and the detail screens never keep
                // showing the previous day's records.
                Global.showMessage(LanguagesHelper.errorLoadEmpLocusFailure)
                empLocusList = emptyList()
            }
            // Called in both branches, so a failed load also leaves the map cleared.
            refreshBMKMap()
        }
    }

    /* refresh baidu map with empLocus data */
    private fun refreshBMKMap() {
        // 0.0 marks a bound as not yet set; records at exactly 0.0 are skipped below, so they
        // never seed a bound.
        var southLat = 0.0
        var northLat = 0.0
        var eastLng = 0.0
        var westLng = 0.0
        val mapGroup = bmkMapView?.map
        // The map is cleared before the empty check, so an empty list leaves a blank map.
        mapGroup?.clear()
        if (empLocusList.isEmpty()) return
        val points = mutableListOf<LatLng>()
        val options = mutableListOf<OverlayOptions>()
        empLocusList.forEachIndexed { index, empLocus ->
            if (empLocus.latitude == 0.0 || empLocus.longitude == 0.0) return@forEachIndexed
            val point = LatLng(empLocus.latitude, empLocus.longitude)
            // Keeps a running minimum and maximum; for latitudes 31.2, 31.5 and 31.1 this gives
            // south 31.1 and north 31.5.
            southLat = if ((southLat == 0.0) or (southLat > empLocus.latitude))
                empLocus.latitude else southLat
            northLat = if ((northLat == 0.0) or (northLat < empLocus.latitude))
                empLocus.latitude else northLat
            westLng = if ((westLng == 0.0) or (westLng > empLocus.longitude))
                empLocus.longitude else westLng
            eastLng = if ((eastLng == 0.0) or (eastLng < empLocus.longitude))
                empLocus.longitude else eastLng
            /* place points */
            points.add(point)
            /* place start and end marker */
            if (index != 0 && (index != empLocusList.size - 1)) return@forEachIndexed
            // The label is the start or end text followed by the record's startTime as hours and
            // minutes, or nothing when startTime is null; both markers use startTime.
            val startMarkerTitle = (if (index == 0)
                LanguagesHelper.uiEmpLocusStart else LanguagesHelper.uiEmpLocusEnd) +
                    (empLocus.startTime?.toStringOfHmPattern() ?: "")
            val startMarkerImage = if (index == 0)
                R.mipmap.bmk_annotation_start_icon else R.mipmap.bmk_annotation_end_icon
            options.add(MarkerOptions()
                    .position(point)
                    .title(startMarkerTitle)
                    .icon(BitmapDescriptorFactory.fromResource(startMarkerImage)))
        }
        /* add markers */
        if (options.isNotEmpty())
            mapGroup?.addOverlays(options)
        /* draw polyline */
        if (points.size > 1) {
            val polyline = PolylineOptions()
                    .points(points)
                    .width(15)
                    .color(Color.rgb(2, 181, 67))
            mapGroup?.addOverlay(polyline)
        }
        /* zoom to fit marker region */
        if (southLat != 0.0 && westLng != 0.0) {
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(northLat, eastLng))
            builder.include(LatLng(northLat, westLng))
            builder.include(LatLng(southLat, westLng))
            builder.include(LatLng(southLat, eastLng))
            val moveUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build())
            mapGroup?.animateMapStatus(moveUpdate)
        }
    }

    /* report current location */
    private fun reportLocation() {
        Global.showMessage(LanguagesHelper.uiEmpLocusUploadLocation + "...")
        // The helper and its response callback are created once; later taps only restart location.
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper?.bindResponse { json ->
                if (json == null) return@bindResponse
                if (LoginHelper.accountModel.isLocus) {
                    /* start service */
                    Thread {
                        val intent = Intent(this, EmpLocusService::class.java).apply {
                            putExtra("REPORT_LOCUS", true)
                            putExtra("GEO_DATA", json.toString())
                        }
                        // From API 26 onward a background start needs startForegroundService;
                        // older devices use startService. Both receive the REPORT_LOCUS and
                        // GEO_DATA extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.startForegroundService(intent)
                        } else {
                            this.startService(intent)
                        }
                    }.start()
                } else {
                    /* using network */
                    val pd = WaitDialog.showProgressDialog(this, "")
                    val submitUrl = UrlHelper.insertRecordUrl("locus")
                    val submitParams = mutableMapOf<String,Any>()
                    // Every key of the location JSON is copied first, so the device and date
                    // fields added afterwards override any key of the same name.
                    json.toMap().forEach { submitParams[it.key] = it.value }
                    submitParams["mac"] = DeviceHelper.getUniqueIndication(contentResolver)
                    submitParams["model"] = DeviceHelper.getDeviceModel()
                    submitParams["submitDate"] = Date().toStringOfDefaultPattern()
                    // Both dates are the current time, not the selected locusDate.
                    submitParams["locusDate"] = Date().toStringOfDefaultPattern()
                    HttpRequestHelper.requestOfBgThreadPost(submitUrl, submitParams) { success,data ->
                        pd.dismiss()
                        // Only failures are reported; a successful upload does not reload the map.
                        if (!(success and data.parseBoolean("success")))
                            Global.showMessage(LanguagesHelper.errorUploadLocationFailure)
                    }
                }
            }
        }
        // Runs on every tap, including the first one right after the helper is created.
        locationHelper?.startLocation()
    }

}
