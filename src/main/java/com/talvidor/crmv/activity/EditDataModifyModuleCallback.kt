/*
 * First step of the data-modify edit flow: it receives the data-modify module model and asks the
 * server for the data-modify view of the source module. Activity, wait dialog, source module id,
 * extra field set and operation stay public so EditDataModifyDataCallback can read them when the
 * view reply arrives.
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

internal class EditDataModifyModuleCallback(val activity: ShowRecordActivity,
                                            val waitDialog: WaitDialog,
                                            val sourceModuleId: String,
                                            val dataModifyFieldSet: List<JSONObject>,
                                            val operation: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(dataModifyModule: ModuleModel?) {
        // The wait dialog is dismissed here only on this early exit; otherwise it stays open until
        // EditDataModifyDataCallback dismisses it.
        if (dataModifyModule == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val dataModifyViewUrl = UrlHelper.getDataModifyViewUrl()
        val parameters: Map<String, Any?> = mapOf(
                Pair("moduleId", sourceModuleId),
                Pair("clientType", "mobile")
                )
        // The module model is handed on so the next step can resolve the returned viewId against
        // it.
        HttpRequestHelper.requestOfBgThreadPost(dataModifyViewUrl, parameters, EditDataModifyDataCallback(this, dataModifyModule))
    }
}
