/*
 * Handles the title bar's right button. In look mode it shows the operation view. In batch update
 * mode it submits the batch. Otherwise the form is submitted after validation, or, in the case the
 * inner comment names, an action sheet first offers a temporary save or a normal submit.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.helper.LanguagesHelper

internal class TitleRightCallback(val activity : FormActivity) : () -> Unit {

    override fun invoke() {
        // Called before any branch, so a pending quick edit is closed even in look mode.
        activity.endFieldQuickEdit()
        val formOperationType = activity.formOperationType

        if (formOperationType == FormActivity.FormOperationType.LOOK_FORM) {
            activity.operationView?.visibility = View.VISIBLE
        } else if (formOperationType == FormActivity.FormOperationType.BATCH_UPDATE) {
            activity.submitFormOfBatchUpdate()
        } else {
            val moduleModel = activity.moduleModel
            // Offer a temporary save for versioned modules on new or draft (auditState 10) records
            if (moduleModel != null && moduleModel.isHistoryVerses && (formOperationType == FormActivity.FormOperationType.INSERT || activity.formValues.parseInt("auditState") == 10)) {
                val actionSheetDialog = ActionSheetDialog(activity)
                actionSheetDialog.addAction(LanguagesHelper.sheetTempSave, TempSaveSubmitAction(this@TitleRightCallback))
                actionSheetDialog.addAction(LanguagesHelper.operationSubmit, SubmitAction(this@TitleRightCallback))
                actionSheetDialog.show()
            } else {
                activity.submitFormOfValidate()
            }
        }
    }
}
