/*
 * Asks the user to confirm submitting the audit named by the title, then posts the caller's
 * parameters plus the activity's task id to the workflow complete-task URL. Being a function type,
 * the handler can be passed wherever a (parameters, title) callback is expected. A progress dialog
 * covers the request. On failure the server "msg" or a generic failure text is shown and the
 * screen stays open. On success a hint is shown and the activity finishes with RESULT_OK.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

internal class AuditViewSubmitAuditHandler(private val activity: AuditTaskActivity) : (Map<String, @JvmWildcard Any>, String) -> Unit {
    override fun invoke(parameters: Map<String, Any>, title: String) {
        val message = LanguagesHelper.remindCustomConfirmMessage(title)

        val alertDialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind).setMsg(message)
        alertDialog.setNegativeButton(LanguagesHelper.remindCancel, ConfirmUpdateNoOpClickListener)
        alertDialog.setPositiveButton(LanguagesHelper.remindConfirm) { 
            val url = UrlHelper.getMyTaskWFCompleteTaskUrl()
            // The map is copied before taskId is added, so the caller's map is left as it was; a
            // taskId already in parameters is replaced by the activity's.
            val submitValues = parameters.toMutableMap()
            submitValues["taskId"] = activity.myTaskWFTaskId

            val waitDialog = WaitDialog.showProgressDialog(activity, "")
            HttpRequestHelper.requestOfBgThreadPost(url, submitValues) mycall@{ success, result ->
                waitDialog.dismiss()
                // A transport failure and a response whose "success" is false are treated the same
                // way.
                if (!success || !result.parseBoolean("success")) {
                    val tipsMessage = result.parseString("msg")
                    Global.showMessage(tipsMessage.ifEmpty { LanguagesHelper.errorSubmitFailure })
                    return@mycall
                }

                Global.showMessage(LanguagesHelper.hintSubmitSuccess)

                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
        alertDialog.show()
    }
}
