/*
 * Holds app-wide helpers: four shared date formats (the first reads and writes server times in
 * UTC, the other three use the device's zone), a toast that can be raised from any thread, a
 * great-circle distance in kilometres, a bare progress dialog and a pass-through to EaseUserUtils.
 */
package com.talvidor.crmv

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.hyphenate.easeui.domain.EaseUser
import com.hyphenate.easeui.utils.EaseUserUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 全局共用的提示、日期格式与计算
 */
object Global {
    /** 服务端日期 (UTC) */
    @JvmField
    val UTCFORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    @JvmField
    val DATEFORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    @JvmField
    val DATEFORMATDAY = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    @JvmField
    val DATEFORMATINDAY = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * 提示信息, 可在任意线程调用
     */
    @JvmStatic
    fun showMessage(msg: String?) {
        val context = WbwyApp.getInstance()
        // Toasts are shown from the main looper. Called there, the toast shows at once; from any
        // other thread it is posted to a main-looper Handler and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * 两点间的球面距离(公里)
     */
    @JvmStatic
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radLat1 = Math.toRadians(lat1)
        val radLat2 = Math.toRadians(lat2)
        // Haversine form: a and b are the sines of half the latitude and longitude gaps. Example:
        // (0,0) to (0,1) gives a=0, b≈0.0087265 and an angle of ≈0.0174533 rad, which times
        // 6378.137 is ≈111.32 km.
        val a = Math.sin((radLat1 - radLat2) / 2)
        val b = Math.sin(Math.toRadians(lon1 - lon2) / 2)
        return 2 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b)) * 6378.137
    }

    @JvmStatic
    fun showProgress(context: Context): ProgressDialog {
        // Shows at once with no title or message; the caller keeps the dialog and must dismiss it.
        return ProgressDialog.show(context, null, null)
    }

    @JvmStatic
    fun setUserHearder(username: String, user: EaseUser) {
        EaseUserUtils.setUserInfo(username, user)
    }
}
