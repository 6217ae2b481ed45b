package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import java.util.LinkedHashMap

/**
 * Delete click. POSTs the row's id array + module +
 * (optional menuText) + operationId to the base delete url.
 *
 *
 * The JSON array is built as a string template (`["<id>"]`).
 */
class FormActivityDeleteClickListener(
    val activity: FormActivity,
    private val operation: OperationModel
) : View.OnClickListener {
    /**
     * Deletes only the record shown in this form; the wait dialog stays up until
     * FormActivityDeleteResponse dismisses it.
     */
    override fun onClick(v: View) {
        val url = UrlHelper.getBaseDeleteUrl()
        val requestInfo = LinkedHashMap<String, Any>()
        // The id is quoted inside the brackets, so an id of 42 is sent as ["42"].
        requestInfo["ids"] =
            "[\"" + activity.formValues.parseString("id") + "\"]"
        requestInfo["moduleId"] =
            ModuleHelper.getUnderLineModuleId(activity.moduleId)
        // menuText is omitted when empty rather than sent blank.
        if (activity.enterMenuText.isNotEmpty()) {
            requestInfo["menuText"] = activity.enterMenuText
        }
        requestInfo["operationId"] = operation.id
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            requestInfo,
            FormActivityDeleteResponse(this, waitDialog)
        )
    }
}
