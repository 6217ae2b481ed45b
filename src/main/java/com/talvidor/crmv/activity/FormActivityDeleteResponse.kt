/*
 * Handles the reply to the delete POST sent by FormActivityDeleteClickListener, closing the wait
 * dialog first so it is gone on every outcome.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * On success: toast, `deleteCalender()`, broadcast
 * `SCHUDE_CHANGE`, `setResult(RESULT_OK)` for the parent
 * activity, then finish().
 */
class FormActivityDeleteResponse(
    private val listener: FormActivityDeleteClickListener,
    private val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        // Both the transport flag and the server's own success field must be true; a transport
        // success whose body says otherwise falls to the failure branch.
        if (success && data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            Global.showMessage(
                if (msg.isEmpty()) LanguagesHelper.hintOperationSuccess else msg
            )
            listener.activity.deleteCalender()
            val updateCalenderByOppId =
                Intent()
            updateCalenderByOppId.action =
                "SCHUDE_CHANGE"
            listener.activity.sendBroadcast(updateCalenderByOppId)
            // The result is set before finish() so the caller's onActivityResult receives
            // RESULT_OK.
            listener.activity.setResult(Activity.RESULT_OK)
            listener.activity.finish()
        } else {
            // An empty msg falls back to the generic delete-failure text.
            val msg = data.parseString("msg")
            Global.showMessage(
                if (msg.isEmpty()) LanguagesHelper.errorDeleteFailure else msg
            )
        }
    }
}
