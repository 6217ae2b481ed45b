package com.talvidor.crmv.fragment

import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import kotlin.Pair
import org.json.JSONObject

internal class ShowRecordRelevantListFragmentScanCardUploadCallback(
    val outer: ShowRecordRelevantListFragmentScanCardParseCallback,
    val customerData: JSONObject,
    val contactData: JSONObject
) : (List<JSONObject>) -> Unit {
    override fun invoke(files: List<JSONObject>) {
        outer.waitDialog.dismiss()

        // "card" is only set when the upload returned files; otherwise both records are passed on
        // without it.
        if(files.isNotEmpty()) {
            customerData.putAnyOfCrude("card", files.toJSONArray().toString())
            contactData.putAnyOfCrude("card", files.toJSONArray().toString())
        }

        // The pair is stored before the event fires, so the event handler can already read it.
        outer.fragment.scanCardResultData = Pair(customerData, contactData)
        outer.fragment.scanCardResultEvent(customerData)
    }
}
