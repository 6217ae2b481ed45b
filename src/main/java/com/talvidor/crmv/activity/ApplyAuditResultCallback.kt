/*
 * Handles the reply to a check made before applying for or auditing a customer. On success it
 * either moves straight to the next step on the activity or first asks the user to confirm a
 * reminder built from the reply. On failure it shows the server's message or a default one. The
 * same three-way choice on the operation id appears in both success paths, so a change to it must
 * be made in both places.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

internal class ApplyAuditResultCallback(
    private val activity: ShowRecordActivity,
    private val waitDialog: WaitDialog,
    private val operation: OperationModel
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, json: JSONObject) {
        // The wait dialog is closed before any branch runs, so it never stays open whatever the
        // outcome.
        waitDialog.dismiss()
        // Both the transport flag and the body's boolean "success" must be true; anything else
        // counts as a failure.
        if (success && json.parseBoolean("success")) {
            val data = json.parseString("data")
            val recoverDays = json.parseString("recoverDays")
            // An empty "data" means there is nothing to confirm. For example, operationId "apply"
            // with applyNeedNote false goes straight to operationCustomerApplyAndAllocationMethod,
            // and any id other than "apply" goes to the audit method.
            if (data.isEmpty()) {
                if (operation.operationId == "apply" && LoginHelper.accountModel.applyNeedNote) {
                    activity.operationCustomerApplyAndAllocationOfPopupInputInfo(operation)
                } else if (operation.operationId == "apply") {
                    activity.operationCustomerApplyAndAllocationMethod(operation)
                } else {
                    activity.operationCustomerApplyAuditMethod(operation)
                }
            } else {
                val msg = LanguagesHelper.remindRecoveryValidateMessage(data, recoverDays)
                val dialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind).setMsg(msg)
                dialog.setNegativeButton(LanguagesHelper.remindCancel) {}
                // Cancel only closes the dialog, while confirm runs the same choice of next step
                // as the empty-data branch.
                dialog.setPositiveButton(LanguagesHelper.remindConfirm) {
                    if (operation.operationId == "apply" && LoginHelper.accountModel.applyNeedNote) {
                        activity.operationCustomerApplyAndAllocationOfPopupInputInfo(operation)
                    } else if (operation.operationId == "apply") {
                        activity.operationCustomerApplyAndAllocationMethod(operation)
                    } else {
                        activity.operationCustomerApplyAuditMethod(operation)
                    }
                }
                dialog.show()
            }
        } else {
            var msg = json.parseString("msg")
            // A failure reply without a "msg" falls back to the generic validation-failure hint.
            if (msg.isEmpty()) {
                msg = LanguagesHelper.hintRecoveryValidateFailed
            }
            Global.showMessage(msg)
        }
    }
}
