/*
 * Uploads the signature files described by a JSON array string for the field currently being
 * edited. A wait dialog stays open until SignatureUploadResultCallback gets the uploaded list.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.widget.WaitDialog

internal class SignatureSubmitCallback (val activity : FormActivity) : (String) -> Unit {

    override fun invoke(fileJson: String) {
        // With no field under edit, nothing is uploaded and no dialog is shown.
        val fieldViewModel = activity.currentEditField ?: return
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        val files = fileJson.toJSONArray().toJSONList()

        FileHelper.uploadFiles(activity, files, SignatureUploadResultCallback(this, waitDialog, fieldViewModel))
    }
}
