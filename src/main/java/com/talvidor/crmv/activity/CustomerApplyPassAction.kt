/*
 * Posts an audit request with isPass 1 for the one record shown in the activity. On success it
 * shows a message and reloads the form; otherwise it shows the server's message or a default. It
 * matches CustomerApplyRejectAction except for the isPass value.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

internal class CustomerApplyPassAction(private val activity: ShowRecordActivity, private val operation: OperationModel) : () -> Unit {
    override fun invoke() {
        val url = UrlHelper.getPublicCustomerApplyAuditUrl()
        val params = mutableMapOf<String, Any?>()
        val customer = activity.recordData.parseString("id")
        params["isPass"] = 1
        // The record id is wrapped as a one-item bracketed list, so id 42 is sent as "[42]".
        params["customers"] = "[$customer]"
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
        // menuText is sent only when the activity has one, so an empty value is left out of the
        // request.
        if (activity.enterMenuText.isNotEmpty()) {
            params["menuText"] = activity.enterMenuText
        }
        params["operationId"] = operation.id
        val dialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, json ->
            dialog.dismiss()
            if (success && json.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // The form is reloaded only after the server reports success, so the screen shows
                // the updated record.
                activity.loadFormValues()
            } else {
                var msg = json.parseString("msg")
                // A failure reply without a "msg" shows the generic operation-failure text.
                if (msg.isEmpty()) {
                    msg = LanguagesHelper.errorOperationFailure
                }
                Global.showMessage(msg)
            }
        }
    }
}
