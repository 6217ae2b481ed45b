/*
 * Approves a public-pool customer application for the record open in the form. It posts the
 * approval in a background request, shows the outcome, and reloads the form values on success.
 * invoke only delegates to submit, so the object can be passed where a no-argument function is
 * expected.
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

/**
 * 同意公海客户操作
 */
internal class CustomerApplyAuditAction(private val activity: FormActivity, private val operation: OperationModel) : () -> Unit {
    override fun invoke() {
        submit()
    }

    private fun submit() {
        val url = UrlHelper.getPublicCustomerApplyAuditUrl()
        val parameters = mutableMapOf<String, Any?>()
        parameters["isPass"] = 1
        // The single record id is wrapped in brackets so the server receives a one-element list,
        // for example id 42 becomes "[42]".
        parameters["customers"] = "[${activity.formValues.parseString("id")}]"
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
        // menuText is sent only when the form was entered with a menu text.
        if (activity.enterMenuText.isNotEmpty()) parameters["menuText"] = activity.enterMenuText
        parameters["operationId"] = operation.id

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { successful, result ->
            waitDialog.dismiss()
            if (successful && result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                activity.loadFormValues()
            } else {
                val msg = result.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }
}
