/*
 * On click, sends the given geo fields plus the current record's id as a background-thread POST to
 * the module's update-record URL, and shows a wait dialog that the callback closes when the reply
 * arrives.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class ShowRecordActivityOperationSubmitLocationConfirmListener(
    val activity: ShowRecordActivity,
    val geoInfo: JSONObject
) : View.OnClickListener
{
    override fun onClick(v: View?)
    {
        val url = UrlHelper.updateRecordUrl(activity.moduleId)

        val updates = geoInfo.toMap()
            .toMutableMap()
        // The id is set after copying geoInfo, so it replaces any id key the geo data already
        // holds.
        updates["id"] = activity.recordData.parseString("id")

        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(
            url, updates,
            ShowRecordActivityOperationSubmitLocationCallback(
                this,
                waitDialog
            )
        )
    }

}
