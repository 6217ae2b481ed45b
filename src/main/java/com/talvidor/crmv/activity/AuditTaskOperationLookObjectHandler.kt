/*
 * Opens the record of an audit task's linked object after a module lookup. It checks that the
 * module exists and has the derived view, then loads the record by the form's objectId.
 * AuditTaskOperationLookObjectResultHandler receives the result and dismisses the wait dialog, and
 * each early return here dismisses it itself.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.widget.WaitDialog

class AuditTaskOperationLookObjectHandler(
        val activity:AuditTaskActivity,
        val waitDialog:WaitDialog,
        val moduleId:String
) : (ModuleModel?) -> Unit {

    override fun invoke(module:ModuleModel?) {
        if (null == module) {
            this.waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(this.moduleId)
        // The view id is the converted module id with MView appended.
        val viewId = smallHumpModuleId + "MView"
        if (!module.containsView(viewId)) {
            this.waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // objectId comes from the activity's current form values, not from the module.
        val objectId = this.activity.formValues.parseString("objectId")
        StoreHelper.loadDataById(
                this.moduleId, objectId, AuditTaskOperationLookObjectResultHandler(
                this, viewId))
    }

}
