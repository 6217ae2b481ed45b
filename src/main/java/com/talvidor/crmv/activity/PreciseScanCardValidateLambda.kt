package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class PreciseScanCardValidateLambda(
    val activity: ListActivity2,
    val waitDialog: WaitDialog,
    val customerData: JSONObject
): (Boolean,JSONObject) -> Unit{
    override fun invoke(flag: Boolean, data: JSONObject) {
        // A total above zero means the contact already exists, so the flow stops. Otherwise the
        // dialog stays open until the module callback closes it. A failed request closes the dialog and stops.
        if(!flag){
            waitDialog.dismiss()
        }else if(data.parseInt("total") > 0){
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintContactAlreadyExists)
        }else{
            ModuleHelper.getModule(activity,"contact", PreciseScanCardInsertContactLambda(this))
        }
    }
}
