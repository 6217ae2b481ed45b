/*
 * Holds one logistics trace entry, read from the JSON keys "context" and "time", plus a
 * caller-supplied isNew flag.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class SeeLogisticsItemModel(data: JSONObject, val isNew: Boolean) {

    val content: String
    val time: String

    init {
        this.content = data.parseString("context")
        this.time = data.parseString("time")
    }
}
