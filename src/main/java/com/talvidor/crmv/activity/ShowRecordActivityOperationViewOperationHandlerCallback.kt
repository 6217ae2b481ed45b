/*
 * Runs after an operation check finishes: it closes the wait dialog and, if the check returned
 * true, shows a reminder dialog offering cancel or refresh instead of running the operation.
 * Otherwise it picks the activity method for the operation in three stages: by operation type when
 * enableMobile is set, then by an id ending in datamodifyrequest, then by exact id. Each stage
 * returns once it applies, and unmatched types or ids do nothing.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

class ShowRecordActivityOperationViewOperationHandlerCallback(
    val handler: ShowRecordActivityOperationViewOperationHandler,
    val waitDialog: WaitDialog, val operation: OperationModel
) : (Boolean) -> Unit
{
    override fun invoke(it: Boolean)
    {
        // The wait dialog is closed before either branch, so it goes away whatever the result is.
        waitDialog.dismiss()
        // A true result stops here without running the operation; only the Refresh button acts,
        // reloading the form values, while Cancel uses the no-op listener.
        if (it)
        {
            val dialog = AlertDialog(handler.activity)
                .builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindOperationIsDisabledMessage)
            dialog.setNegativeButton(
                LanguagesHelper.remindCancel,
                ShowRecordActivityNoOpClickListener
            )
            dialog.setPositiveButton(LanguagesHelper.remindRefresh, object : View.OnClickListener
            {
                override fun onClick(v: View?)
                {
                    handler.activity.loadFormValues()
                }

            })
            dialog.show()
            return
        }

        // When enableMobile is set, dispatch goes by optType alone and returns even for unhandled
        // types, so the id-based stages below are never reached for such operations.
        if (operation.enableMobile)
        {
            when (operation.optType)
            {
                OperationModel.OperationType.UPDATE -> handler.activity.operationUpdateMethod(
                    operation
                )

                OperationModel.OperationType.CONFIRM -> handler.activity.operationConfirmUpdateMethod(
                    operation
                )

                OperationModel.OperationType.ADD, OperationModel.OperationType.COPY
                -> handler.activity.operationInsertAndCopyMethod(operation)

                OperationModel.OperationType.OCR -> handler.activity.operationOCRMethod(operation)
                OperationModel.OperationType.OUT_PAGE -> handler.activity.operationOutPageMethod(
                    operation
                )

                else ->
                {

                }
            }
            return
        }

        // Case-insensitive suffix test: for example an id of "CustDataModifyRequest" lowercases to
        // end with datamodifyrequest and goes to operationDataModifyMethod; a null id fails the ==
        // true check and falls through.
        if (operation.operationId?.lowercase()
                ?.endsWith("datamodifyrequest") == true
        )
        {
            handler.activity.operationDataModifyMethod(operation)
            return
        }

        // Matching here is exact and case-sensitive, unlike the suffix test above, so
        // "commentList" matches but "commentlist" does not; several ids share a handler, e.g.
        // follow, revisit, feedback, financeincome and createfareclaims all go to
        // operationInsertAndCopyMethod, and a null or unknown id does nothing.
        when (operation.operationId)
        {
            "allocate" -> handler.activity.operationSelectRecordMethod(operation)
            "location" -> handler.activity.operationLocationMethod(operation)
            "complete", "update" ->
                handler.activity.operationUpdateMethod(operation)

            "task" -> handler.activity.operationTaskMethod(operation)
            "apply", "applyaudit" -> handler.activity.operationApplyAndApplyAuditMethod(operation)
            "commentList" -> handler.activity.operationCommentListMethod(operation)
            "delete" -> handler.activity.operationDeleteMethod(operation)
            "lookObjectData" -> handler.activity.operationLookObjectDataMethod(operation)
            "editDataModify" -> handler.activity.operationEditDataModifyMethod(operation)
            "follow" -> handler.activity.operationInsertAndCopyMethod(operation)
            "signout" -> handler.activity.operationOutsideRecordMethod(operation)
            "printmodel", "exportbjdc", "exportnbbj", "exportpjqd" ->
                handler.activity.operationPrintModelMethod(operation
            )

            "linkview" -> handler.activity.operationLinkViewMethod(operation)
            "financeincome" -> handler.activity.operationInsertAndCopyMethod(operation)
            "share" -> handler.activity.operationShareMethod(operation)
            "revisit" -> handler.activity.operationInsertAndCopyMethod(operation)
            "recover" -> handler.activity.operationRecoverMethod(operation)
            "reach", "depart", "sign" -> handler.activity.operationOutsideRecordMethod(operation)
            "photo" -> handler.activity.operationPhotographMethod(operation)
            "auditchart" -> handler.activity.operationAuditProcessChartMethod(operation)
            "transfer" -> handler.activity.operationTransferMethod(operation)
            "transportLocus" -> handler.activity.operationTransportLocusMethod(operation)
            "allocation" -> handler.activity.operationAllocationMethod(operation)
            "review" -> handler.activity.operationReviewMethod(operation)
            "createfareclaims" -> handler.activity.operationInsertAndCopyMethod(operation)
            "receiveTask", "refuseTask", "fetch" -> handler.activity.operationConfirmUpdateMethod(operation)
            "feedback" -> handler.activity.operationInsertAndCopyMethod(operation)

            else ->
            {

            }
        }

    }

}
