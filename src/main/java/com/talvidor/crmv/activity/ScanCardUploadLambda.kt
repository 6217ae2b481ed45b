/*
 * Completes the scan-card flow after the upload. It closes the wait dialog and, when the upload
 * list is non-empty, stores it as a JSON array string under card on both records. It then passes
 * the records to the activity.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray

import org.json.JSONObject

class ScanCardUploadLambda(
    private val parent: ScanCardParseLambda,
    private val customerData: JSONObject,
    private val contactData: JSONObject
) : (List<JSONObject>) -> Unit {
    override fun invoke(it: List<JSONObject>) {
        parent.waitDialog.dismiss()
        if(it.isNotEmpty()){
            customerData.putAnyOfCrude("card",it.toJSONArray().toString())
            contactData.putAnyOfCrude("card",it.toJSONArray().toString())
        }
        parent.activity.scanCardResultData = Pair(customerData,contactData)
        parent.activity.scanCardResultEvent(customerData)
    }
}
