/*
 * Opens the insert-contact step after a scanned card has passed the duplicate check. Once the
 * contact module is loaded, it picks the module's add operation, seeds the initial values with the
 * customer data and hands both to the activity.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class PreciseScanCardInsertContactLambda(
    private val parent: PreciseScanCardValidateLambda
) : (ModuleModel?) -> Unit {
    override fun invoke(model: ModuleModel?) {
        parent.waitDialog.dismiss()
        if (model == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        } else {
            // If the module has no add operation, one is built for the contact module with id add
            // and the localized add label.
            val operation = model.getOperationModel("add") ?: OperationModel("contact",
                "{\"id\":\"add\",\"text\":\"${LanguagesHelper.operationAdd}\"}".toJSONObject())
            val initValues = parent.activity.ocrInitValues?.parseJSONObject("contact") ?: JSONObject()
            initValues.putAnyOfCrude("customer",parent.customerData)
            parent.activity.preciseScanCardOfInsertContact(operation,initValues)
        }
    }

}
