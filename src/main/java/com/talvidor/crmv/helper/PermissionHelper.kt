/*
 * Checks sets of Android runtime permissions for an activity and, when some are missing, starts
 * the system request for only the missing ones. Each public check passes its fixed set to
 * checkPermissions. A false result means the caller should act later, in
 * onRequestPermissionsResult with the same reqCode.
 */
package com.talvidor.crmv.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * 运行时权限：已授予返回 true；否则向用户申请并返回 false
 */
object PermissionHelper {

    fun checkLocationPermission(activity: Activity?, reqCode: Int): Boolean {
        return checkPermissions(activity, reqCode, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun checkReadAndWriteStoragePermission(activity: Activity?, reqCode: Int): Boolean {
        return checkPermissions(activity, reqCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun checkCallPhonePermission(activity: Activity?, reqCode: Int): Boolean {
        return checkPermissions(activity, reqCode, Manifest.permission.CALL_PHONE)
    }

    fun checkMicrophonePermission(activity: Activity?, reqCode: Int): Boolean {
        return checkPermissions(activity, reqCode, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * A null activity returns false and makes no request. For location, if fine is granted and
     * coarse is not, the dialog asks for coarse alone.
     */
    private fun checkPermissions(activity: Activity?, reqCode: Int, vararg permissions: String): Boolean {
        activity ?: return false
        val denied = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, denied.toTypedArray(), reqCode)
        return false
    }
}
