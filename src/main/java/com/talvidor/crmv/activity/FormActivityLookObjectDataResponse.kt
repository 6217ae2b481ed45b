/*
 * Finishes the object lookup by dismissing the wait dialog. On success it opens a FormActivity for
 * the loaded record, using the module id from the callback and the view id checked there.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class FormActivityLookObjectDataResponse(
    private val callback: FormActivityLookObjectDataModuleCallback,
    private val viewId: String
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        callback.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        val form =
            Intent(callback.activity, FormActivity::class.java)
        form.putExtra("MODULE_ID", callback.moduleId)
        form.putExtra("VIEW_ID", viewId)
        // The whole loaded record JSON becomes the new form's values.
        form.putExtra("FORM_VALUES", data.toString())
        // The same request code as the link view form.
        callback.activity.startActivityForResult(form, FormActivity.REQUEST_CODE_LOOK_FORM)
    }
}
