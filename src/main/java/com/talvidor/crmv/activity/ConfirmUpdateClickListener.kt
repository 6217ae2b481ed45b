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
import org.json.JSONObject

internal class ConfirmUpdateClickListener(private val activity: AuditTaskActivity, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The operation's own submitUrl is used, or the generic record update when it is empty;
        // the four task operations below always override it.
        var url = if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(activity.moduleId)
            else UrlHelper.getNormalUrl(operation.submitUrl)
        if (operation.operationId == "receiveTask") {
            url = UrlHelper.receiveTaskUrl(activity.moduleId)
        } else if (operation.operationId == "refuseTask") {
            url = UrlHelper.refuseTaskUrl(activity.moduleId)
        } else if (operation.operationId == "claimTask") {
            url = UrlHelper.myTaskWFClaimTasksUrl
        } else if (operation.operationId == "cancleClaimTask") {
            url = UrlHelper.myTaskWFUnClaimTasksUrl
        }
        val submitValues = mutableMapOf<String, Any?>()
        // Claiming sends taskIds as bracketed list text, e.g. id "42" becomes "[42]"; unclaiming
        // sends the bare id.
        if (operation.operationId == "claimTask") {
            submitValues["taskIds"] = "[${activity.myTaskWFTaskId}]"
        } else if (operation.operationId == "cancleClaimTask") {
            submitValues["taskIds"] = activity.myTaskWFTaskId
        } else {
            // Other operations post record id, module id, optional menu text and operation id;
            // update-field parameters go in last and replace keys of the same name.
            submitValues["id"] = activity.formValues.parseString("id")
            submitValues["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
            if (activity.enterMenuText.isNotEmpty()) {
                submitValues["menuText"] = activity.enterMenuText
            }
            submitValues["operationId"] = operation.id
            submitValues.putAll(operation.parseUpdateFieldParameters())
        }
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, submitValues) { success, result: JSONObject ->
            waitDialog.dismiss()
            if (success && result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // Task operations end the screen with RESULT_OK; all other operations reload the
                // form to show the updated record.
                if (operation.operationId in arrayOf("receiveTask",
                        "refuseTask",
                        "claimTask",
                        "cancleClaimTask")) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    activity.loadFormValues()
                }
            } else {
                // The server's "msg" is preferred; the generic failure text is shown only when it
                // is empty.
                val tipsMessage = result.parseString("msg")
                Global.showMessage(tipsMessage.ifEmpty { LanguagesHelper.errorOperationFailure })
            }
        }
    }
}
