/*
 * Builds a funnel-chart workbench card for sale-chance statistics. The init block chooses count or
 * money mode from xtype and sets fixed request parameters. Filters are not built in init:
 * filterConditionList stays empty until setChanceStatFilterConditions receives a field list.
 * setChanceStatItemData replaces itemList with one entry per data object.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class WorkbenchItemFunnelChartModel(data: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.FUNNEL_CHART

        // 列表数据。
        val itemList = mutableListOf<ItemModel>()

        // 筛选条件列表
        var filterConditionList: List<FilterItemData> = emptyList()
        /**
         * Only setChanceStatFilterConditions can replace the list, and it does so as a whole.
         */
        private set

    // 头部模型
    val titleModel: WorkbenchItemTitleModel

    // 请求数据参数。
    open var searchConditions: List<Any> = emptyList()
    open var searchParameters: Map<String, Any> = mapOf()

    // 数据类型。
    enum class DataType {
        // 商机数目统计
        CHANCE_NUM_STAT,
        // 商机金额统计
        CHANCE_MONEY_STAT
    }

    val dataType: DataType

    init {
        val xtype = data.parseString("xtype")
        val title = data.parseString("title")

        // Only "saleChanceRankingChart" gives CHANCE_NUM_STAT; any other xtype gives
        // CHANCE_MONEY_STAT.
        dataType = if (xtype == "saleChanceRankingChart") DataType.CHANCE_NUM_STAT else DataType.CHANCE_MONEY_STAT

        titleModel =  WorkbenchItemTitleModel(title, R.mipmap.workbench_chasta_title, false, true)

        // meAndLower true matches the range filter's default option 0.
        searchParameters = mapOf("moduleId" to "sale_chance", "groupField" to "followPhase", "meAndLower" to true)
    }

    fun setChanceStatFilterConditions(fieldList: List<JSONObject>) {
        val optionList = mutableListOf<FilterItemData>()

        // Money mode puts a statField filter first, which makes the range filter the second entry.
        // Count mode has only the range filter.
        if (dataType == DataType.CHANCE_MONEY_STAT) {
            val optionText = mutableListOf<JSONObject>()
            // Each field's fieldText and fieldName become an option's text and value, and the list
            // keeps the order of fieldList.
            fieldList.forEach { field ->
                optionText.add("{\"text\":\"${field.parseString("fieldText")}\",\"value\":\"${field.parseString("fieldName")}\"}".toJSONObject())
            }

            val json = "{\"label\":\"${LanguagesHelper.searchSearchType}\",\"name\":\"statField\",\"xtype\":\"selectField\",\"options\":${optionText.toJSONArray()}}".toJSONObject()
            // 默认选中第一项 类型
            val item = FilterItemChooseModel(json, true)
            item.selectOption(0, true)
            optionList.add(item)
        }

        // The values are JSON booleans rather than strings, the same type as meAndLower in
        // searchParameters.
        val optionText = "[{\"text\":\"${LanguagesHelper.searchIntraGroup}\",\"value\":true},{\"text\":\"${LanguagesHelper.searchOnlyMe}\",\"value\":false}]"
        val json =  "{\"label\":\"${LanguagesHelper.searchRange}\",\"name\":\"meAndLower\",\"options\":${optionText.toJSONArray()}}".toJSONObject()
        // 默认选中范围 组内
        val item = FilterItemChooseModel(json, true)
        item.selectOption(0, true)
        optionList.add(item)

        // Each call replaces the list rather than appending, so repeated calls do not duplicate
        // filters.
        filterConditionList = optionList
    }

    /**
     * 设置列表数据。
     */
    fun setChanceStatItemData(dataList: List<JSONObject>) {
        // Cleared first, so each call shows only the new dataList. Each entry reads name, value,
        // realValue and itemId into ItemModel, keeping the input order.
        itemList.clear()

        dataList.forEach { item ->
            val title = item.parseString("name")
            val value = item.parseDouble("value")
            val realValue = item.parseDouble("realValue")
            val itemId = item.parseInt("itemId")
            itemList.add(ItemModel(title, value, realValue, itemId))
        }
    }

    // 列表数据模型
    data class ItemModel(
        // 体系标题
        val title: String,
        // 对应值
        val value: Double,
        val realValue: Double,
        val itemId: Int
    )

}
