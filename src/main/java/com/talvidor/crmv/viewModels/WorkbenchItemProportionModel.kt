/*
 * Models a workbench card that shows a list of statistic rows, either a month statistic or a
 * custom statistic, built from one JSON config object. The constructor sets fixed defaults, the
 * title model and the starting searchParameters. The caller then supplies department data to build
 * filterConditionList, and row JSON to fill itemList. Each row copies the card's searchParameters
 * as they stand when its data is set, reshaped per module into its own parameters and, for month
 * rows, search conditions. Assigning searchParameters reruns the filter-title lookup against the
 * current filterConditionList, so the filters must be built before that assignment if the title is
 * to follow the chosen option.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import org.json.JSONObject

/**
 * The xtype field alone picks the DataType: only "monthStat" gives MONTH_STAT, and every other
 * value gives CUSTOM_STAT.
 */
class WorkbenchItemProportionModel(data: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {

    enum class DataType { MONTH_STAT, CUSTOM_STAT }

    /**
     * One row of the card; isCustomStat picks which JSON keys are read (mid/val/title/detailId for
     * custom rows, moduleId/size/name for month rows), and month rows get empty or null values for
     * the custom-only fields.
     */
    class ItemModel(data: JSONObject, isCustomStat: Boolean) {

        val moduleId: String
        val number: String
        val title: String
        val subtitle: String
        val isUp: Boolean
        // CustomStat 独有
        val itemId: String
        val statCondition: List<Any>?
        val statDateField: String
        /**
         * Both stay null until the owning card fills them after construction; searchCondition is
         * only filled for month rows.
         */
        var searchParameter: Map<String, Any>? = null
        var searchCondition: List<Any>? = null

        init {
            if (isCustomStat) {
                moduleId = data.parseString("mid")
                number = data.parseString("val")
                title = data.parseString("title")
                subtitle = data.parseString("proportion")
                // True only when upDown is exactly "up_arrow"; any other value, including an empty
                // one, gives false.
                isUp = data.parseString("upDown") == "up_arrow"
                // CustomStat Begin
                itemId = data.parseString("detailId")
                val strCustomStatCondition = data.parseString("statSearchCond")
                // statSearchCond arrives as a string and is turned into a condition list by
                // ParametersHelper.
                statCondition = ParametersHelper.parseSearchConditions(strCustomStatCondition)
                statDateField = data.parseString("statDateField")
                // CustomStat End
            } else {
                moduleId = data.parseString("moduleId")
                number = data.parseString("size")
                title = data.parseString("name")
                subtitle = data.parseString("proportion")
                isUp = data.parseString("upDown") == "up_arrow"
                // CustomStat Begin
                itemId = ""
                statCondition = null
                statDateField = ""
                // CustomStat End
            }
        }

        /**
         * Takes the value of the "searchParam" key and inserts it raw into a JSON template chosen
         * by moduleId, naming that module's date field; for example "pay_plan" gives one condition
         * on payPlanDate, while "finance_invoice" gives two, the date plus invoiceState eq 2.
         */
        fun getMonthStatSearchCondition(parameter: Map<String, Any>): List<Any> {
            var strForeseeDate = ""
            // Same as looking up parameter["searchParam"]; if the key is absent the value stays
            // "".
            for ((k, v) in parameter) {
                if (k == "searchParam") {
                    strForeseeDate = v.toString()
                    break
                }
            }

            val conditionArr = mutableListOf<Any>()
            // Any moduleId not listed falls through to a condition on dateCreated.
            conditionArr.addAll((when (moduleId) {
                "customer_follow" -> """[{"searchFieldName":"startDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
                "sale_chance" -> """[{"searchFieldName":"foreseeDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
                "finance_expense", "finance_income" -> """[{"searchFieldName":"flowDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
                "contract_order" -> """[{"searchFieldName":"signDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
                "pay_plan" -> """[{"searchFieldName":"payPlanDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
                "finance_invoice" -> """[{"searchFieldName":"invoiceDate","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"},{"searchFieldName":"invoiceState","searchFieldOperation":"eq","searchFieldValue":"2","dbType":"java.util.Integer"}]""".toJSONArray()
                else -> """[{"searchFieldName":"dateCreated","searchFieldOperation":"ilike","searchFieldValue":$strForeseeDate,"dbType":"java.util.Date"}]""".toJSONArray()
            }).toJSONList())

            return conditionArr
        }

        /**
         * Copies the card parameters without "searchParam", whose value travels as a search
         * condition instead; for example
         * {"searchParam":"THIS_MONTH","empUpperAndLowerFields":"employee"} for "finance_income"
         * becomes
         * {"empUpperAndLowerFields":"employee","taskType":1,"searchParam":"financeIncome"}, and
         * unlisted modules just lose the key.
         */
        fun getMonthStatSearchParameter(parameter: Map<String, Any>): Map<String, Any> {
            val result = parameter.toMutableMap()
            // "searchParam" 已作为 searchCondition 参数
            result.remove("searchParam")

            // 为不同 Model 设置不同的 SearchParam
            when (moduleId) {
                "finance_expense" -> {
                    result["searchParam"] = "financeExpense"
                    result["byself"] = true
                }
                "finance_income" -> {
                    result["taskType"] = 1
                    result["searchParam"] = "financeIncome"
                }
                "fare_claims" -> result["searchParam"] = "monthStat"
            }

            return result
        }

        /**
         * Keeps every card parameter, such as statDate and empUpperAndLowerFields, except
         * userPortal, which is replaced by this row's own detail id.
         */
        fun getCustomStatSearchParameter(parameter: Map<String, Any>): Map<String, Any> {
            val result = parameter.toMutableMap()
            result.remove("userPortal")

            result["userPortalDetailId"] = itemId
            return result
        }
    }

    override val style = WorkbenchItemStyle.PROPORTION
    /**
     * The setter reruns the filter-title lookup on every assignment, including the one made in
     * init.
     */
    var searchParameters: Map<String, Any> = emptyMap()
        set(value) {
            field = value
            // 解析默认的 Filter Title
            parseTitleOfSearchParameters()
        }
    var searchConditions: List<Any> = emptyList()
    val titleModel: WorkbenchItemTitleModel

    val itemList = mutableListOf<ItemModel>()
    val dataType: DataType
    // CustomStat Begin
    val userPortal: String
    val existDeptFilter: Boolean
    val firstStatDate: String
    // CustomStat End

    var filterConditionList: List<FilterItemData>
        private set

    init {
        val xtype = data.parseString("xtype")
        val title = data.parseString("title")

        when (xtype) {
            "monthStat" -> {
                dataType = DataType.MONTH_STAT

                // CustomStat 独有，设置默认值
                userPortal = ""
                existDeptFilter = true
                // Month cards have no userPortal, always allow the department filter and start on
                // THIS_MONTH.
                firstStatDate = "THIS_MONTH"

                val chartIcon = R.mipmap.workbench_month_stat
                val isShowTitle = true
                val isShowFilter = true
                val filterTitle = LanguagesHelper.searchThisMonth
                titleModel = WorkbenchItemTitleModel(title, chartIcon, isShowTitle, isShowFilter, filterTitle)

                // Assigned before searchParameters, so the setter's lookup finds no filter and the
                // title keeps searchThisMonth.
                filterConditionList = emptyList()
                searchParameters = mapOf(
                    "searchParam" to "THIS_MONTH",
                    "empUpperAndLowerFields" to "employee"
                )
            }
            else -> {
                dataType = DataType.CUSTOM_STAT

                // CustomStat Begin
                userPortal = data.parseString("userPortal")
                existDeptFilter = data.parseBoolean("isEnableDeptSearch")
                val statDate = data.parseString("statDate")
                // An empty statDate falls back to THIS_MONTH, the same start a month card uses.
                firstStatDate = if (statDate.isEmpty()) "THIS_MONTH" else statDate
                // CustomStat End
                val chartIcon = R.mipmap.workbench_custom_stat
                val isShowTitle = true
                val isShowFilter = true
                val filterTitle = LanguagesHelper.searchThisMonth
                titleModel = WorkbenchItemTitleModel(title, chartIcon, isShowTitle, isShowFilter, filterTitle)

                filterConditionList = emptyList()
                // Without a "searchParam" key, the setter's title lookup stops at its empty check,
                // so the title starts as searchThisMonth.
                searchParameters = mapOf(
                    "userPortal" to userPortal,
                    "statDate" to firstStatDate,
                    "empUpperAndLowerFields" to "employee"
                )
            }
        }

    }

    /**
     * Builds two choose filters, a date range with eight fixed options and a department list in
     * deptModelList order, then swaps the whole list in; the title is not refreshed until
     * searchParameters is assigned again.
     */
    fun setMonthStatFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        val jsonList = mutableListOf<FilterItemData>()
        // 日期
        val dateOptArr = mutableListOf<JSONObject>().apply {
            add("""{"text":"${LanguagesHelper.searchToday}","value":"TODAY"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchYesterday}","value":"YESTERDAY"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisWeek}","value":"THIS_WEEK"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastWeek}","value":"LAST_WEEK"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisMonth}","value":"THIS_MONTH"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastMonth}","value":"LAST_MONTH"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisYear}","value":"THIS_YEAR"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastYear}","value":"LAST_YEAR"}""".toJSONObject())
        }
        val dateOptions = dateOptArr.toJSONArray().toString()
        val dateFilter = """{"label":"${LanguagesHelper.searchTimeRange}","name":"searchParam","options":${dateOptions}}""".toJSONObject().let {
            FilterItemChooseModel(it, true)
        }
        // 设置日期默认为本月，即 THIS_MONTH
        dateFilter.selectOption(4, true)
        jsonList.add(dateFilter)
        // 部门
        val optArr = mutableListOf<JSONObject>()
        for (deptModel in deptModelList) {
            val name = deptModel.name
            val id = deptModel.id
            """{"text":"${name}","value":"${id}"}""".toJSONObject().apply {
                optArr.add(this)
            }
        }
        val options = optArr.toJSONArray().toString()
        """{"label":"${LanguagesHelper.searchDept}","name":"deptId","xtype":"selectField","options":${options}}""".toJSONObject().apply {
            FilterItemChooseModel(this, true).apply {
                jsonList.add(this)
            }
        }
        filterConditionList = jsonList
    }

    fun setCustomStatFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        val jsonList = mutableListOf<FilterItemData>()
        // 日期
        val dateOptArr = mutableListOf<JSONObject>().apply {
            add("""{"text":"${LanguagesHelper.searchToday}","value":"TODAY"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchYesterday}","value":"YESTERDAY"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisWeek}","value":"THIS_WEEK"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastWeek}","value":"LAST_WEEK"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisMonth}","value":"THIS_MONTH"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastMonth}","value":"LAST_MONTH"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchThisYear}","value":"THIS_YEAR"}""".toJSONObject())
            add("""{"text":"${LanguagesHelper.searchLastYear}","value":"LAST_YEAR"}""".toJSONObject())
        }
        val dateOptions = dateOptArr.toJSONArray().toString()
        // Named "statDate", the same key the custom-stat searchParameters use for the date.
        val dateFilter = """{"label":"${LanguagesHelper.searchTimeRange}","name":"statDate","options":${dateOptions}}""".toJSONObject().let {
            FilterItemChooseModel(it, true)
        }
        // 设置日期默认为 firstStatDate，未知时为本月，即 THIS_MONTH
        val selectedIndex = dateOptArr.indexOfFirst { it.parseString("value") == firstStatDate }
        dateFilter.selectOption(if (selectedIndex >= 0) selectedIndex else 4, true)
        jsonList.add(dateFilter)
        // 部门
        if (existDeptFilter) {
            val optArr = mutableListOf<JSONObject>()
            for (deptModel in deptModelList) {
                val name = deptModel.name
                val id = deptModel.id
                """{"text":"${name}","value":"${id}"}""".toJSONObject().apply {
                    optArr.add(this)
                }
            }
            val options = optArr.toJSONArray().toString()
            """{"label":"${LanguagesHelper.searchDept}","name":"deptId","xtype":"selectField","options":${options}}""".toJSONObject().apply {
                FilterItemChooseModel(this, true).apply {
                    jsonList.add(this)
                }
            }
        }
        filterConditionList = jsonList
    }

    /**
     * Rows read searchParameters at call time; assigning searchParameters later does not change
     * rows already built, so this must be called again with fresh data.
     */
    fun setMonthStatItemData(dataList: List<JSONObject>) {
        itemList.clear()
        for (data in dataList) {
            ItemModel(data, false).apply {
                // 设置 SearchParameter 和 SearchCondition
                searchParameter = getMonthStatSearchParameter(searchParameters)
                searchCondition = getMonthStatSearchCondition(searchParameters)

                itemList.add(this)
            }
        }
    }

    /**
     * Custom rows get only a search parameter; their searchCondition stays null.
     */
    fun setCustomStatItemData(dataList: List<JSONObject>) {
        itemList.clear()
        for (data in dataList) {
            ItemModel(data, true).apply {
                // 设置 SearchParameter
                searchParameter = getCustomStatSearchParameter(searchParameters)

                itemList.add(this)
            }
        }
    }

    /**
     * 解析 Title 中 Filter Title
     */
    private fun parseTitleOfSearchParameters() {
        // Both DataType values lead here, so this reads the "searchParam" value and uses "" when
        // the key is absent.
        val searchParam = if (dataType == DataType.MONTH_STAT || dataType == DataType.CUSTOM_STAT) {
            searchParameters["searchParam"]?.toString() ?: ""
        } else ""
        // 无搜索参数
        if (searchParam.isEmpty()) return
        // 查找 Date Field
        var targetFilter: FilterItemData? = null
        // The first filter named "searchParam" is used; later ones with the same name are ignored.
        for (filterItem in filterConditionList) {
            if (dataType == DataType.MONTH_STAT || dataType == DataType.CUSTOM_STAT) {
                if (filterItem.name == "searchParam") {
                    targetFilter = filterItem
                    break
                }
            }
        }
        if (targetFilter == null) return

        var filterTitle = ""
        if (targetFilter.dataType == FilterItemDataType.CHOOSE) {
            ((targetFilter as? FilterItemChooseModel)?.optionList ?: emptyList()).let { options ->
                for (option in options) {
                    // Every option is checked, so if several share the value, the last one's text
                    // wins.
                    if (option.value == searchParam) {
                        filterTitle = option.text
                    }
                }
            }
        } else if (targetFilter.dataType == FilterItemDataType.DATE_RANGE) {
            ((targetFilter as? FilterItemDateRangeModel)?.optionList ?: emptyList()).let { options ->
                for (option in options) {
                    if (option.value == searchParam) {
                        filterTitle = option.text
                    }
                }
            }
        }
        // 为防止 Filter Title 值为空，故设置默认值
        titleModel.filterTitle = if (filterTitle.isNotEmpty()) filterTitle else LanguagesHelper.searchThisMonth
    }
}
