/*
 * Starts viewing the object the shown record refers to, once the target module model has loaded.
 * It checks that the module and its view exist and dismisses the wait dialog on each early exit.
 * It then loads the record by the current record's objectId and hands the result to
 * LookObjectDataCallback, which dismisses the dialog.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.widget.WaitDialog

internal class LookObjectModuleCallback(val activity: ShowRecordActivity,
                                        val waitDialog: WaitDialog,
                                        val moduleID: String) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        if (moduleModel == null) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        // The view id is the getSmallHumpModuleId result plus MView; e.g. "contact" gives
        // "contactMView".
        val viewId = ModuleHelper.getSmallHumpModuleId(moduleID) + "MView"
        if (!moduleModel.containsView(viewId)) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val objectId = activity.recordData.parseString("objectId")
        StoreHelper.loadDataById(moduleID, objectId, LookObjectDataCallback(this, viewId))
    }
}
