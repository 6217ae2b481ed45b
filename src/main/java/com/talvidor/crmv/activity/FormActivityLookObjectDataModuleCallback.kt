/*
 * Opens the record referenced by the form's objectId. After the module model loads, it checks for
 * the view named from the module id plus MView. It then loads the record by id through
 * StoreHelper, and FormActivityLookObjectDataResponse opens it.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.widget.WaitDialog

class FormActivityLookObjectDataModuleCallback(
    val activity: FormActivity,
    val waitDialog: WaitDialog,
    val moduleId: String
) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        if (moduleModel == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MView"
        // Both early exits dismiss the wait dialog; on the load path the response dismisses it
        // instead.
        if (!moduleModel.containsView(viewId)) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val id = activity.formValues.parseString("objectId")
        StoreHelper.loadDataById(
            moduleId,
            id,
            FormActivityLookObjectDataResponse(this, viewId)
        )
    }
}
