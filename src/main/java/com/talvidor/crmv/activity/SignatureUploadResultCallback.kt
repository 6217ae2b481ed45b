/*
 * Finishes a signature upload. It dismisses the wait dialog and shows an upload failure message
 * when the list is empty. Otherwise it stores the uploaded files, as a JSON array string, in the
 * field captured when the upload began, even if the current edit field has changed since then.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class SignatureUploadResultCallback(private val signatureCallback : SignatureSubmitCallback, private val waitDialog : WaitDialog, private val fieldViewModel : FormFieldViewModel) : (List<JSONObject>) -> Unit {

    override fun invoke(files : List<JSONObject>) {
        waitDialog.dismiss()
        if (files.isEmpty()) {
            Global.showMessage(LanguagesHelper.errorFileUploadFailure)
            return
        }

        // The field is set from the list only when the upload returned files.
        signatureCallback.activity.setFieldValue(fieldViewModel, files.toJSONArray().toString())
    }
}
