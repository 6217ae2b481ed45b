/*
 * Tells whether the device's active network, as the connectivity service reports it, is available.
 */
package com.talvidor.crmv.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network, info is null and the result is false.
        return info?.isAvailable ?: false
    }
}
