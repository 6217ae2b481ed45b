/*
 * Reads a print model's name and id strings from its JSON entry.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class PrintModelModel(val data:JSONObject) {
    val name:String
    val id:String
    init {
        name = data!!.parseString("name")
        id = data!!.parseString("id")
    }
}
