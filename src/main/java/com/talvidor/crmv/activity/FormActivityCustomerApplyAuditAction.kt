/*
 * Sends a customer-apply audit request for the record open in a FormActivity as a background POST.
 * A wait dialog stays up until FormActivityCustomerApplyAuditResponse handles the reply.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import java.util.LinkedHashMap

/**
 * Posts the public customer apply audit for the current
 * record with `isPass=2`.
 */
class FormActivityCustomerApplyAuditAction(
    val activity: FormActivity,
    private val operation: OperationModel
) : () -> Unit {
    override fun invoke() {
        val url =
            UrlHelper.getPublicCustomerApplyAuditUrl()
        val requestInfo = LinkedHashMap<String, Any>()
        requestInfo["isPass"] = 2
        // The record id is wrapped in brackets with no quotes, so an id of 15 is sent as [15]; the
        // delete listener quotes its id instead.
        requestInfo["customers"] =
            "[" + activity.formValues.parseString("id") + "]"
        requestInfo["moduleId"] =
            ModuleHelper.getUnderLineModuleId(activity.moduleId)
        // When the activity has no menu text, menuText is left out of the request entirely rather
        // than sent empty.
        if (activity.enterMenuText.isNotEmpty()) {
            requestInfo["menuText"] = activity.enterMenuText
        }
        requestInfo["operationId"] = operation.id
        val waitDialog =
            WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            requestInfo,
            FormActivityCustomerApplyAuditResponse(this, waitDialog)
        )
    }
}
