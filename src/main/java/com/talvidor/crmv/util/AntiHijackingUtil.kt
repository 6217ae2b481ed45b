/*
 * Checks what is in the foreground once a screen of the app has been left, so a caller can tell
 * its own app, the home screen or the recents screen apart from some other app. The three checks
 * are independent of each other. isHome and isReflectScreen both read the top activity of the
 * first task returned by getRunningTasks(1).
 */
package com.talvidor.crmv.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

/**
 * 防界面劫持：页面离开前台后，判断前台是本应用、桌面还是最近任务界面
 */
object AntiHijackingUtil {

    /**
     * 本应用的进程仍在前台
     */
    fun checkActivity(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground.
        return am.runningAppProcesses?.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == context.packageName
        } ?: false
    }

    /**
     * 前台是桌面（任一 HOME 应用）
     */
    fun isHome(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Every installed app that answers the HOME intent counts, not only the default one.
        val homes = context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }
        return topPackageName(context)?.let { homes.contains(it) } ?: false
    }

    /**
     * 前台是最近任务界面（系统界面的 recents）
     */
    fun isReflectScreen(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val top = am.getRunningTasks(1)?.firstOrNull()?.topActivity ?: return false
        // Matches the system UI package together with an activity class name that contains recents
        // in any letter case.
        return top.packageName == "com.android.systemui" && top.className.contains("recents", true)
    }

    private fun topPackageName(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.getRunningTasks(1)?.firstOrNull()?.topActivity?.packageName
    }
}
