/*
 * Handles the result of a check on whether a left-swipe operation is disabled for one record. It
 * closes the wait dialog, then either warns the user or hands the operation and record to one of
 * the ListActivity2 methods. A disabled operation shows a dialog that offers cancel or refresh. An
 * enabled mobile operation is routed by its optType, and any other operation is routed by its
 * operationId. The batch methods receive the single record wrapped in a one-element list.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

import org.json.JSONObject

class LeftSwipeOperationLambda(
    private val activity: ListActivity2,
    private val waitDialog: WaitDialog,
    private val operation: OperationModel,
    private val record: JSONObject
) : (Boolean) -> Unit {
    override fun invoke(isDisabled: Boolean) {
        // The dialog is closed first on every path, so a branch that matches nothing still leaves
        // the screen usable.
        waitDialog.dismiss()
        if(isDisabled){
            val dialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindOperationIsDisabledMessage)
            dialog.setNegativeButton(LanguagesHelper.remindCancel,LeftSwipeNoOpClickListener)
            dialog.setPositiveButton(LanguagesHelper.remindRefresh,LeftSwipeRefreshClickListener(activity))
            dialog.show()
        }else if (operation.enableMobile){
            // OperationType values not listed here fall through to the empty else, and nothing
            // happens.
            when (operation.optType) {
                OperationModel.OperationType.UPDATE -> {
                    activity.leftSwipeOperationUpdateMethod(operation, record)
                }
                OperationModel.OperationType.CONFIRM -> {
                    activity.leftSwipeOperationConfirmUpdateMethod(operation, record)
                }
                OperationModel.OperationType.OUT_PAGE -> {
                    activity.leftSwipeOperationOutPageMethod(operation, record)
                }
                // ADD and COPY share one handler, and the operation passed along still carries its
                // own optType.
                OperationModel.OperationType.ADD, OperationModel.OperationType.COPY -> {
                    activity.leftSwipeOperationInsertAndCopyMethod(operation, record)
                }
                OperationModel.OperationType.OCR -> {
                    activity.leftSwipeOperationOCRMethod(operation, record)
                }
                else -> {}
            }
        }else{
            // Operations without a mobile configuration are dispatched by their id
            when (operation.operationId) {
                "follow", "feedback", "revisit", "createfareclaims", "financeincome" -> {
                    activity.leftSwipeOperationInsertAndCopyMethod(operation, record)
                }
                "refuseTask", "receiveTask", "fetch", "claimTask", "cancleClaimTask" -> {
                    activity.leftSwipeOperationConfirmUpdateMethod(operation, record)
                }
                "update","complete" -> {
                    activity.leftSwipeOperationUpdateMethod(operation, record)
                }
                "completeTask"->{
                    // Batch handlers take a list, so the single swiped record is wrapped with
                    // listOf. An id that matches no branch does nothing.
                    activity.batchOperationCompleteTaskMethod(operation,listOf(record))
                }
                "delete" -> {
                    activity.batchOperationDeleteMethod(operation,listOf(record))
                }
                "sign", "reach", "depart", "signout"->{
                    activity.batchOperationOutsideRecordMethod(operation,listOf(record))
                }
            }
        }
    }
}
