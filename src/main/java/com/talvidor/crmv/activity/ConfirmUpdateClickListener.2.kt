package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

internal class ConfirmUpdateClickListener(private val activity: FormActivity, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View) {
        // Defaults to the module update URL or the operation's own URL; the four task operations
        // below replace it.
        var url = if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(activity.moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
        if (operation.operationId == "receiveTask") {
            url = UrlHelper.receiveTaskUrl(activity.moduleId)
        } else if (operation.operationId == "refuseTask") {
            url = UrlHelper.refuseTaskUrl(activity.moduleId)
        } else if (operation.operationId == "claimTask") {
            url = UrlHelper.getMyTaskWFClaimTasksUrl()
        } else if (operation.operationId == "cancleClaimTask") {
            url = UrlHelper.getMyTaskWFUnClaimTasksUrl()
        }

        val parameters = mutableMapOf<String, Any?>()
        // claimTask sends taskIds as a bracketed list, e.g. "[42]", while cancleClaimTask sends
        // the bare id.
        if (operation.operationId == "claimTask") {//待办认领
            parameters["taskIds"] = "[${activity.myTaskWFTaskId}]"
        } else if (operation.operationId == "cancleClaimTask") {//待办取消认领
            parameters["taskIds"] = activity.myTaskWFTaskId
        } else {
            // Other operations identify the record by its form id; the field parameters are added
            // last, so they overwrite any matching key set here.
            parameters["id"] = activity.formValues.parseString("id")
            parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
            if (activity.enterMenuText.isNotEmpty()) parameters["menuText"] = activity.enterMenuText
            parameters["operationId"] = operation.id
            parameters.putAll(operation.parseUpdateFieldParameters())//提交json参数封装
        }
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { successful, result ->
            waitDialog.dismiss()
            if (successful && result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)

                // Task operations close the form with RESULT_OK; any other update keeps the form
                // open and reloads its values.
                if (listOf("receiveTask"
                                , "refuseTask"
                                , "claimTask"
                                , "cancleClaimTask").contains(operation.operationId)) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    activity.loadFormValues()
                }
            } else {
                val msg = result.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }
}
