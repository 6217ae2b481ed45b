/*
 * Continues the complete-task operation once a module model is available. Without a model it stops
 * with a "not configured" hint. Otherwise it asks the server for the task's audit condition, then
 * opens a new form screen that submits the completion. The wait dialog passed in is dismissed on
 * each path.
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

internal class OperationCompleteTaskCallback(private val activity: FormActivity
                                             , private val waitDialog: WaitDialog
                                             , private val moduleID: String
                                             , private val viewID: String
                                             , private val operation: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(model: ModuleModel?) {
        if (model == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        //检查审核状态
        val url = UrlHelper.getMyTaskWFFetchAuditConditionUrl()
        val parameters = mutableMapOf<String, Any?>("taskId" to activity.myTaskWFTaskId)
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { successful, result ->
            waitDialog.dismiss()
            if (successful) {//执行
                // Applies the audit-condition response to the model before the new form screen is
                // started.
                model.setViewOfCompleteTask(result)

                val operationUrl = UrlHelper.getMyTaskWFCompleteTaskUrl()
                val operationInfo = mapOf("taskId" to activity.myTaskWFTaskId)

                // The new screen receives the complete-task URL and a JSON body holding the task
                // id, for example {"taskId":"T1"}. It also receives form operation type 2, the
                // current menu text and the operation id.
                val mIntent = Intent(activity, FormActivity::class.java)
                mIntent.putExtra("MODULE_ID", moduleID)
                mIntent.putExtra("VIEW_ID", viewID)
                mIntent.putExtra("ENTER_URL", operationUrl)
                mIntent.putExtra("ENTER_SUBMIT_PARAMETERS", operationInfo.toJSONObject().toString())
                mIntent.putExtra("FORM_OPERATION_TYPE", 2)
                mIntent.putExtra("MY_TASK_WF_TASK_ID", activity.myTaskWFTaskId)
                mIntent.putExtra("ENTER_MENU_TEXT", activity.enterMenuText)
                mIntent.putExtra("ENTER_OPERATION_ID", operation.id)
                activity.startActivity(mIntent)
            } else {
                // Any failed request is reported as the task possibly being audited already, and
                // the response body is not read.
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)
            }
        }
    }
}
