/*
 * Takes the list of uploaded file records delivered as a Message, closes the wait dialog, and
 * writes that list into the form field as a JSON array string. If fewer records came back than the
 * field listed, it first shows an upload-failure hint with the difference.
 */
package com.talvidor.crmv.activity

import android.os.Handler
import android.os.Message
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 更新文件字段
 */
internal class ActivityResultHandler(private val activity: FormActivity
                                     , private val waitDialog: WaitDialog
                                     , private val fieldValue: String
                                     , private val fieldViewModel: FormFieldViewModel) : Handler() {
    override fun handleMessage(msg: Message) {
        waitDialog.dismiss()
        val newList = msg.obj as List<JSONObject>
        // Example: three entries in fieldValue and two returned records gives a failure hint for 1
        // file.
        if (fieldValue.toJSONArray().length() > newList.size) {
            Global.showMessage(LanguagesHelper.hintFileUploadFailure(fieldValue.toJSONArray().length() - newList.size))
        }
        activity.setFieldValue(fieldViewModel, newList.toJSONArray().toString())
    }
}
