/*
 * Builds a bar-chart workbench card from a JSON config. The init block reads xtype to pick one of
 * two modes. It then fills the title, a single time-range filter with one option preselected, and
 * the first searchParameters for that mode. Response data is later handed to
 * setAimPerformanceBarData or setCustomRankingPerformanceBarData. Each of these clears itemList
 * and refills it, so itemList holds only the latest bars.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject
import java.util.Date

/**
 * index comes from the caller and is passed through unchanged to satisfy WorkbenchItemBaseModel.
 */
class WorkbenchItemBarChartModel(data: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.BAR_CHART

        // 列表数据。
        val itemList = mutableListOf<ItemModel>()

        // 筛选条件列表
        val filterConditionList: List<FilterItemData>

    // 头部模型
    val titleModel: WorkbenchItemTitleModel

    // 图表描述
    var chartDescription: String = ""

    // 请求数据参数。
    open var searchConditions: List<Any> = emptyList()
    /**
     * Seeded in init with the request keys for the chosen mode: aimYearMonth for AIM_PERFORMANCE,
     * or userPortal and statDate for CUSTOM_RANKING.
     */
    open var searchParameters: Map<String, Any> = mapOf()

    // 数据类型。
    enum class DataType {
        // 员工业绩目标完成情况。
        AIM_PERFORMANCE,
        // 该员工简易排名顺序与实际业绩对比。
        CUSTOM_RANKING
    }

    /**
     * Only xtype "aimPerformance" selects AIM_PERFORMANCE; any other value, including an empty
     * one, selects CUSTOM_RANKING.
     */
    val dataType: DataType
    // 该员工简易排名顺序与实际业绩对比
    val userPortal: String
    // 该员工简易排名顺序与实际业绩对比 默认本月    TODAY:今日; YESTERDAY:昨日; THIS_WEEK:本周; LAST_WEEK:上周; THIS_MONTH:本月; LAST_MONTH: 上月; THIS_YEAR: 今年; LAST_YEAR: 去年
    val firstStatDate: String

    init {
        // Every val without an initializer is assigned in both branches, which Kotlin requires
        // before the object is complete.
        val xtype = data.parseString("xtype")
            val title = data.parseString("title")

            if (xtype == "aimPerformance") {
            dataType = DataType.AIM_PERFORMANCE
            userPortal = ""
            firstStatDate = "THIS_MONTH"
            titleModel = WorkbenchItemTitleModel(title, R.mipmap.workbench_aimperf_title, false, true)
            filterConditionList = getAimPerformanceFilterConditions()
            val now = Date()
            // Pads single-digit months, so month 3 becomes "03" and the value reads "<year>-03",
            // the same format as the filter's this-month option value.
            val dateMonth = if (now.dateMonth() < 10) "0" + now.dateMonth().toString() else now.dateMonth().toString()
            val dateStr = now.dateYear().toString() + "-" + dateMonth

            // Matches option 0 of the filter built by getAimPerformanceFilterConditions, which is
            // also the preselected option.
            searchParameters = mapOf("aimYearMonth" to dateStr)
        } else {
            dataType = DataType.CUSTOM_RANKING
            userPortal = data.parseString("userPortal")

            // This local shadows the property, so the assignment on the next line needs "this." to
            // reach the field.
            val firstStatDate = data.parseString("statDate")
            // An empty or missing statDate falls back to THIS_MONTH; a non-empty value is kept as
            // given, even if it is not one of the eight codes.
            this.firstStatDate = if (firstStatDate.isEmpty()) "THIS_MONTH" else firstStatDate

            titleModel = WorkbenchItemTitleModel(title, R.mipmap.workbench_custom_stat, false, true)

            // Must run after this.firstStatDate is assigned, because
            // getCustomRankingFilterConditions reads it to choose the preselected option.
            filterConditionList = getCustomRankingFilterConditions()

            searchParameters = mapOf("userPortal" to userPortal, "statDate" to this.firstStatDate)
        }
    }

    /**
     * 查询条件。
     */
    private fun getAimPerformanceFilterConditions(): List<FilterItemData> {
        val items = mutableListOf<FilterItemData>()

        val now = Date()
        // Going back from month 1 moves to month 12 of the previous year; any other month keeps
        // the current year.
        val lastYear = if (now.dateMonth() == 1) (now.dateYear() - 1) else now.dateYear()
        val lastMonth = if (now.dateMonth() == 1) 12 else (now.dateMonth()-1)
        val thisMonth = if (now.dateMonth() < 10) "0" + now.dateMonth().toString() else now.dateMonth().toString()
        val lastMonthStr = if (lastMonth < 10) "0$lastMonth" else lastMonth.toString()

        // Four options: two month values formatted "year-MM" and two bare year values, all sent
        // under the same aimYearMonth name.
        val optionText = "[{\"text\":\"${LanguagesHelper.searchThisMonth}\",\"value\":\"${now.dateYear()}-$thisMonth\"}," +
        "{\"text\":\"${LanguagesHelper.searchLastMonth}\",\"value\":\"${lastYear}-$lastMonthStr\"}," +
                "{\"text\":\"${LanguagesHelper.searchThisYear}\",\"value\":\"${now.dateYear()}\"}," +
                "{\"text\":\"${LanguagesHelper.searchLastYear}\",\"value\":\"${now.dateYear()-1}\"}]"

       // The filter name equals the searchParameters key set in init.
       val json =  "{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"aimYearMonth\",\"options\":${optionText.toJSONArray()}}".toJSONObject()

        // 默认选中本月
        val item = FilterItemChooseModel(json, true)
        // Index 0 is the current month, which matches the aimYearMonth value set in init.
        item.selectOption(0, true)
        items.add(item)

        return items
    }

    /**
     * 查询条件。 TODAY:今日; YESTERDAY:昨日; THIS_WEEK:本周; LAST_WEEK:上周; THIS_MONTH:本月; LAST_MONTH: 上月; THIS_YEAR: 今年; LAST_YEAR: 去年
     * 该员工简易排名顺序与实际业绩对比 默认本月 选中idx 4
     */
    private fun getCustomRankingFilterConditions(): List<FilterItemData> {
        val items = mutableListOf<FilterItemData>()
        val optionText = mutableListOf<JSONObject>()
        // Each option is a single-entry object that maps the localized label to the period code,
        // and the order here fixes the indices used below.
        optionText.add("{\"${LanguagesHelper.searchToday}\":\"TODAY\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchYesterday}\":\"YESTERDAY\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchThisWeek}\":\"THIS_WEEK\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchLastWeek}\":\"LAST_WEEK\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchThisMonth}\":\"THIS_MONTH\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchLastMonth}\":\"LAST_MONTH\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchThisYear}\":\"THIS_YEAR\"}".toJSONObject())
        optionText.add("{\"${LanguagesHelper.searchLastYear}\":\"LAST_YEAR\"}".toJSONObject())


        val json =  "{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"searchParam\",\"options\":${optionText.toJSONArray()}}".toJSONObject()

        // 默认选中本月
        val item = FilterItemChooseModel(json, true)
        // Preselects the option matching firstStatDate; index 4 is THIS_MONTH.
        val selectedIndex = listOf("TODAY", "YESTERDAY", "THIS_WEEK", "LAST_WEEK", "THIS_MONTH", "LAST_MONTH", "THIS_YEAR", "LAST_YEAR").indexOf(firstStatDate)
        // A statDate outside the eight codes gives indexOf -1 and falls back to 4, which is
        // THIS_MONTH.
        item.selectOption(if (selectedIndex >= 0) selectedIndex else 4, true)
        items.add(item)

        return items
    }

    /**
     * 设置列表数据。
     */
    fun setAimPerformanceBarData(data: JSONObject) {
        itemList.clear()

        // For AIM_PERFORMANCE this is the "year-MM" or "year" string currently in
        // searchParameters. If the key is absent, the description is empty.
        val searchDate = searchParameters["aimYearMonth"]
        chartDescription = searchDate?.toString() ?: ""

        // Always adds four bars in a fixed order: order target, order completed, payment target,
        // payment completed.
        val aimOrderMoney = data.parseDouble("aimOrderMoney")
        itemList.add(ItemModel(LanguagesHelper.uiWorkbenchBarChartAimOrderMoney, aimOrderMoney))
        val aimOrderMoneyComplete = data.parseDouble("aimOrderMoneyComplete")
        itemList.add(ItemModel(LanguagesHelper.uiWorkbenchBarChartAimOrderMoneyComplete, aimOrderMoneyComplete))
        val aimPayMoney = data.parseDouble("aimPayMoney")
        itemList.add(ItemModel(LanguagesHelper.uiWorkbenchBarChartAimPayMoney, aimPayMoney))
        val aimPayMoneyComplete = data.parseDouble("aimPayMoneyComplete")
        itemList.add(ItemModel(LanguagesHelper.uiWorkbenchBarChartAimPayMoneyComplete, aimPayMoneyComplete))
    }

    /**
     * 设置列表数据。
     */
    fun setCustomRankingPerformanceBarData(dataList: List<JSONObject>) {
        // The description is cleared here, and bars follow dataList order, one per entry, taking
        // the label from "name" and the height from "data".
        itemList.clear()
        chartDescription = ""
        dataList.forEach { item ->
            val title = item.parseString("name")
            val value = item.parseDouble("data")
            itemList.add(ItemModel(title, value))
        }
    }


    // 列表数据模型
    data class ItemModel(
        // 体系标题
        val title: String,
        // 对应值
        val value: Double
    )

}
