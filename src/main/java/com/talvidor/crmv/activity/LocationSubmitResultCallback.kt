/*
 * Reports the outcome of the location update. The wait dialog is dismissed first. A failed
 * request, or a reply whose success flag is not true, shows the server message, or a generic
 * failure text if that message is empty. On success a hint is shown and the form values are
 * reloaded.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class LocationSubmitResultCallback(private val submitListener : LocationSubmitClickListener, private val waitDialog : WaitDialog) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success : Boolean, data : JSONObject) {
        waitDialog.dismiss()

        if (!success || !data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            return
        }

        Global.showMessage(LanguagesHelper.hintOperationSuccess)
        submitListener.activity.loadFormValues()
    }
}
