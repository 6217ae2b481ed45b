/*
 * Sends the delete request for the selected records to the base delete URL. BatchDeleteCallback
 * then dismisses the wait dialog, closes the batch view and refreshes the list.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：批量删除确定事件
 */
internal class BatchDeleteClickListener constructor(
    /** 当前页面 */
    val activity: ListActivity2,
    /** 记录信息 */
    private val records: List<JSONObject>,
    /** 操作类型 */
    private val operation: OperationModel
) : View.OnClickListener {
    override fun onClick(v: View) {
        val requestUrl = UrlHelper.getBaseDeleteUrl()
        val ids = records.map { s -> s.parseString("id") }
        val params = LinkedHashMap<String, Any>().apply {
            // Unlike the batch update, the ids are sent as the string form of a JSON array, so two
            // records give one string holding a two-element array.
            put("ids", ids.toJSONArray().toString())
            put("moduleId", ModuleHelper.getUnderLineModuleId(activity.moduleId))
            // menuText is sent only when the activity has a menu model.
            if (activity.menuModel != null) put(
                "menuText",
                activity.menuModel?.title ?: ""
            )
            put("operationId", operation.id)
        }

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
            requestUrl,
            params,
            BatchDeleteCallback(this, waitDialog)
        )
    }
}
