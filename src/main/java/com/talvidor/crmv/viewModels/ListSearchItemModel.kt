/*
 * Wraps one search field definition. xtype becomes SELECT_LIST_FIELD only for "selectlistfield",
 * in any case. Every other or missing type becomes TEXT_FIELD, and valueText and valueJSON hold
 * the user's mutable input.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class ListSearchItemModel(val data: JSONObject) {
    val label = data.parseString("label")
    val name = data.parseString("name")
    val xtype: FieldModel.FieldType
    val moduleId = data.parseString("moduleId")

    var valueText: String = ""
    var valueJSON: JSONObject? = null

    init {
        xtype = when (data.parseString("xtype")?.toLowerCase()) {
            "selectlistfield" -> FieldModel.FieldType.SELECT_LIST_FIELD
            else -> FieldModel.FieldType.TEXT_FIELD
        }
    }
}
