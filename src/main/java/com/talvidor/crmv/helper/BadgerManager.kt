package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent

/**
 * 桌面图标角标（数量由调用方保存在 SharedPreferences "GG_BadgerNum"）
 */
object BadgerManager {

    /**
     * 以启动器角标广播显示 num（0 即清除）
     */
    @JvmStatic
    fun setBadgeNum1(context: Context?, num: Int) {
        val ctx = context ?: return
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", num)
        intent.putExtra("badge_count_package_name", ctx.packageName)
        intent.putExtra("badge_count_class_name", launcher.className)
        ctx.sendBroadcast(intent)
    }
}
