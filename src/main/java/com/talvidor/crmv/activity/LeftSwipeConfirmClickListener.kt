/*
 * Sends the request for one operation chosen from a record's left-swipe menu after the user
 * confirms. The operation's operationId picks the endpoint and the parameters. receiveTask,
 * refuseTask and any unlisted id share putUpdateParams, while the workflow and fetch cases send
 * only ids. A wait dialog is shown before the POST and passed, with this listener, to
 * LeftSwipeConfirmCallback, which closes it and refreshes the list.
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
 * 当前类的说明：列表左滑操作点击后弹出对话框确定按钮点击事件
 */
internal class LeftSwipeConfirmClickListener constructor(
    /** 实例监听对象 */
    val activity: ListActivity2,
    /** 操作类型 */
    private val operation: OperationModel,
    /** 记录数据 */
    private val record: JSONObject
) : View.OnClickListener {
    override fun onClick(v: View) {
        //请求接口
        var requestUrl: String
        //请求参数
        val requestParams = LinkedHashMap<String, Any>()

        val id = record.parseString("id")

        //请求url，可传递固定url，也可以传递非固定url
        requestUrl = when (operation.operationId) {
            //接收任务
            "receiveTask" -> {
                putUpdateParams(requestParams, id)

                UrlHelper.receiveTaskUrl(activity.moduleId)
            }
            //拒绝任务
            "refuseTask" -> {
                putUpdateParams(requestParams, id)

                UrlHelper.refuseTaskUrl(activity.moduleId)
            }
            //领取工作流任务
            "claimTask" -> {
                // The single id is wrapped as a bracketed string, so id 42 is sent as "[42]",
                // unlike cancleClaimTask below, which sends the bare id.
                requestParams["taskIds"] = "[$id]"

                UrlHelper.getMyTaskWFClaimTasksUrl()
            }
            "fetch" -> {
                requestParams["moduleId"] = "public_customer"
                requestParams["customers"] = "[$id]"

                UrlHelper.getCustomerFetchUrl()
            }
            "cancleClaimTask" -> {
                requestParams["taskIds"] = id

                UrlHelper.getMyTaskWFUnClaimTasksUrl()
            }
            //普通的模块的
            else -> {
                // Other ids go to the module's update URL, unless the operation carries its own
                // submitUrl.
                putUpdateParams(requestParams, id)

                //请求url，可传递固定url，也可以传递非固定url
                if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(activity.moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
            }
        }

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
            requestUrl,
            requestParams,
            LeftSwipeConfirmCallback(this, waitDialog)
        )
    }

    /** 普通更新操作的请求参数 */
    private fun putUpdateParams(requestParams: MutableMap<String, Any>, id: String) {
        requestParams["id"] = id
        requestParams["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
        // With no menu model, menuText is sent as an empty string rather than being left out.
        requestParams["menuText"] = activity.menuModel?.title ?: ""
        requestParams["operationId"] = operation.id
        // Added last, so keys from parseUpdateFieldParameters overwrite id, moduleId, menuText or
        // operationId.
        requestParams.putAll(operation.parseUpdateFieldParameters())
    }
}
