/*
 * Finishes the single-record request sent by LeftSwipeConfirmClickListener. It dismisses the wait
 * dialog. On success it shows the success hint and refreshes the activity's list; otherwise it
 * shows the server msg.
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
 * 当前类的说明：列表左滑操作点击后弹出对话框确定按钮点击请求回调
 */
internal class LeftSwipeConfirmCallback constructor(
    /** 实例监听对象 */
    private val listener: LeftSwipeConfirmClickListener,
    /** 等待进度条对话框 */
    private val waitDialog: WaitDialog
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(isSuccess: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        //请求成功回调,(注意：这里的数据要根据实际情况解析)
        if (isSuccess && data.parseBoolean("success") == true) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)

            listener.activity.listRefreshLayout?.autoRefresh()
        } else {
            var msg: String = data.parseString("msg")
            // An empty msg is replaced by the generic operation-failure text, and the list is not
            // refreshed on failure.
            if (msg.isEmpty()) msg = LanguagesHelper.errorOperationFailure
            Global.showMessage(msg)
        }
    }
}
