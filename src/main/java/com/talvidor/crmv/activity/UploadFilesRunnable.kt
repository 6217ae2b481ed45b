/*
 * Uploads the files listed in the field's JSON array and hands the returned list to
 * ActivityResultHandler inside a Message. This way the dialog dismissal and field update run on
 * the handler's thread rather than in the upload callback.
 */
package com.talvidor.crmv.activity

import android.os.Message
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.FileHelper

/**
 * 上传文件线程
 */
internal class UploadFilesRunnable(private val activity: FormActivity
                                   , private val fieldValue: String
                                   , private val handle: ActivityResultHandler) : Runnable {
    override fun run() {
        FileHelper.uploadFiles(activity, fieldValue.toJSONArray().toJSONList()) { newList ->
            val msg = Message.obtain()
            msg.obj = newList
            handle.sendMessage(msg)
        }
    }
}
