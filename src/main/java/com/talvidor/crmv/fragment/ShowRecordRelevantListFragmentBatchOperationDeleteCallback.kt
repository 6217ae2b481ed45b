package com.talvidor.crmv.fragment

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentBatchOperationDeleteCallback(
    val outer: ShowRecordRelevantListFragmentBatchOperationDeleteConfirmListener,
    val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(done: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        // The batch operation view closes whether the delete succeeds or fails.
        outer.fragment.closeBatchOperationView()
        if(done && data.parseBoolean("success")) {
            val msg = data.parseString("msg")
            // On success a non-empty server "msg" is shown; the generic success hint is used only
            // when that message is empty.
            Global.showMessage(if(msg.isNotEmpty()) {msg} else {LanguagesHelper.hintOperationSuccess})
            outer.fragment.listRefreshLayout?.autoRefresh()
        } else {
            val msg = data.parseString("msg")
            Global.showMessage(if(msg.isNotEmpty()) {msg} else {LanguagesHelper.errorDeleteFailure})
        }
    }
}
