/*
 * Builds a JSONObject from a map, skipping any entry that org.json rejects.
 */
package com.talvidor.crmv.extents

import org.json.JSONObject

fun Map<String, Any?>.toJSONObject(): JSONObject {
    return JSONObject().apply {
        for (x in this@toJSONObject) {
            putAnyOfCrude(x.key, x.value)
        }
    }
}
