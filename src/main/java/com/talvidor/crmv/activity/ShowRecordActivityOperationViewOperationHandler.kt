/*
 * Runs for an OperationModel of the record screen. It shows a wait dialog, then runs the
 * operation's isForbiddenOfService check on the activity's recordData, passing
 * ShowRecordActivityOperationViewOperationHandlerCallback the dialog and the operation.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.widget.WaitDialog

class ShowRecordActivityOperationViewOperationHandler(val activity: ShowRecordActivity) :
    (OperationModel) -> Unit
{
    override fun invoke(it: OperationModel)
    {
        // The callback dismisses this dialog once the forbidden check answers.
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        it.isForbiddenOfService(
            activity.recordData,
            ShowRecordActivityOperationViewOperationHandlerCallback(this, waitDialog, it)
        )
    }

}
