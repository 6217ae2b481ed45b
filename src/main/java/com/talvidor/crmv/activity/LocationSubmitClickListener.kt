/*
 * On click, posts the location info as an update of the current record, with the record id taken
 * from the form values. A wait dialog is shown until LocationSubmitResultCallback dismisses it.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class LocationSubmitClickListener(val activity : FormActivity, val geoInfo : JSONObject) : View.OnClickListener {

    override fun onClick(v: View?) {
        val url = UrlHelper.updateRecordUrl(activity.moduleId)
        val entry = geoInfo.toMap().toMutableMap()
        // Set after geoInfo is copied, so any id key already in geoInfo is replaced.
        entry["id"] = activity.formValues.parseString("id")
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, entry, LocationSubmitResultCallback(this, waitDialog))
    }
}
