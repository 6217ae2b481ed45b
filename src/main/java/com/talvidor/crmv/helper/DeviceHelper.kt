/*
 * Gathers device and app facts and converts between dp and pixels. The device id, model and app
 * version are computed on first request and cached in the object's fields for the life of the
 * process. A null or empty cached value triggers a fresh lookup.
 */
package com.talvidor.crmv.helper

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.provider.Settings

object DeviceHelper {
    private var uniqueID: String? = null
    private var deviceMod: String? = null
    private var appVer: String? = null
    var batteryPercent: String? = null//电池电量

    /**
     * 将dp转化成像素
     */
    fun getPixel(context: Context, dpValue: Float): Int {
        // Truncates toward zero: 10dp at density 2.75 gives 27.5, returned as 27.
        val scale = getDensity(context)
        return (dpValue * scale).toInt()
    }

    /**
     * 将像素转换成dp
     */
    fun getDensityPixel(context: Context, pixValue: Int): Float {
        val scale = getDensity(context)
        return pixValue / scale
    }

    private fun getDensity(context: Context): Float {
        val resource = context.resources
        val displayMetrics = resource.displayMetrics
        return displayMetrics.density
    }

    fun getWidth(context: Context): Float {
        val resource = context.resources
        val displayMetrics = resource.displayMetrics
        // The screen width is expressed in dp, not in pixels.
        return displayMetrics.widthPixels / displayMetrics.density
    }

    fun getWidthPixels(context: Context): Int {
        val resource = context.resources
        val displayMetrics = resource.displayMetrics
        return displayMetrics.widthPixels
    }

    fun getUniqueIndication(resolver: ContentResolver): String {
        if (uniqueID == null || uniqueID == "") {
            uniqueID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
            // Joins ANDROID_ID and Build.SERIAL with a hyphen; every later call returns the cached
            // string.
            uniqueID += "-" + Build.SERIAL
        }
        return uniqueID!!
    }

    fun getDeviceModel(): String {
        if (deviceMod == null || deviceMod == "") {
            deviceMod = Build.BRAND + "&" + Build.MODEL
        }
        return deviceMod!!
    }

    fun getAppVersion(context: Context): String {
        if (appVer == null || appVer!!.isEmpty()) {
            // versionName can be null; then an empty string is returned, and the lookup runs again
            // on the next call.
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
        }
        return appVer ?: ""
    }

    fun startVibrator(context: Context) {
        // Vibrates for 2000 ms; nothing happens when the service is not a Vibrator.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.vibrate(2000)
    }
}
