/*
 * Final step of opening a notified record. It closes the wait dialog and, on success, starts
 * FormActivity with the module id, view id, record JSON and menu title, expecting a result under
 * REQUEST_CODE_SHOW_ROW. On failure it shows a request error.
 */
package com.talvidor.crmv.activity

import android.content.Intent

import com.talvidor.crmv.Global
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class ShowNotifyViewLambda(
    private val parent: ShowNotifyLambda,
    private val viewId: String
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(result: Boolean, data: JSONObject) {
        parent.waitDialog.dismiss()
        if (result) {
            val intent = Intent(parent.activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", parent.moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", data.toString())
            intent.putExtra("ENTER_MENU_TEXT", parent.activity.menuModel?.title)
            parent.activity.startActivityForResult(intent,ListActivity2.REQUEST_CODE_SHOW_ROW)
        } else {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
        }
    }
}
