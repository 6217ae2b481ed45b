package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * On success, re-loads the form values so the form reflects
 * the new state; otherwise shows the server message or a
 * generic failure hint.
 */
class FormActivityCustomerApplyAuditResponse(
    private val action: FormActivityCustomerApplyAuditAction,
    private val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        // Dismissed before branching so the progress dialog closes on every outcome.
        waitDialog.dismiss()
        // Both the transport flag and the body's "success" must be true; on failure a non-empty
        // server "msg" is shown instead of the generic text.
        if (success && data.parseBoolean("success")) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            action.activity.loadFormValues()
        } else {
            val msg = data.parseString("msg")
            Global.showMessage(
                if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg
            )
        }
    }
}
