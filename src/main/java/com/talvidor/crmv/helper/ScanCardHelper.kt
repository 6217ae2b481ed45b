/*
 * Turns vCard text into two JSONObjects of form fields. parseData splits the text on CRLF and
 * cleans each line's value with parseVCFItem. It then picks the target keys by the line's property
 * prefix and drops lines that match no prefix. The first object gets flat keys plus
 * "contact."-prefixed copies, while the second gets a work-card key set that puts the organization
 * under "customer.name".
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.putAny

import org.json.JSONObject

object ScanCardHelper {
    /**
     * Both members of the returned pair are always non-null, even though the declared types are
     * nullable.
     */
    fun parseData(vcfString: String): Pair<JSONObject?, JSONObject?> {
        val phoneList: JSONObject = JSONObject()
        val workCard: JSONObject = JSONObject()
        vcfString.split("\r\n").forEach { line ->
            val item: String = this.parseVCFItem(line)
            if (line.startsWith("ORG")) {
                phoneList.putAny("name", item)
                workCard.putAny("customer.name", item)
            } else if (line.startsWith("FN")) {
                phoneList.putAny("contact.name", item)
                phoneList.putAny("contactName", item)
                workCard.putAny("name", item)
            } else if (line.startsWith("TITLE")) {
                phoneList.putAny("appellAtion", item)
                phoneList.putAny("contact.appellAtion", item)
                workCard.putAny("appellAtion", item)
            } else if (line.startsWith("TEL") && line.contains("CELL")) {
                phoneList.putAny("mobile", item)
                phoneList.putAny("contact.mobile1", item)
                workCard.putAny("mobile1", item)
            } else if (line.startsWith("TEL") && line.contains("FAX")) {
                phoneList.putAny("fax", item)
                phoneList.putAny("contact.fax", item)
                workCard.putAny("fax", item)
            } else if (line.startsWith("TEL")) {
                phoneList.putAny("phone", item)
                phoneList.putAny("contact.phone1", item)
                workCard.putAny("phone1", item)
            } else if (line.startsWith("ADR")) {
                phoneList.putAny("address", item)
                phoneList.putAny("contact.address", item)
                workCard.putAny("address", item)
            } else if (line.startsWith("EMAIL")) {
                phoneList.putAny("email", item)
                phoneList.putAny("contact.email1", item)
                workCard.putAny("email1", item)
            } else if (line.startsWith("URL")) {
                phoneList.putAny("webUrl", item)
                phoneList.putAny("contact.webUrl", item)
                workCard.putAny("webUrl", item)
            } else if (line.startsWith("NICKNAME")) {
                phoneList.putAny("alias", item)
                phoneList.putAny("contact.alias", item)
                workCard.putAny("alias", item)
            }
        }
        return Pair(phoneList, workCard)
    }


    /**
     * Keeps only the text after the first colon and joins the non-empty ";" fields with nothing
     * between them. For example, "ADR;WORK:;;Main St;City" gives "Main StCity".
     */
    private fun parseVCFItem(vafItemString: String): String {
        var item: String = ""
        // limit = 2 keeps later colons inside the value, so "NOTE:a:b" yields "a:b". A line with
        // no colon is used whole.
        val elements: List<String> = vafItemString.split(":", limit = 2)
        val data: String = elements.last()
        val detailElements: List<String> = data.split(";")
        detailElements.forEach { detail ->
            if (detail.isNotEmpty()) {
                item += detail
            }
        }
        return item
    }
}
