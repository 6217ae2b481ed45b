/*
 * Opens a FormActivity for a linked record once the view-and-data request from
 * FormActivityLinkViewModuleCallback returns. It uses the module id from that callback and the
 * viewId and viewData from the reply.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/**
 * Second link in the link view chain: open the returned
 * view over the returned view data.
 */
class FormActivityLinkViewResponse(
    private val callback: FormActivityLinkViewModuleCallback,
    private val moduleModel: ModuleModel
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        callback.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        val viewId = data.parseString("viewId")
        // The returned viewId must exist in the already-loaded module model; otherwise nothing
        // opens and only a hint is shown.
        if (!moduleModel.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val viewData = data.parseJSONObject("viewData")
        val intent =
            Intent(callback.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", callback.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", viewData.toString())
        // Uses REQUEST_CODE_LOOK_FORM, the same code FormActivityLookObjectDataResponse uses.
        callback.activity.startActivityForResult(intent, FormActivity.REQUEST_CODE_LOOK_FORM)
    }
}
