/*
 * Schedules local reminders ahead of sign-in and sign-out times fetched from the server.
 * initAdvanceNotice first clears all pending local notifications. Then, only if the account has
 * reminders on, it posts a background request. Each entry of the returned data array becomes an
 * AdvanceNoticeModel, and entries without a parseable date are dropped. addAdvanceNotices moves
 * each date earlier by the account's lead time for that kind, then schedules it with the module
 * type as extra data.
 */
package com.talvidor.crmv.service

import android.content.Context
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JPushLocalNotificationHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import java.util.Date
import org.json.JSONObject

object AdvanceNoticeService {

    fun initAdvanceNotice(context: Context) {
        // Clearing comes before the reminder check, so turning reminders off still removes
        // reminders scheduled earlier.
        JPushLocalNotificationHelper.removeAll(context)
        if (!LoginHelper.accountModel.atdRemind) return
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getAdvanceNoticeUrl(), null) { isSuccess,
                                                                                   data ->
            if (isSuccess && data.parseBoolean("success")) {
                addAdvanceNotices(
                    context,
                    data.parseJSONArray("data").toJSONList().mapNotNull { json ->
                        AdvanceNoticeModel(json).takeIf { it.date != null }
                    })
            }
        }
    }

    private fun addAdvanceNotices(context: Context, modelList: List<AdvanceNoticeModel>) {
        modelList.forEach { model ->
            val ext = JSONObject().apply {
                putAnyOfCrude("moduleId", model.type)
            }
            // Lead minutes become negative milliseconds: a lead of 10 gives -600000, so a 09:00
            // date is sent at 08:50.
            val advTime = -((if (model.isSignIn) {
                LoginHelper.accountModel.atdSignInAdvMinute
            } else {
                LoginHelper.accountModel.atdSignOutAdvMinute
            }) * 60 * 1000).toLong()
            model.date?.let {
                val sendDate = Date(it.time + advTime)
                // Skip notifications that would fire in less than 5 seconds
                if (sendDate.time - Date().time < 5000) return@let
                JPushLocalNotificationHelper.addNotification(
                    context,
                    sendDate,
                    model.content,
                    ext)
            }
        }
    }

    /**
     * An empty content falls back to the generic notification text; a date that fails to parse
     * leaves date null, and the caller filters that entry out.
     */
    private class AdvanceNoticeModel(data: JSONObject) {
        val type = data.parseString("type")
        val isSignIn = data.parseBoolean("isSignIn")
        val date = data.parseString("date").toDateOfServiceFormat()
        val content = data.parseString("content").let {
            if (it.isEmpty()) LanguagesHelper.uiMessageNotificationMessageContent else
                data.parseString("content")
        }
    }
}
