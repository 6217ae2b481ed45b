/*
 * Handles the add-mark response: it shows a success message only when the request succeeded and
 * the body's success flag is true, and otherwise shows the body's msg.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：添加标签请求回调
 */
internal object AddMarkViewConfirmCallback : (Boolean, JSONObject) -> Unit {
    /** 请求回调 */
    override fun invoke(isSuccess: Boolean, data: JSONObject) {

        //请求成功回调,(注意：这里的数据要根据实际情况解析)
        if (isSuccess && data.parseBoolean("success")) {
            Global.showMessage("打标签成功")
        } else {
            // Unlike the batch callbacks, an empty msg is shown as is, with no fallback text.
            Global.showMessage(data.parseString("msg"))
        }
    }
}
