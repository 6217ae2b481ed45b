/*
 * Acts as a (name, value) callback that writes each value into the JSON item, skipping the literal
 * "undefined" so it is never stored.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.putAny
import org.json.JSONObject

class FieldEditDetailsFormuleCalculate(private val item: JSONObject) : (String, String) -> Unit {
    override fun invoke(fieldName: String, fieldValue: String) {
        if (fieldValue != "undefined") {
            item.putAny(fieldName, fieldValue)
        }
    }
}
