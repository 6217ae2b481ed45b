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

/**
 * Posts the confirmed operation for the record of an AuditTaskActivity, a FormActivity or a
 * ShowRecordActivity. On success the task operations finish the screen with RESULT_OK; every other
 * operation reloads the record instead.
 */
internal class ConfirmUpdateClickListener(private val activity: Activity, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The operation's own submitUrl is used, or the generic record update when it is empty;
        // the four task operations and "fetch" below always override it.
        var url = if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(moduleId)
            else UrlHelper.getNormalUrl(operation.submitUrl)
        if (operation.operationId == "receiveTask") {
            url = UrlHelper.receiveTaskUrl(moduleId)
        } else if (operation.operationId == "refuseTask") {
            url = UrlHelper.refuseTaskUrl(moduleId)
        } else if (operation.operationId == "claimTask") {
            url = UrlHelper.getMyTaskWFClaimTasksUrl()
        } else if (operation.operationId == "cancleClaimTask") {
            url = UrlHelper.getMyTaskWFUnClaimTasksUrl()
        } else if (operation.operationId == "fetch") {
            url = UrlHelper.getCustomerFetchUrl()
        }
        val submitValues = mutableMapOf<String, Any?>()
        // Claiming sends taskIds as bracketed list text, e.g. id "42" becomes "[42]"; unclaiming
        // sends the bare id.
        if (operation.operationId == "claimTask") {
            submitValues["taskIds"] = "[$myTaskWFTaskId]"
        } else if (operation.operationId == "cancleClaimTask") {
            submitValues["taskIds"] = myTaskWFTaskId
        } else if (operation.operationId == "fetch") {
            // "fetch" sends the fixed module "public_customer" and the id as a one-element bracket
            // list (id "42" gives "[42]"), with no operationId or update fields.
            submitValues["moduleId"] = "public_customer"
            submitValues["customers"] = "[$recordId]"
        } else {
            // Other operations post record id, module id, optional menu text and operation id;
            // update-field parameters go in last and replace keys of the same name.
            submitValues["id"] = recordId
            submitValues["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
            if (enterMenuText.isNotEmpty()) {
                submitValues["menuText"] = enterMenuText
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
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    loadFormValues()
                }
            } else {
                // The server's "msg" is preferred; the generic failure text is shown only when it
                // is empty.
                val tipsMessage = result.parseString("msg")
                Global.showMessage(tipsMessage.ifEmpty { LanguagesHelper.errorOperationFailure })
            }
        }
    }

    // The three screens keep the module, menu text, task id and record under their own types.
    private val moduleId: String
        get() = when (activity) {
            is AuditTaskActivity -> activity.moduleId
            is FormActivity -> activity.moduleId
            is ShowRecordActivity -> activity.moduleId
            else -> ""
        }

    private val enterMenuText: String
        get() = when (activity) {
            is AuditTaskActivity -> activity.enterMenuText
            is FormActivity -> activity.enterMenuText
            is ShowRecordActivity -> activity.enterMenuText
            else -> ""
        }

    private val myTaskWFTaskId: String
        get() = when (activity) {
            is AuditTaskActivity -> activity.myTaskWFTaskId
            is FormActivity -> activity.myTaskWFTaskId
            else -> ""
        }

    private val recordId: String
        get() = when (activity) {
            is AuditTaskActivity -> activity.formValues.parseString("id")
            is FormActivity -> activity.formValues.parseString("id")
            is ShowRecordActivity -> activity.recordData.parseString("id")
            else -> ""
        }

    private fun loadFormValues() {
        when (activity) {
            is AuditTaskActivity -> activity.loadFormValues()
            is FormActivity -> activity.loadFormValues()
            is ShowRecordActivity -> activity.loadFormValues()
        }
    }
}
