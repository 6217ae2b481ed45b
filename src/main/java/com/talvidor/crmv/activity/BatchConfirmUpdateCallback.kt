/*
 * Finishes a batch update started by BatchConfirmUpdateClickListener. It closes the wait dialog.
 * On success it shows the success hint and refreshes the list through the listener's activity; on
 * failure it shows the server msg.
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
 * 当前类的说明：批量操作确认请求回调
 */
internal class BatchConfirmUpdateCallback constructor(
        /** 点击事件 */
        private val listener: BatchConfirmUpdateClickListener,
        /** 等待对话框 */
        private val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {
    /** 请求回调 */
    override fun invoke(isSuccess: Boolean, data: JSONObject) {
        // Dismissed first, so the dialog closes whatever the outcome.
        waitDialog.dismiss()
        //请求成功回调,(注意：这里的数据要根据实际情况解析)
        if (isSuccess && data.parseBoolean("success") == true) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            listener.activity.listRefreshLayout?.autoRefresh()
        } else {
            var str: String = data.parseString("msg")
            // An empty msg falls back to the generic operation-failure text.
            if (str.isEmpty()) str = LanguagesHelper.errorOperationFailure

            Global.showMessage(str)
        }
    }
}
