/*
 * Handles the server reply to a recovery validation check before a customer is applied for and
 * allocated. The wait dialog is always dismissed first, and any failure shows the server message
 * or a fallback text. On success, an empty data field lets allocation run at once; otherwise a
 * reminder dialog shows the recovery text and remaining days, and only its confirm button, through
 * AllocationConfirmListener, triggers the same allocation.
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

internal class AllocationResultCallback(val activity: ShowRecordActivity,
                                        val waitDialog: WaitDialog,
                                        val operation: OperationModel,
                                        val record: JSONObject) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        // A transport failure and a reply whose success flag is false both end here; an empty msg
        // falls back to the localized text.
        if (!success || !data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) {
                LanguagesHelper.hintRecoveryValidateFailed
            } else msg)
            return
        }
        //recoverDays--距离客户被回收前的有效天数
        val recovery = data.parseString("data")
        val recoverDays = data.parseString("recoverDays")
        // An empty data value means there is nothing to warn about, so allocation proceeds without
        // asking.
        if (recovery.isEmpty()) {
            activity.operationCustomerApplyAndAllocationMethod(operation, record)
        } else {
            val dialog = AlertDialog(activity).builder()
                    .setTitle(LanguagesHelper.remindRemind)
                    .setMsg(LanguagesHelper.remindRecoveryValidateMessage(recovery, recoverDays))
            dialog.setNegativeButton(LanguagesHelper.remindCancel, AllocationNoOpListener)
            // The listener gets this whole callback so it can read activity, operation and record
            // when the button is pressed.
            dialog.setPositiveButton(LanguagesHelper.remindConfirm, AllocationConfirmListener(this))
            dialog.show()
        }
    }
}
