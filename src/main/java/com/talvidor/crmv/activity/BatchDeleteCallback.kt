/*
 * Finishes a batch delete request. It dismisses the wait dialog and closes the activity's
 * batch-operation view whatever the outcome, then shows a message; only on success does it refresh
 * the list.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：批量删除请求回调
 */
internal class BatchDeleteCallback constructor(private val listener: BatchDeleteClickListener,
                                               private val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {
    override fun invoke(isSuccess: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        // Closed before the result is checked, so the batch view closes even when the delete
        // fails.
        listener.activity.closeBatchOperationView()
        //请求成功回调,(注意：这里的数据要根据实际情况解析)
        if (isSuccess && data.parseBoolean("success") == true) {
            // When msg is empty, success falls back to the success hint and failure to the
            // delete-failure text.
            var str: String = data.parseString("msg")
            if (str.isEmpty()) str = LanguagesHelper.hintOperationSuccess
            Global.showMessage(str)

            //刷新列表
            listener.activity.listRefreshLayout?.autoRefresh()
        } else {
            var str: String = data.parseString("msg")
            if (str.isEmpty()) str = LanguagesHelper.errorDeleteFailure
            Global.showMessage(str)
        }
    }
}
