/*
 * Final step of viewing a related object. When the record loaded by LookObjectModuleCallback
 * arrives, the wait dialog is dismissed, and on success FormActivity opens with the chosen view
 * and the whole reply as form values.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

internal class LookObjectDataCallback(private val parent: LookObjectModuleCallback,
                                      private val viewId: String) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        parent.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        val intent = Intent(parent.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", parent.moduleID)
        intent.putExtra("VIEW_ID", viewId)
        // The entire reply object, not a nested field, becomes the form values.
        intent.putExtra("FORM_VALUES", data.toString())
        parent.activity.startActivityForResult(intent, 1001)
    }
}
