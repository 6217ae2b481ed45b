/*
 * Opens a notified record once its module has been loaded. It checks that the module exists and
 * has a view named from the module id plus mview, then loads the record by objectId and passes it
 * to ShowNotifyViewLambda. Each failure closes the wait dialog and shows a message.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.widget.WaitDialog

class ShowNotifyLambda (
    val activity: ListActivity2,
    val waitDialog: WaitDialog,
    val moduleId: String,
    private val objectId: String
) : (ModuleModel?) -> Unit {
    override fun invoke(model: ModuleModel?) {
        if(model == null){
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        }else{
            val viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}mview"
            if(!model.containsView(viewId)){
                waitDialog.dismiss()
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            }else{
                StoreHelper.loadDataById(moduleId,objectId, ShowNotifyViewLambda(this,viewId))
            }
        }
    }
}
