/*
 * Its moduleId, activity and wait dialog are read later by FormActivityLinkViewResponse, which
 * opens the form; the wait dialog stays shown across both steps.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import java.util.LinkedHashMap

/**
 * First link in the link view chain: now we have the module
 * metadata; fetch the view + data for `linkId`.
 */
class FormActivityLinkViewModuleCallback(
    val activity: FormActivity,
    val waitDialog: WaitDialog,
    val moduleId: String,
    private val linkId: String
) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        // A null module means no second request follows, so the dialog must be dismissed here or
        // it would stay on screen.
        if (moduleModel == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val url = UrlHelper.getGetViewAndDataUrl()
        val params = LinkedHashMap<String, Any>()
        params["moduleId"] = moduleId
        params["id"] = linkId
        params["isMobile"] = true
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            params,
            FormActivityLinkViewResponse(this, moduleModel)
        )
    }
}
