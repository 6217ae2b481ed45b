/*
 * Continues an edit-data-modify operation once a module lookup finishes, acting as the callback
 * that receives a module that may be null. When a module is present, it posts a request for the
 * data-modify view on a background thread and passes all its constructor values, plus the module,
 * to EditDataModifyCallback.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class AuditTaskOperationEditDataModifyHandler(
        val activity:AuditTaskActivity,
        val waitDialog:WaitDialog,
        val sourceModuleId:String,
        val dataModifyFieldSet:List<*>,
        val operation:OperationModel)
    : ((ModuleModel?) -> Unit) {
    override fun invoke(module:ModuleModel?) {
        // A missing module ends the flow here, so the wait dialog must be closed before the hint
        // is shown.
        if (module == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val requestUrl = UrlHelper.getDataModifyViewUrl()
        val parameters = mapOf("moduleId" to this.sourceModuleId, "clientType" to "mobile")

        // Only JSONObject entries of the field set reach the callback, and elements of any other
        // type are dropped.
        HttpRequestHelper.requestOfBgThreadPost(
                requestUrl, parameters,
                EditDataModifyCallback(
                        activity, waitDialog, sourceModuleId, dataModifyFieldSet.filterIsInstance<JSONObject>(), operation, module))
    }

}
