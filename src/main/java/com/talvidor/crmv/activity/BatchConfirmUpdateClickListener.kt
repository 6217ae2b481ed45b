/*
 * Builds and sends the POST request for a batch operation on the selected list records. The
 * operation's operationId picks both the URL and the parameters: fetch and claimTask go to fixed
 * endpoints, and any other id goes to the module's update URL or to the operation's own submitUrl.
 * A wait dialog is shown before the request. It is handed, with this listener, to
 * BatchConfirmUpdateCallback, which dismisses it and refreshes the list through activity.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：列表批量操作确定点击后弹出对话框确定按钮
 */
internal class BatchConfirmUpdateClickListener constructor(
        /** 当前页面 */
        val activity: ListActivity2,
        /** 操作类型参数 */
        private val operation: OperationModel,
        /** 记录 可多选 */
        private val records: List<JSONObject>) : View.OnClickListener {
    /** 点击事件 */
    override fun onClick(v: View) {
        //请求接口
        val requestUrl: String
        //请求参数
        val requestParams = LinkedHashMap<String, Any>()
        var waitDialog: WaitDialog
        // One id string per selected record, in record order; the list itself is passed as the
        // parameter value.
        val id = records.map { s -> s.parseString("id") }

        //请求url，可传递固定url，也可以传递非固定url
        requestUrl = when (operation.operationId) {
            //抢占客户,批量领取客户
            "fetch" -> {
                requestParams["moduleId"] = "public_customer"
                requestParams["customers"] = id

                UrlHelper.getCustomerFetchUrl()
            }
            //批量领取工作流
            "claimTask" -> {
                requestParams["taskIds"] = id

                UrlHelper.getMyTaskWFClaimTasksUrl()
            }
            //普通的模块的
            else -> {
                requestParams["ids"] = id
                requestParams["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
                requestParams["menuText"] = activity.menuModel?.title ?: ""
                requestParams["operationId"] = operation.id
                // Added last, so any key returned by parseUpdateFieldParameters overwrites ids,
                // moduleId, menuText or operationId set above.
                requestParams.putAll(operation.parseUpdateFieldParameters())

                //请求url，可传递固定url，也可以传递非固定url
                if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(activity.moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
            }
        }

        waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
                requestUrl,
                requestParams,
                BatchConfirmUpdateCallback(this, waitDialog))
    }
}
