/*
 * Runs a foreground service that posts employee positions as locus records. A start intent can
 * carry one ready-made position to report once, or a list of attendance sites that starts periodic
 * location. Each periodic fix inside the account's locus time window is uploaded with a flag for
 * whether it lies outside every site. Both paths end in uploadLocus, which posts in the background
 * and publishes the address on the event bus. The locationClient field holds the tracking state
 * and also decides whether a one-off report stops the service.
 */
package com.talvidor.crmv.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject
import java.util.Date

/**
 * 员工轨迹上报服务。
 * - REPORT_LOCUS + GEO_DATA：上报一次给定的定位结果（LocationHelper 的结果 JSON）。
 * - ATD_SITE_DATA：考勤地点数组，开始周期定位，在账号的 locusStartTime～locusEndTime 内上报轨迹，
 *   不在任何地点的 maxDistance 范围内时 outOfWorkSpace 为 true。
 * 每次上报都以 UPDATE_LOCATION 发出地址。
 */
class EmpLocusService : Service() {

    companion object {
        private const val CHANNEL_ID = "emp_locus"
        private const val NOTIFICATION_ID = 1101
        /**
         * Five minutes in milliseconds: 5 * 60 * 1000 = 300000, used as the location scan span.
         */
        private const val SCAN_SPAN = 5 * 60 * 1000
    }

    /**
     * Non-null while periodic tracking runs; startTracking checks it to avoid a second client, and
     * onDestroy clears it.
     */
    private var locationClient: LocationClient? = null

    /**
     * Each site is read for latitude, longtitude and maxDistance by isOutOfWorkSpace at every fix.
     */
    private var siteList: List<JSONObject> = listOf()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every start, whatever extras the intent has, so the service is always in
        // the foreground.
        startForegroundOfNotification()

        // A new site list replaces the old one even when tracking already runs; startTracking then
        // returns early, and the running listener reads the new list at its next fix.
        intent?.getStringExtra("ATD_SITE_DATA")?.let {
            siteList = it.toJSONArray().toJSONList()
            startTracking()
        }

        if (intent?.getBooleanExtra("REPORT_LOCUS", false) == true) {
            // A one-off report is never flagged as out of work space and is not checked against
            // the locus time window.
            uploadLocus((intent.getStringExtra("GEO_DATA") ?: "").toJSONObject(), false)
            // A one-off report ends the service unless tracking keeps it running.
            if (locationClient == null) stopSelf(startId)
        }
        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping the client ends the periodic fixes, so no location callback uploads after
        // destruction.
        locationClient?.stop()
        locationClient = null
        super.onDestroy()
    }

    private fun startForegroundOfNotification() {
        // Notification channels exist only from O; on older systems NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, LanguagesHelper.uiEmpLocusUploadLocation, NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(LanguagesHelper.uiEmpLocusUploadLocation)
                .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun startTracking() {
        if (locationClient != null) return
        val option = LocationClientOption()
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.coorType = "bd09ll"
        option.openGps = true
        // A fix is delivered about every 300000 ms, with address and location description
        // requested so a text address can be reported.
        option.scanSpan = SCAN_SPAN
        option.setIsNeedLocationDescribe(true)
        option.setIsNeedAddress(true)

        locationClient = LocationClient(applicationContext).apply {
            setLocOption(option)
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(bdLocation: BDLocation?) {
                    // A null location, or one whose latitude equals Double.MIN_VALUE, is dropped
                    // without upload.
                    if (bdLocation == null || bdLocation.latitude == java.lang.Double.MIN_VALUE) return
                    // Fixes outside the time window are discarded, but the client keeps running,
                    // so uploads resume when the window opens again.
                    if (!isInLocusTime()) return
                    var address = bdLocation.addrStr
                    // Falls back to the location description when no address text came back.
                    if (address.isNullOrEmpty()) address = bdLocation.locationDescribe
                    val geo = JSONObject()
                    geo.putAnyOfCrude("location", address)
                    geo.putAnyOfCrude("latitude", bdLocation.latitude)
                    geo.putAnyOfCrude("longtitude", bdLocation.longitude)
                    geo.putAnyOfCrude("provinceText", bdLocation.province)
                    geo.putAnyOfCrude("cityText", bdLocation.city)
                    uploadLocus(geo, isOutOfWorkSpace(bdLocation.latitude, bdLocation.longitude))
                }
            })
            start()
        }
    }

    /**
     * "HH:mm" 文本比较；未设置的一端不限制
     */
    private fun isInLocusTime(): Boolean {
        // Example: with start 08:30 and end 18:00, now 07:59 fails the first test and 12:15 passes
        // both. This works while both sides use the same zero-padded form. A window such as 22:00
        // to 06:00 never matches.
        val now = Date().toStringOfHmPattern()
        val start = LoginHelper.accountModel.locusStartTime
        val end = LoginHelper.accountModel.locusEndTime
        return (start.isEmpty() || now >= start) && (end.isEmpty() || now <= end)
    }

    private fun isOutOfWorkSpace(latitude: Double, longitude: Double): Boolean {
        // With no sites, every fix counts as inside the work space.
        if (siteList.isEmpty()) return false
        return siteList.none {
            // A fix is out only when it is beyond every site. The distance is multiplied by 1000
            // before the comparison, so a distance of 0.25 becomes 250 and falls inside a
            // maxDistance of 300.
            Global.getDistance(latitude, longitude, it.parseDouble("latitude"), it.parseDouble("longtitude")) * 1000 <= it.parseDouble("maxDistance")
        }
    }

    /**
     * 与 EmpLocusActivity 直接上报相同的参数，另加 outOfWorkSpace
     */
    private fun uploadLocus(geo: JSONObject, outOfWorkSpace: Boolean) {
        // Geo keys are copied first, so the fixed keys set below overwrite any key with the same
        // name.
        val submitParams = mutableMapOf<String, Any?>()
        geo.toMap().forEach { submitParams[it.key] = it.value }
        submitParams["mac"] = DeviceHelper.getUniqueIndication(contentResolver)
        submitParams["model"] = DeviceHelper.getDeviceModel()
        submitParams["submitDate"] = Date().toStringOfDefaultPattern()
        submitParams["locusDate"] = Date().toStringOfDefaultPattern()
        submitParams["outOfWorkSpace"] = outOfWorkSpace
        // A transport failure, or a response whose success flag is not true, shows an error
        // message; nothing retries the upload.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.insertRecordUrl("locus"), submitParams) { success, data ->
            if (!(success && data.parseBoolean("success")))
                Global.showMessage(LanguagesHelper.errorUploadLocationFailure)
        }
        // The event is posted at once, before the upload result is known, with the location text
        // as its address.
        val content = JSONObject()
        content.putAnyOfCrude("address", geo.parseString("location"))
        EventBusService.post(EventBusMessage(EventBusMessageType.UPDATE_LOCATION, content))
    }
}
