package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringList

import org.json.JSONObject

/**
 * One entry of a module's "data.menu" list. The operation ids are normalised the way the views
 * normalise theirs (module prefix and underscores removed), so they compare with
 * OperationModel.operationId.
 */
class MenuModel(val moduleId: String, data: JSONObject) {
    val id: String = data.parseString("id")
    val title: String = data.parseString("title")
    val operationIds: List<String> = data.parseJSONArray("operationIds").toStringList().map {
        var enumId = it
        if (enumId.startsWith(moduleId)) {
            enumId = enumId.replace(moduleId, "")
        }
        enumId.replace("_", "")
    }
    val mobileViewView: String = data.parseString("mobileViewView")
    val perigonView: String = data.parseString("perigonView")
}
