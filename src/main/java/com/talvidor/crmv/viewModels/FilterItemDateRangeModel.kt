/*
 * Filter entry for a date field that offers eleven preset periods plus a custom range as the last
 * option, with the range bounds held in startDate and endDate. The options are fixed in the
 * constructor, so the custom option sits at optionList.size - 1, and the code relies on it staying
 * last. selectOption keeps the dates only while that custom option is being selected.
 * getSearchCondition sends the first selected option and adds the formatted bounds in the custom
 * case. copy carries the selection and the dates into a new instance.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import java.util.Date
import org.json.JSONObject

class FilterItemDateRangeModel : FilterItemData {
    data class OptionModel(val text: String, val value: String, var isSelected: Boolean)

    override val dataType = FilterItemDataType.DATE_RANGE
    override val title: String
    override val name: String
    val optionList: List<OptionModel>
    /**
     * Set directly by callers for the custom range; getSearchCondition uses them only when both
     * are non-null.
     */
    var startDate: Date? = null
    var endDate: Date? = null

    /**
     * Presets are identified by their value keys, such as "THIS_WEEK". The order matters, because
     * CUSTOM must stay at index 11, the last position.
     */
    constructor(field: JSONObject) {
        title = field.parseString("label")
        name = field.parseString("name")
        val list = mutableListOf<OptionModel>()
        list.add(OptionModel(LanguagesHelper.searchToday, "TODAY", false))
        list.add(OptionModel(LanguagesHelper.searchThisWeek, "THIS_WEEK", false))
        list.add(OptionModel(LanguagesHelper.searchThisMonth, "THIS_MONTH", false))
        list.add(OptionModel(LanguagesHelper.searchThisYear, "THIS_YEAR", false))
        list.add(OptionModel(LanguagesHelper.searchTomorrow, "TOMORROW", false))
        list.add(OptionModel(LanguagesHelper.searchNextWeek, "NEXT_WEEK", false))
        list.add(OptionModel(LanguagesHelper.searchNextMonth, "NEXT_MONTH", false))
        list.add(OptionModel(LanguagesHelper.searchYesterday, "YESTERDAY", false))
        list.add(OptionModel(LanguagesHelper.searchLastWeek, "LAST_WEEK", false))
        list.add(OptionModel(LanguagesHelper.searchLastMonth, "LAST_MONTH", false))
        list.add(OptionModel(LanguagesHelper.searchLastYear, "LAST_YEAR", false))
        list.add(OptionModel(LanguagesHelper.searchCustomTime, "CUSTOM", false))
        optionList = list
    }

    private constructor(title: String, name: String, optionList: MutableList<OptionModel>, startDate: Date?, endDate: Date?) {
        this.title = title
        this.name = name
        this.optionList = optionList
        this.startDate = startDate
        this.endDate = endDate
    }

    override fun emptySelectedOptions() {
        for (i in 0 until optionList.size) {
            optionList[i].isSelected = false
        }
    }

    /**
     * With 12 options, selectOption(11, true) keeps the dates, while selectOption(3, true) or
     * selectOption(11, false) clears them.
     */
    override fun selectOption(index: Int, isSelected: Boolean) {
        // The custom range dates are kept only while the last (custom) option is being selected
        if (index != optionList.size - 1 || !isSelected) {
            startDate = null
            endDate = null
        }
        // The dates are cleared before this bounds check, so even an out-of-range index resets
        // them.
        if (optionList.size > index) {
            optionList[index].isSelected = isSelected
        }
    }

    override fun getSearchCondition(): Any? {
        // Returns on the first selected option in list order, so when several are selected the
        // earliest index wins.
        optionList.forEachIndexed { index, optionModel ->
            if (optionModel.isSelected && index == optionList.size - 1) {
                val start = startDate
                val end = endDate
                // If the custom option is selected without both dates, nothing is returned here.
                // Because it is the last option, the loop then ends and the result is null.
                if (start != null && end != null) {
                    // The bounds are formatted with toStringOfDefaultPattern and sent alongside
                    // the "CUSTOM" value.
                    return ("{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.util.Date\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":\"" + optionModel.value + "\",\"startDateFieldValue\":\"" + start.toStringOfDefaultPattern() + "\",\"endDateFieldValue\":\"" + end.toStringOfDefaultPattern() + "\"}").toJSONObject()
                }
            } else if (optionModel.isSelected) {
                // A preset sends only its value key, such as "LAST_MONTH", and no dates.
                return ("{\"searchFieldName\":\"" + name + "\",\"dbType\":\"java.util.Date\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":\"" + optionModel.value + "\"}").toJSONObject()
            } else if (dataType == FilterItemDataType.MARK) {
                val filterValues = optionList.filter { it.isSelected }.map { it.value }
                if (filterValues.isEmpty()) {
                    return null
                }
                return filterValues
            }
        }
        return null
    }

    override fun copy(): FilterItemData {
        val list = optionList.map {
            OptionModel(it.text, it.value, it.isSelected)
        }.toMutableList()
        // The options are rebuilt so the copy's selection is independent; the same Date references
        // are passed on.
        return FilterItemDateRangeModel(title, name, list, startDate, endDate)
    }
}
