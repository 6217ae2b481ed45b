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

/**
 * Posts the confirmed operation for the current record. On success, receiveTask and refuseTask
 * finish the activity with RESULT_OK. Every other operation reloads the form instead.
 */
internal class ConfirmUpdateClickListener(private val activity: ShowRecordActivity, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(view: View) {
        // URL precedence is the task operations first, then "fetch", then the operation's
        // submitUrl, falling back to updateRecordUrl when submitUrl is empty.
        val url: String = if (operation.operationId == "receiveTask") {
            UrlHelper.receiveTaskUrl(activity.moduleId)
        } else if (operation.operationId == "refuseTask") {
            UrlHelper.refuseTaskUrl(activity.moduleId)
        } else {
            if (operation.operationId == "fetch") {
                UrlHelper.customerFetchUrl
            } else {
                if (operation.submitUrl.isEmpty()) {
                    UrlHelper.updateRecordUrl(activity.moduleId)
                } else {
                    UrlHelper.getNormalUrl(operation.submitUrl)
                }
            }
        }
        val parameters = mutableMapOf<String, Any?>()
        val id = activity.recordData.parseString("id")
        // "fetch" sends a different body: the fixed module "public_customer" and the id as a
        // one-element bracket list (id "42" gives "[42]"). It carries no operationId or update
        // fields.
        if (operation.operationId != "fetch") {
            parameters["id"] = id
            parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
            // menuText is sent only when non-empty.
            if (activity.enterMenuText.isNotEmpty()) {
                parameters["menuText"] = activity.enterMenuText
            }
            parameters["operationId"] = operation.id
            // Added last, so any update field with the same key replaces the value set above.
            parameters.putAll(operation.parseUpdateFieldParameters())
        } else {
            parameters["moduleId"] = "public_customer"
            parameters["customers"] = "[$id]"
        }
        val dialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, json ->
            dialog.dismiss()
            if (success && json.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                val receiveTaskOperationList = listOf("receiveTask", "refuseTask")
                if (receiveTaskOperationList.contains(operation.operationId)) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    activity.loadFormValues()
                }
            } else {
                var msg = json.parseString("msg")
                if (msg.isEmpty()) {
                    msg = LanguagesHelper.errorOperationFailure
                }
                Global.showMessage(msg)
            }
        }
    }
}
