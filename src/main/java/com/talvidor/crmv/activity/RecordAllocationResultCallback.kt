/*
 * Handles the recovery check reply that comes before an apply-and-allocation operation. The wait
 * dialog is dismissed first. A failed request or a false success flag shows the server message, or
 * a validation-failed text if that message is empty. An empty data string runs the operation at
 * once. Otherwise a prompt asks the user to confirm: cancel does nothing, and confirm runs the
 * operation through RecordAllocationConfirmListener.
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

internal class RecordAllocationResultCallback(val activity : FormActivity, val waitDialog : WaitDialog, val operation : OperationModel, val record: JSONObject) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success : Boolean, data : JSONObject) {
        waitDialog.dismiss()
        if (!success || !data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) LanguagesHelper.hintRecoveryValidateFailed else msg)
            return
        }

        val recover = data.parseString("data")
        // recoverDays is read here but used only in the prompt text.
        val days = data.parseString("recoverDays")
        if (recover.isEmpty()) {
            activity.operationCustomerApplyAndAllocationMethod(operation, record)
            return
        }

        // Ask the user to confirm before applying for a record that is pending recovery
        val getDialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindRecoveryValidateMessage(recover, days))
        getDialog.setNegativeButton(LanguagesHelper.remindCancel, FormActivitySelectedRecordAllocationNoOpListener)
        // The listener reads the operation and record back from this callback's fields.
        getDialog.setPositiveButton(LanguagesHelper.remindConfirm, RecordAllocationConfirmListener(this))
        getDialog.show()
    }
}
