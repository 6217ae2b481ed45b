/*
 * Runs after the server's recovery check for a customer apply or apply-audit. On success with no
 * overdue customers it continues straight away. Otherwise it asks the user to confirm first. On
 * failure it shows the server's message, or a default hint when that is empty. An operationId of
 * "apply" leads to apply-and-allocate, and any other id leads to apply-audit.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

internal class ApplyAuditCallback(private val activity: FormActivity
                                  , private val waitDialog: WaitDialog
                                  , private val operation: OperationModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(successful: Boolean, result: JSONObject) {
        waitDialog.dismiss()
        // Both the transport result and the body's "success" flag must be true, otherwise the
        // failure branch runs.
        if (successful && result.parseBoolean("success")) {
            val data = result.parseString("data") //超期未跟进的客户
            val recoverDays = result.parseString("recoverDays") //天数
            // An empty data string means there are no overdue customers to warn about, so no
            // dialog is shown.
            if (data.isEmpty()) {
                if (operation.operationId == "apply") {
                    activity.operationCustomerApplyAndAllocationMethod(operation)
                } else {
                    activity.operationCustomerApplyAuditMethod(operation)
                }
            } else {
                val alertDialog = AlertDialog(activity).builder()
                        .setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindRecoveryValidateMessage(data, recoverDays))
                // Cancel does nothing, so the operation is dropped and no further request is sent.
                alertDialog.setNegativeButton(LanguagesHelper.remindCancel, ApplyAuditNoOpListener)
                alertDialog.setPositiveButton(LanguagesHelper.remindConfirm) {
                    if (operation.operationId == "apply") {
                        activity.operationCustomerApplyAndAllocationMethod(operation)
                    } else {
                        activity.operationCustomerApplyAuditMethod(operation)
                    }
                }
                alertDialog.show()
            }
        } else {
            val msg = result.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) LanguagesHelper.hintRecoveryValidateFailed else msg)
        }
    }
}
