package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.putAny
import org.json.JSONObject

/**
 * Puts a calculated formula value into the detail item unless it is "undefined"
 */
internal class DetailFormulaFieldPutter(val item: JSONObject) : (String, String) -> Unit {
    override fun invoke(fieldName: String, fieldValue: String) {
        // The literal "undefined" marks a formula with no result, so such fields are left unset.
        if (fieldValue != "undefined") {
            item.putAny(fieldName, fieldValue)
        }
    }
}
