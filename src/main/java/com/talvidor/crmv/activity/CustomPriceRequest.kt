/*
 * Posts the parameters on a background thread to the URL held in the shared reference. It then
 * reduces the reply to one price per row and hands that list to the response callback.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toDoubleList
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.widget.WaitDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Requests custom prices and passes the last price of each result row to the response
 */
internal class CustomPriceRequest(
    private val urlString: Ref.ObjectRef<Any?>,
    private val parameters: MutableMap<String, Any?>,
    private val waitDialog: WaitDialog,
    private val response: (MutableList<Double>) -> Unit
) : Runnable {
    override fun run() {
        // The reference element must hold a String when run executes, or the cast fails.
        HttpRequestHelper.requestOfBgThreadPost(urlString.element as String, parameters,
            object : (Boolean, JSONObject) -> Unit {
                override fun invoke(success: Boolean, data: JSONObject) {
                    waitDialog.dismiss()
                    // The dialog is dismissed before this check, so it also closes on failure,
                    // when the response is never called.
                    if (success && data.parseBoolean("success")) {

                        val priceResultList = data.parseJSONArray("data").toJSONArrayList()
                        val list = priceResultList.map {
                            val priceList = it.toDoubleList()
                            // A row [10.0, 12.5] yields 12.5, and an empty row yields 0.0.
                            return@map if (priceList.isEmpty()) 0.0 else priceList.last()
                        }
                        response(list.toMutableList())
                    }
                }
            })
    }
}
