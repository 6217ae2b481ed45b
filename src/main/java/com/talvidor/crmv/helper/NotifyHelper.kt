/*
 * Sends read and claim requests for notifications, bulletins and tasks, posting several ids as
 * JSON array text, and reports the outcome through a Boolean callback from a background-thread
 * request.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.toJSONArray

object NotifyHelper {

    fun notifyToRead(ids: List<String>, response: (Boolean) -> Unit) {
        // Only the transport result is passed on; unlike the other two calls, the reply's
        // "success" field is not checked.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getNotifyToReadUrl(), mapOf("ids" to ids.toJSONArray().toString())) { success, _ ->
            response(success)
        }
    }

    fun bulletinToRead(id: String, response: (Boolean) -> Unit) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getBulletinToReadUrl(), mapOf("id" to id)) { success, data ->
            response(success && data.parseBoolean("success"))
        }
    }

    /**
     * 批量申请（认领）我的任务：taskIds 为 JSON 数组文本
     */
    fun claimTask(ids: List<String>, response: (Boolean) -> Unit) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getMyTaskWFClaimTasksUrl(), mapOf("taskIds" to ids.toJSONArray().toString())) { success, data ->
            response(success && data.parseBoolean("success"))
        }
    }

}
