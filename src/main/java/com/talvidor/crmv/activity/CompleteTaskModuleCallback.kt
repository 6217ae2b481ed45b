/*
 * Continues the complete-task operation once the module model has been looked up. A null model
 * ends with a "not configured" hint. Otherwise the callback fetches the task's audit conditions by
 * task id, passes them to the model's complete-task view, and opens FormActivity. The wait dialog
 * arrives already shown and is dismissed on every exit path. The form receives the complete-task
 * URL, the task id as JSON submit parameters, operation type 2, and the caller's module, view,
 * menu text and operation id.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

internal class CompleteTaskModuleCallback(private val activity: AuditTaskActivity,
                                        private val waitDialog: WaitDialog,
                                        private val moduleId: String,
                                        private val viewId: String,
                                        private val operation: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(moduleMod: ModuleModel?) {
        if (moduleMod == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val url = UrlHelper.getMyTaskWFFetchAuditConditionUrl()
        val submitValues = mutableMapOf<String, Any?>()
        submitValues["taskId"] = activity.myTaskWFTaskId
        HttpRequestHelper.requestOfBgThreadPost(url, submitValues) mycall@{ success, result ->
            waitDialog.dismiss()
            // Any request failure is reported as the task possibly having been audited already;
            // the body's own "success" flag is not checked here.
            if (!success) {
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)
                return@mycall
            }

            // The view is updated with the fetched conditions before the form is opened.
            moduleMod.setViewOfCompleteTask(result)

            val enterUrl = UrlHelper.getMyTaskWFCompleteTaskUrl()
            val parameters = mapOf("taskId" to activity.myTaskWFTaskId)
            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("ENTER_URL", enterUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)
            intent.putExtra("MY_TASK_WF_TASK_ID", activity.myTaskWFTaskId)
            intent.putExtra("ENTER_MENU_TEXT", activity.enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            // The form is started with plain startActivity, so no result comes back to this
            // screen.
            activity.startActivity(intent)
        }
    }
}
