/*
 * Continues opening a linked record once its module model is known. A null model dismisses the
 * wait dialog and shows a hint. Otherwise one POST asks for the view and data of linkId in
 * moduleID for mobile, and LinkViewDataCallback handles the reply.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

internal class LinkViewModuleCallback(val activity: ShowRecordActivity,
                                      val waitDialog: WaitDialog,
                                      val moduleID: String,
                                      val linkId: String) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        if (moduleModel == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val getViewAndDataUrl = UrlHelper.getGetViewAndDataUrl()
        val parameters = mutableMapOf<String, Any?>(
                Pair("moduleId", moduleID),
                Pair("id", linkId),
                Pair("isMobile", true)
        )
        // The wait dialog stays open across this request; LinkViewDataCallback dismisses it.
        HttpRequestHelper.requestOfBgThreadPost(getViewAndDataUrl, parameters, LinkViewDataCallback(this, moduleModel))
    }
}
