/*
 * Schedules local notifications through the JPush SDK from text content and JSON extras at a given
 * time, and clears every local notification in one call.
 */
package com.talvidor.crmv.helper

import android.content.Context
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushLocalNotification
import org.json.JSONObject
import java.util.Date

object JPushLocalNotificationHelper {

    fun addNotification(context: Context, broadcastTime: Date, content: String, extras: JSONObject) {
        val ln = JPushLocalNotification()
        ln.builderId = 2
        ln.content = content
        ln.extras = extras.toString()
        // The id is the broadcast time in milliseconds, so two notifications for the same
        // millisecond share an id.
        ln.notificationId = broadcastTime.time
        ln.setBroadcastTime(broadcastTime)
        JPushInterface.addLocalNotification(context, ln)
    }

    fun removeAll(context: Context) {
        JPushInterface.clearLocalNotifications(context)
    }
}
