/*
 * Filter entry for fields that take their values from a fixed option list: dropdowns, toggles,
 * checkbox groups and marks. Each kind is built by its own constructor from a differently shaped
 * JSON definition. Every constructor fills optionList with unselected OptionModel entries. The UI
 * then changes isSelected through selectOption or emptySelectedOptions, and getSearchCondition
 * turns the selected entries into a query object chosen by dataType. copy returns an independent
 * snapshot, so edits can be made on it and thrown away.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class FilterItemChooseModel : FilterItemData {
    /**
     * isSelected is mutable and is the only state that changes after construction, so copy must
     * rebuild these objects to keep snapshots apart.
     */
    data class OptionModel(val text: String, val value: String, var isSelected: Boolean)

    override val title: String
    override val name: String
    override val dataType: FilterItemDataType
    val isSingle: Boolean
    val optionList: List<OptionModel>

    /**
     * Reads options from "options" using the text and value keys. An option with an empty value is
     * shown with the LanguagesHelper.otherNull label and is later searched as "NULL".
     */
    constructor(field: JSONObject, isSingle: Boolean = false) {
        title = field.parseString("label")
        name = field.parseString("name")
        dataType = FilterItemDataType.CHOOSE
        this.isSingle = isSingle
        val items = field.parseJSONArray("options")
        optionList = items.toJSONList().map {
            var text = it.parseString("text")
            val value = it.parseString("value")
            if (value.isEmpty()) {
                text = LanguagesHelper.otherNull
            }
            OptionModel(text, value, false)
        }.toMutableList()
    }

    /**
     * Chosen by passing a Float as the second argument. The field's own options are not read; a
     * fixed true/false pair is used instead, and isSingle is forced on.
     */
    constructor(field: JSONObject, isToggle: Float) {
        title = field.parseString("label")
        name = field.parseString("name")
        dataType = FilterItemDataType.TOGGLE
        isSingle = true
        optionList = listOf(
            OptionModel(LanguagesHelper.otherTrue, "true", false),
            OptionModel(LanguagesHelper.otherFalse, "false", false)
        )
    }

    /**
     * Chosen by passing an Int as the second argument; reads checkbox items from "items" using the
     * boxLabel and inputValue keys.
     */
    constructor(field: JSONObject, isMultiSelect: Int) {
        title = field.parseString("label")
        name = field.parseString("name")
        dataType = FilterItemDataType.MULTI_CHOOSE
        isSingle = false
        val items = field.parseJSONArray("items")
        optionList = items.toJSONList().map {
            var boxLabel = it.parseString("boxLabel")
            val inputValue = it.parseString("inputValue")
            if (inputValue.isEmpty()) {
                boxLabel = LanguagesHelper.otherNull
            }
            OptionModel(boxLabel, inputValue, false)
        }.toMutableList()
    }

    /**
     * Chosen by passing a Long as the second argument. The title comes from "text" and name stays
     * empty; MARK conditions return a bare value list, so name is not used there.
     */
    constructor(markfield: JSONObject, isLong: Long) {
        title = markfield.parseString("text")
        name = ""
        dataType = FilterItemDataType.MARK
        isSingle = false
        val items = markfield.parseJSONArray("items")
        optionList = items.toJSONList().map {
            var boxLabel = it.parseString("text")
            val inputValue = it.parseString("labelValue")
            if (inputValue.isEmpty()) {
                boxLabel = LanguagesHelper.otherNull
            }
            OptionModel(boxLabel, inputValue, false)
        }.toMutableList()
    }

    /**
     * Only copy calls this, and it passes in an already rebuilt list.
     */
    private constructor(title: String, name: String, dataType: FilterItemDataType, isSingle: Boolean, optionList: MutableList<OptionModel>) {
        this.title = title
        this.name = name
        this.dataType = dataType
        this.isSingle = isSingle
        this.optionList = optionList
    }

    override fun emptySelectedOptions() {
        for (i in 0 until optionList.size) {
            optionList[i].isSelected = false
        }
    }

    override fun selectOption(index: Int, isSelected: Boolean) {
        // An index at or past the end of the list is ignored instead of throwing.
        if (optionList.size > index) {
            optionList[index].isSelected = isSelected
        }
    }

    override fun getSearchCondition(): Any? {
        if (dataType == FilterItemDataType.CHOOSE) {
            // Empty values become the literal "NULL"; for example, selected values "3" and "" give
            // ["3","NULL"].
            val filterValues = optionList.filter { it.isSelected }.map { if (it.value.count() == 0) "NULL" else it.value }
            if (filterValues.isEmpty()) {
                return null
            }
            // In single mode only the first selected value is sent, as a string. Otherwise the
            // whole list is sent as a JSON array. Both use the "in" operation with the Integer
            // type.
            val condition = if (isSingle)
                "{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.lang.Integer\",\"searchFieldOperation\":\"in\",\"searchFieldValue\":\"" + filterValues.first() + "\"}"
            else
                "{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.lang.Integer\",\"searchFieldOperation\":\"in\",\"searchFieldValue\":" + filterValues.toJSONArray() + "}"
            return condition.toJSONObject()
        } else if (dataType == FilterItemDataType.MULTI_CHOOSE) {
            // Builds one comma-separated string: selected "a", "" and "b" give "a,NULL,b", which
            // is matched with ilike as a single string value.
            val filterValueStr = StringBuilder("")
            optionList.filter {
                it.isSelected
            }.forEach {
                if (filterValueStr.isNotEmpty()) {
                    filterValueStr.append(",")
                }
                filterValueStr.append(if (it.value.count() == 0) "NULL" else it.value)
            }
            if (filterValueStr.isEmpty()) {
                return null
            }
            return ("{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.lang.String\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":\"" + filterValueStr + "\"}").toJSONObject()
        } else if (dataType == FilterItemDataType.TOGGLE) {
            // The value is converted with toBoolean, so "true" is emitted as an unquoted JSON
            // true. With nothing selected, control falls through to the final null.
            val optionValue = optionList.filter { it.isSelected }
            if (optionValue.isNotEmpty()) {
                return ("{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.lang.Boolean\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":" + optionValue.first().value.toBoolean() + "}").toJSONObject()
            }
        } else if (dataType == FilterItemDataType.MARK) {
            // MARK returns a plain List<String> of values instead of a JSONObject, so callers of
            // getSearchCondition get either type back.
            val filterValues = optionList.filter { it.isSelected }.map { it.value }
            if (filterValues.isEmpty()) {
                return null
            }
            return filterValues
        }
        return null
    }

    override fun copy(): FilterItemData {
        // New OptionModel instances keep isSelected changes on the copy from reaching the
        // original.
        val list = optionList.map {
            OptionModel(it.text, it.value, it.isSelected)
        }.toMutableList()
        return FilterItemChooseModel(title, name, dataType, isSingle, list)
    }
}
