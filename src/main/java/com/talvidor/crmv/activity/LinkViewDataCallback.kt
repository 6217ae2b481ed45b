/*
 * Opens a linked record in FormActivity after the combined view-and-data request made by
 * LinkViewModuleCallback returns. The wait dialog is dismissed first. A failed request, or a
 * viewId the module does not contain, ends with a message. Otherwise the viewData object is passed
 * on as form values.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

internal class LinkViewDataCallback(private val parent: LinkViewModuleCallback,
                                    private val moduleModel: ModuleModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        parent.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        val viewId = data.parseString("viewId")
        if (!moduleModel.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val dataObject = data.parseJSONObject("viewData")
        val intent = Intent(parent.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", parent.moduleID)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", dataObject.toString())
        // Uses the literal request code 1001, the same one LookObjectDataCallback uses, rather
        // than a ShowRecordActivity constant.
        parent.activity.startActivityForResult(intent, 1001)
    }
}
