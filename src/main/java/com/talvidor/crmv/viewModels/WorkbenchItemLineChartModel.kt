/*
 * Models a sales-trend line chart card on the workbench. The constructor takes a title from the
 * JSON, builds a header with filtering on, and seeds searchParameters with the current year and
 * the "customer" type. setSaleTrendFilterCondition builds four choice filters from JSON strings:
 * department, year, visible scope and statistic object. setSaleTrendNodeData replaces the chart
 * points and picks a description from the saleTrendType found in searchParameters at call time, so
 * whatever map is current then decides the label.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject
import java.util.Date

class WorkbenchItemLineChartModel(data: JSONObject, override val index: Int) :
    WorkbenchItemBaseModel() {
    // 图表类型
    override val style: WorkbenchItemStyle = WorkbenchItemStyle.LINE_CHART
    // 线图数据类型
    enum class DataType {
        SALE_TREND
    }
    data class ItemModel(val title: String, val value: Double)

    /**
     * Filled only by setSaleTrendNodeData, keeping the order of the incoming list.
     */
    val itemList: MutableList<ItemModel> = mutableListOf()
    val dataType: DataType = DataType.SALE_TREND

    val titleModel: WorkbenchItemTitleModel
    var filterConditionList: List<FilterItemData> = listOf()
        private set

    // 其他图表参数
    var chartDescription: String = ""
    var searchConditions: List<Any> = listOf()
    /**
     * Holds the saleTrendType key that setSaleTrendNodeData reads to choose chartDescription.
     */
    var searchParameters: Map<String, Any> = mapOf()

    init {
        data.parseString("xtype")
        val title: String = data.parseString("title")
        titleModel = WorkbenchItemTitleModel(
            title,
            R.mipmap.workbench_saletrend_title,
            isRefresh = false,
            isFilter = true
        )

        // Starts empty; filters appear only after setSaleTrendFilterCondition runs.
        filterConditionList = listOf()

        // 设置默认searchParameters
        val currentYear = Date().dateYear()
        searchParameters = mapOf(
                "saleTrendTime" to currentYear.toString(),
                "saleTrendType" to "customer"
        )
    }


    fun setSaleTrendFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        // This local shadows the property and is built fully before being published through
        // this.filterConditionList at the end.
        var filterConditionList: MutableList<FilterItemData> = mutableListOf()

        // 部门选择
        run {
            // Name and id are both turned into strings by the templates, so a null name becomes
            // the text "null".
            val deptArray = deptModelList.map { it ->
                JSONObject().put("text", "${it.name}").put("value", "${it.id}")
            }
            val dict = "{\"label\":\"${LanguagesHelper.searchDept}\",\"name\":\"deptId\",\"xtype\":\"selectField\",\"options\":${deptArray.toJSONArray()}}"
            val item: FilterItemChooseModel = FilterItemChooseModel(dict.toJSONObject(), true)
            filterConditionList.add(item)
        }

        // 时间段，默认选中第一个
        run {
            val date = Date()
            // Gives three year options: for current year Y they are "Y", "Y-1" and "Y-2" as
            // computed numbers. Index 0 (this year) is selected below.
            val optionStr = "[{\"text\":\"${LanguagesHelper.searchThisYear}\",\"value\":\"${date.dateYear()}\"},{\"text\":\"${LanguagesHelper.searchLastYear}\",\"value\":\"${(date.dateYear()) - 1}\"},{\"text\":\"${LanguagesHelper.searchBeforeLastYear}\",\"value\":\"${(date.dateYear()) - 2}\"}]"
            val dict = "{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"saleTrendTime\",\"options\":${optionStr.toJSONArray()}}"
            val item = FilterItemChooseModel(dict.toJSONObject(), true)
            item.selectOption(0, true)
            filterConditionList.add(item)
        }

        // 可见范围
        run {
            // These values are JSON booleans rather than strings. Option 1, include subordinates,
            // is preselected.
            val optionStr = "[{\"text\":\"${LanguagesHelper.searchThisDept}\",\"value\":false},{\"text\":\"${LanguagesHelper.searchIncludeSubordinate}\",\"value\":true}]"
            val dict = "{\"label\":\"${LanguagesHelper.searchPowerRange}\",\"name\":\"isContain\",\"options\":${optionStr.toJSONArray()}}"
            val item = FilterItemChooseModel(dict.toJSONObject(), true)
            item.selectOption(1, true)
            filterConditionList.add(item)
        }

        // 统计对象
        run {
            // There are seven options, and their values are the same keys that
            // setSaleTrendNodeData maps back to labels.
            val optionStr = "[{\"text\":\"${LanguagesHelper.searchCustomer}\",\"value\":\"customer\"},{\"text\":\"${LanguagesHelper.searchCustomerFollow}\",\"value\":\"customer_follow\"},{\"text\":\"${LanguagesHelper.searchSaleChance}\",\"value\":\"sale_chance\"},{\"text\":\"${LanguagesHelper.searchSaleChanceFollow}\",\"value\":\"sale_chance_follow\"},{\"text\":\"${LanguagesHelper.searchContractOrder}\",\"value\":\"contract_order\"},{\"text\":\"${LanguagesHelper.searchContractOrderMoney}\",\"value\":\"contract_order_money\"},{\"text\":\"${LanguagesHelper.searchPayMoney}\",\"value\":\"pay_money\"}]"
            val dict = "{\"label\":\"${LanguagesHelper.searchSearchType}\",\"name\":\"saleTrendType\",\"options\":${optionStr.toJSONArray()}}"
            val item = FilterItemChooseModel(dict.toJSONObject(), true)
            item.selectOption(0, true)
            filterConditionList.add(item)
        }

        this.filterConditionList = filterConditionList
    }

    /**
     * Clearing first makes each call replace the points instead of appending. Each object's "name"
     * becomes the title and its "data" becomes the value.
     */
    fun setSaleTrendNodeData(dataList: List<JSONObject>) {
        itemList.clear()

        // If the key is missing this falls back to "", which yields an empty description.
        var dataType: String = this.searchParameters["saleTrendType"]?.toString() ?: ""

        fun processCommonData(dataList: List<JSONObject>) {
            dataList.forEach {
                val title: String = it.parseString("name")
                val value: Double = it.parseDouble("data")
                itemList.add(ItemModel(title, value))
            }
        }

        processCommonData(dataList)
        // Each type gets the same label as its filter option. For example, "pay_money" gives
        // searchPayMoney, and any unknown type gives an empty string.
        this.chartDescription = when (dataType) {
            "customer" -> LanguagesHelper.searchCustomer
            "customer_follow" -> LanguagesHelper.searchCustomerFollow
            "sale_chance" -> LanguagesHelper.searchSaleChance
            "sale_chance_follow" -> LanguagesHelper.searchSaleChanceFollow
            "contract_order" -> LanguagesHelper.searchContractOrder
            "contract_order_money" -> LanguagesHelper.searchContractOrderMoney
            "pay_money" -> LanguagesHelper.searchPayMoney
            else -> ""
        }
    }
}
