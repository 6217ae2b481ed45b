/*
 * Free-text filter entry whose input is held in valueText, or in valueJSON when the field is an
 * employee picker. getSearchCondition builds an ilike string match from the text. For moduleId
 * "employee" it instead builds an exact match on the picked record's id. An empty value yields
 * null. The option methods do nothing, because this entry has no options.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject

class FilterItemTextModel : FilterItemData {
    override val dataType = FilterItemDataType.TEXT
    override val title: String
    override val name: String
    val moduleId: String
    var valueText: String = ""
    var valueJSON: JSONObject? = null

    constructor(field: JSONObject) {
        title = field.parseString("label")
        name = field.parseString("name")
        moduleId = field.parseString("moduleId")
    }

    private constructor(title: String, name: String, moduleId: String, valueText: String, valueJSON: JSONObject?) {
        this.title = title
        this.name = name
        this.moduleId = moduleId
        this.valueText = valueText
        this.valueJSON = valueJSON
    }

    override fun emptySelectedOptions() {
    }

    override fun selectOption(index: Int, isSelected: Boolean) {
    }

    override fun getSearchCondition(): Any? {
        var fieldName = name
        var fieldValue = valueText
        var searchFieldOperation = "ilike"
        var dbType = "java.lang.String"
        // For example, name "owner.name" becomes "owner.id" and is matched with eq as a Long
        // against the id read from valueJSON. A null valueJSON gives an empty value and therefore
        // null.
        if (moduleId == "employee") {
            fieldName = fieldName.split(".").first() + ".id"
            fieldValue = valueJSON?.parseString("id") ?: ""
            searchFieldOperation = "eq"
            dbType = "java.lang.Long"
        }
        if (fieldValue.count() > 0) {
            // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes in
            // the value, so such user text still forms valid JSON.
            return ("{\"searchFieldName\": \"" + fieldName + "\", \"searchFieldOperation\": \"" + searchFieldOperation + "\", \"searchFieldValue\": " + JSONObject.quote(fieldValue) + ", \"dbType\": \"" + dbType + "\"}").toJSONObject()
        }
        return null
    }

    override fun copy(): FilterItemData {
        val json: JSONObject? = if (valueJSON === null) null else valueJSON!!.clone()
        return FilterItemTextModel(title, name, moduleId, valueText, json)
    }
}
