/*
 * Receives the parsed card data and, when both the customer and contact parts are present, uploads
 * the scanned file so that ScanCardUploadLambda can finish the flow. If either part is null, the
 * wait dialog closes and errorMsg is shown.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.widget.WaitDialog

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class ScanCardParseLambda(
    val activity: ListActivity2,
    val waitDialog: WaitDialog,
    val filePath: Ref.ObjectRef<String>
) : (JSONObject?, JSONObject?, String) -> Unit {
    override fun invoke(
        customerData: JSONObject?,
        contactData: JSONObject?,
        errorMsg: String
    ) {
        if(customerData == null || contactData == null){
            waitDialog.dismiss()
            Global.showMessage(errorMsg)
        }else{
            // The single file is sent as a one-item list of objects with a localPath key.
            FileHelper.uploadFiles(activity,
                "[{\"localPath\":\"${filePath.element}\"}]".toJSONArray().toJSONList(),
                ScanCardUploadLambda(this,customerData,contactData))
        }
    }
}
