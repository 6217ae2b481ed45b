/*
 * Holds the activity, wait dialog, source module id, data-modify field set and operation that the
 * response later reads, so it serves as shared state for the whole data-modify chain.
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

/**
 * Once the module is loaded, requests the data modify view
 * of the source module; [FormActivityEditDataModifyResponse]
 * handles the answer.
 */
class FormActivityEditDataModifyModuleCallback(
    val activity: FormActivity,
    val waitDialog: WaitDialog,
    val sourceModuleId: String,
    val dataModifyFieldSet: List<JSONObject>,
    val operation: OperationModel
) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        // A null module ends the chain at this point, so the wait dialog must be dismissed here;
        // otherwise it stays open until the response dismisses it.
        if (moduleModel == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val url = UrlHelper.getDataModifyViewUrl()
        // The request names sourceModuleId, not the activity's own moduleId.
        val params = mapOf(
            "moduleId" to sourceModuleId,
            "clientType" to "mobile"
        )
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            params,
            FormActivityEditDataModifyResponse(this, moduleModel)
        )
    }
}
