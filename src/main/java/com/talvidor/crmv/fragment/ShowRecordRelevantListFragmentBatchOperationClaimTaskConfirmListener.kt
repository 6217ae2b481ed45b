package com.talvidor.crmv.fragment

import android.view.View
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentBatchOperationClaimTaskConfirmListener(
    val fragment: ShowRecordRelevantListFragment,
    val records: List<JSONObject>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = UrlHelper.getMyTaskWFClaimTasksUrl()
        // Each record's "id" is collected in list order and sent as a list under "taskIds".
        val recordIds = records.map {it.parseString("id")}
        val args: MutableMap<String, Any> = mutableMapOf(
            "taskIds" to recordIds
        )
        val waitDialog = WaitDialog.showProgressDialog(fragment.activity, "")
        // This listener is passed to the callback so that, on success, the callback can reach the
        // fragment to refresh its list.
        HttpRequestHelper.requestOfBgThreadPost(url, args, ShowRecordRelevantListFragmentBatchOperationClaimTaskCallback(this, waitDialog))
    }
}
