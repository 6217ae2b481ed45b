/*
 * Sends a business-card image to the ccint OCR service and turns the recognized fields into two
 * JSON objects, one for a contact and one for a customer. parseVisitingCard starts the request
 * through parseVisitingCardOfCCOCR, checks the returned code, and on success runs parseOCRResult
 * before handing both objects to the caller's callback.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject
import java.io.File

/**
 * 和汇卓云的链接与解析
 */
object CCOCRHelper {

    private var ccocrAppKey = "YOUR_CCOCR_APP_KEY"
    private var ccocrAppSecret = "YOUR_CCOCR_APP_SECRET"

    /**
     * 解析名片 图片
     */
    fun parseVisitingCard(image: File, response: ((jsonContact: JSONObject?, jsonCustomer: JSONObject?, message: String) -> Unit)) {
        parseVisitingCardOfCCOCR(image) {
            // A code of 200 always yields a pair, since parseOCRResult never returns null; any
            // other code takes the else branch with both objects null and the service's message.
            // On success the message is an empty string.
            val data = if (it.parseInt("code") == 200) parseOCRResult(it) else null

            if (data != null) {
                response(data.first, data.second, "")
            } else {
                response(null, null, it.parseString("message"))
            }
        }
    }

    /**
     * 解析名片
     */
    private fun parseVisitingCardOfCCOCR(image: File, response: ((data: JSONObject) -> Unit)) {
        // The key and secret travel as the app-key and app-secret request parameters alongside the
        // image.
        val appKey = "app-key" to ccocrAppKey
        val appSec = "app-secret" to ccocrAppSecret
        val params = mapOf<String, String>(appKey, appSec)
        // Only the JSON body is forwarded; the first callback argument is ignored.
        HttpRequestHelper.requestCCOCR("https://ocr-api.ccint.com/cci_ai/service/v1/business_card", params, image) { _, json ->
            response(json)
        }
    }

    /**
     * 解析 汇卓云 OCR识别反馈结果
     * @param ocrData OCR识别反馈的结果
     * @return: Pair<Contact的fields.description中的组成,Customer的fields.description中的组成>
     */
    private fun parseOCRResult(ocrData: JSONObject): Pair<JSONObject, JSONObject> {
        val jsonContact = JSONObject()

        val jsonCustomer = JSONObject()

        val itemList = ocrData.parseJSONArray("result.item_list").toJSONList()
        // Each item is a key/value pair; keys not listed in the when are ignored, so an empty
        // item_list gives two empty objects.
        itemList.forEach {
            val key = it.parseString("key")
            val value = it.parseString("value")

            // Most keys are written three times: to the contact with putAny under a
            // contact.-prefixed key, to the contact with putAnyOfCrude under a plain key, and to
            // the customer with putAnyOfCrude.
            when (key) {
                "address" -> {
                    jsonContact.putAny("contact.address", value)
                    jsonContact.putAnyOfCrude("address", value)
                    jsonCustomer.putAnyOfCrude("address", value)
                }
                "fax" -> {
                    jsonContact.putAny("contact.fax", value)
                    jsonContact.putAnyOfCrude("fax", value)
                    jsonCustomer.putAnyOfCrude("fax", value)
                }
                "url" -> {
                    jsonContact.putAny("contact.webUrl", value)
                    jsonContact.putAnyOfCrude("webUrl", value)
                    jsonCustomer.putAnyOfCrude("webUrl", value)
                }
                "work_tel" -> {
                    jsonContact.putAny("contact.phone1", value)
                    jsonContact.putAnyOfCrude("phone", value)
                    jsonCustomer.putAnyOfCrude("phone1", value)
                }
                "email" -> {
                    jsonContact.putAny("contact.email1", value)
                    jsonContact.putAnyOfCrude("email", value)
                    jsonCustomer.putAnyOfCrude("email1", value)
                }
                "telephone" -> {
                    jsonContact.putAny("contact.mobile1", value)
                    jsonContact.putAnyOfCrude("mobile", value)
                    jsonCustomer.putAnyOfCrude("mobile1", value)
                }
                "name" -> {
                    jsonContact.putAny("contact.name", value)
                    jsonContact.putAnyOfCrude("contactName", value)
                    jsonCustomer.putAnyOfCrude("name", value)
                }
                "title" -> {
                    jsonContact.putAny("contact.appellAtion", value)
                    jsonContact.putAnyOfCrude("appellAtion", value)
                    jsonCustomer.putAnyOfCrude("appellAtion", value)
                }
                "company" -> {
                    // The contact's plain name key gets the company, while the person's name goes
                    // under contactName; the customer gets the company under customer.name, and
                    // its plain name key holds the person's name from the name item.
                    jsonContact.putAnyOfCrude("name", value)

                    jsonCustomer.putAny("customer.name", value)
                }
            }
        }

        return Pair(jsonContact, jsonCustomer)
    }

}
