package com.talvidor.crmv.fragment

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentBatchOperationClaimTaskCallback(
    val outer: ShowRecordRelevantListFragmentBatchOperationClaimTaskConfirmListener,
    val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(done: Boolean, data: JSONObject) {
        // The dialog is dismissed before either branch runs, so it closes on success and on
        // failure alike.
        waitDialog.dismiss()
        // Success needs both a completed request and a true "success" flag in the response.
        if(done && data.parseBoolean("success")) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            outer.fragment.listRefreshLayout?.autoRefresh()
        } else {
            val msg = data.parseString("msg")
            // The server's "msg" takes precedence; the generic failure text is shown only when
            // that message is empty.
            Global.showMessage(if(msg.isNotEmpty()){msg} else {LanguagesHelper.errorOperationFailure})
        }
    }
}
