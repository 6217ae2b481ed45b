/*
 * Receives the loaded record for the look-object flow and closes the shared wait dialog whatever
 * the outcome. On success it starts FormActivity with the module, view and record, the record
 * passed as a JSON string.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject
import android.content.Intent

class AuditTaskOperationLookObjectResultHandler(
        private val outer: AuditTaskOperationLookObjectHandler,
        private val viewId:String
) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success:Boolean, data:JSONObject) {
        this.outer.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }

        val intent = Intent(this.outer.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", this.outer.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra(
                "FORM_VALUES",
                data.toString())
        // Request code 1001 is the value this activity's onActivityResult receives when the form
        // returns.
        this.outer.activity.startActivityForResult(
                intent, 1001)
    }

}
