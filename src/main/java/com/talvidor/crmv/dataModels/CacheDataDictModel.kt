package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList

import org.json.JSONObject

/**
 * One data dictionary cached on the client. Its options have the shape of a field's own
 * "options" ({value, text[, threePartCode, encode]}), which they replace.
 */
class CacheDataDictModel(data: JSONObject) {
    val dataDictId: String = data.parseString("dataDictId")
    val optionList: List<JSONObject> = data.parseJSONArray("options").toJSONList()
}
