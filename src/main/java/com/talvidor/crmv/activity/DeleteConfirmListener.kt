/*
 * Confirm-button handler that deletes the record shown in ShowRecordActivity. On a background
 * thread it posts four values to the delete URL: the record id, the module id converted by
 * ModuleHelper.getUnderLineModuleId, the optional menu text and the operation id. It shows a wait
 * dialog that DeleteResultCallback later dismisses.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

internal class DeleteConfirmListener(val activity: ShowRecordActivity,
                                     private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = UrlHelper.getBaseDeleteUrl()
        // ids is sent as a JSON array string holding one id, e.g. an id of 42 becomes ["42"].
        val parameters: MutableMap<String, Any?> = mutableMapOf(
                Pair("ids", "[\"${activity.recordData.parseString("id")}\"]"),
                Pair("moduleId", ModuleHelper.getUnderLineModuleId(activity.moduleId))
        )
        // menuText is only sent when the activity was entered with a non-empty one.
        if (activity.enterMenuText.isNotEmpty()) {
            parameters["menuText"] = activity.enterMenuText
        }
        parameters["operationId"] = operation.id
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, DeleteResultCallback(this, waitDialog))
    }
}
