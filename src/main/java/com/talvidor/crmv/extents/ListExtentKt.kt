/*
 * Builds a JSONArray holding the list's elements in the same order.
 */
package com.talvidor.crmv.extents

import org.json.JSONArray

fun List<Any?>.toJSONArray(): JSONArray {
    return JSONArray().apply {
        for (x in this@toJSONArray) {
            put(x)
        }
    }
}
