/*
 * Handles the reply to the delete request sent by DeleteConfirmListener. The wait dialog is
 * dismissed in every case. A failed request or a false success flag shows the server message or a
 * delete-failure text. Success shows the message or a generic success text, then sets RESULT_OK
 * and finishes the activity.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

internal class DeleteResultCallback(private val listener: DeleteConfirmListener,
                                    private val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        if (!success || !data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) {
                LanguagesHelper.errorDeleteFailure
            } else msg)
            return
        }
        val msg = data.parseString("msg")
        Global.showMessage(if (msg.isEmpty()) LanguagesHelper.hintOperationSuccess else msg)

        // RESULT_OK is set before finish() so the caller receives it with the closing activity.
        listener.activity.setResult(Activity.RESULT_OK)
        listener.activity.finish()
    }
}
