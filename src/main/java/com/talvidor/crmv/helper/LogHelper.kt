/*
 * Exposes a logInfo entry point whose body is empty, so calls to it have no effect.
 */
package com.talvidor.crmv.helper

import android.content.Context
import java.util.concurrent.Executors

object LogHelper {

    private val logThread = Executors.newSingleThreadExecutor()

    // 当前不记录日志
    fun logInfo(context: Context, tag: String, msg: String) {
    }

}
