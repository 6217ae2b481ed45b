package com.talvidor.crmv.fragment

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentBatchOperationDeleteConfirmListener(
    val fragment: ShowRecordRelevantListFragment,
    val records: List<JSONObject>,
    val operation: OperationModel
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = UrlHelper.getBaseDeleteUrl()
        val recordIds = records.map {it.parseString("id")}
        // A linked map keeps the parameters in the order they are inserted below.
        val args: LinkedHashMap<String, Any> = linkedMapOf()

        // The ids are sent as one JSON array string, e.g. ["a","b"], not as a list.
        args["ids"] = recordIds.toJSONArray().toString()
        args["moduleId"] = ModuleHelper.getUnderLineModuleId(fragment.moduleId)
        // "menuText" is only sent when the fragment has a menu model; a null title is sent as an
        // empty string.
        fragment.menuModel?.let { menuModel ->
            args["menuText"] = menuModel.title ?: ""
        }
        args["operationId"] = operation.id

        val waitDialog = WaitDialog.showProgressDialog(fragment.activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, args, ShowRecordRelevantListFragmentBatchOperationDeleteCallback(this, waitDialog))
    }
}
