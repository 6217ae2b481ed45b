package com.talvidor.crmv.fragment

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.widget.WaitDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentScanCardParseCallback(
    val fragment: ShowRecordRelevantListFragment,
    val waitDialog: WaitDialog,
    val filePath: Ref.ObjectRef<String>
) : (JSONObject?, JSONObject?, String) -> Unit {
    /**
     * Both records must be present to upload. On that path the upload callback dismisses the
     * dialog; otherwise it is dismissed here.
     */
    override fun invoke(customerData: JSONObject?, contactData: JSONObject?, errorMsg: String) {
        if(customerData != null && contactData != null) {
            // Builds a one-element file list whose "localPath" is the scanned file's path.
            val files = """[{"localPath":"${filePath.element}"}]""".toJSONArray().toJSONList()
            FileHelper.uploadFiles(fragment.activity, files, ShowRecordRelevantListFragmentScanCardUploadCallback(this, customerData, contactData))
        } else {
            waitDialog.dismiss()
            Global.showMessage(errorMsg)
        }
    }
}
