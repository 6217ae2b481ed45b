/*
 * Builds one workbench card model from a JSON config, picking one of four data kinds from its
 * xtype and title, and holds the card's item rows plus the query conditions and parameters those
 * rows use. The init block sets the data kind, the title model and an optional date-range filter
 * list, then assigns default searchConditions and searchParameters; their setters recompute the
 * filter title shown on the card. Callers then pass row data to the set…ItemData method that
 * matches dataType, and each call rebuilds itemList with ItemModels carrying their own query
 * conditions and parameters. Reassigning the search state later updates the title only, not rows
 * already built.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import org.json.JSONObject

/**
 * Every val below is assigned exactly once in each init branch, and within a branch it must be
 * assigned before searchConditions or searchParameters is set, because those setters read
 * dataType, filterConditionList and titleModel.
 */
class WorkbenchItemPlainModel(data: JSONObject, index: Int) : WorkbenchItemBaseModel() {

    override val index: Int
    /**
     * LIST only when the config title equals the fixed schedule title literal also tested in init;
     * every other card, including agency and workBrief, is PLAIN.
     */
    override val style: WorkbenchItemStyle
    val dataType: DataType
    val userPortal: String
    /**
     * True only for cards outside agency and workBrief whose config sets isEnableDateSearch; it
     * decides both the filter button and whether a filter list exists.
     */
    val existDateFilter: Boolean
    val titleModel: WorkbenchItemTitleModel

    /**
     * Null for TODAY_DO, and for the other branches whenever existDateFilter is false; both title
     * parsers then do nothing, so filterTitle keeps what the title model was built with.
     */
    val filterConditionList: List<FilterItemData>?
    var searchConditions: List<Any> = listOf()
        set(value) {
            field = value
            // Runs after the new value is stored, so the parser sees it; this also runs inside
            // init.
            parseTitleOfSearchConditions()
        }
    var searchParameters: Map<String, Any> = mapOf()
        set(value) {
            field = value
            // Same pattern as searchConditions: store first, then rebuild filterTitle from the new
            // map.
            parseTitleOfSearchParameters()
        }
    /**
     * Filled only by the set…ItemData methods, each of which clears it first, so a call replaces
     * the rows rather than appending.
     */
    val itemList: MutableList<ItemModel> = ArrayList()

    init {
        this.index = index
        val xtype = data.parseString("xtype")
        val title = data.parseString("title")
        // The same title test picks TODAY_SCHUDE further down, so a card with this title is LIST
        // styled even when its xtype is agency or workBrief.
        style = if (title == "今日日程") WorkbenchItemStyle.LIST else WorkbenchItemStyle.PLAIN

        if (xtype == "agency") {
            dataType = DataType.TODAY_DO
            userPortal = ""
            existDateFilter = false
            titleModel = WorkbenchItemTitleModel(
                title,
                R.mipmap.workbench_dotoday_title,
                isRefresh = true,
                isFilter = false
            )
            // With no filter list, the searchParameters assignment below stores the map and the
            // title parser exits at once.
            filterConditionList = null

            // The setter runs, but parseTitleOfSearchParameters returns early anyway because
            // dataType is not CUSTOM_AGENCY.
            searchParameters = mapOf("empUpperAndLowerFields" to "employee")
        } else if (xtype == "workBrief") {
            dataType = DataType.WORK_BRIEF
            userPortal = ""
            existDateFilter = false
            titleModel = WorkbenchItemTitleModel(
                title,
                R.mipmap.workbench_workbrief_title,
                isRefresh = true,
                isFilter = true,
                filterTitle = LanguagesHelper.searchThisMonth
            )
            // Must come before the searchConditions assignment, whose setter looks up the
            // dateCreated filter in this list.
            filterConditionList = getWorkBriefFilterConditions()

            // Trace: the setter finds the JSONObject with searchFieldName dateCreated, takes
            // searchFieldValue THIS_MONTH, then searches the dateCreated filter's options for
            // value THIS_MONTH; if none matches, filterTitle becomes
            // LanguagesHelper.searchThisMonth.
            searchConditions = "[{\"searchFieldName\":\"dateCreated\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":\"THIS_MONTH\",\"dbType\":\"java.util.Date\"}]".toJSONArray().toJSONList()
            // These parameters are later handed unchanged to every work-brief row by
            // setWorkBriefItemData.
            searchParameters = mapOf("empUpperAndLowerFields" to "employee")
        } else {
            userPortal = data.parseString("userPortal")
            // Read before the title branch because the custom-agency title model uses it for
            // isFilter.
            existDateFilter = data.parseBoolean("isEnableDateSearch")

            // Checked only here, after the xtype tests, so an agency or workBrief config with this
            // title keeps its own data type.
            if (title == "今日日程") {
                dataType = DataType.TODAY_SCHUDE
                titleModel = WorkbenchItemTitleModel(
                    title,
                    R.mipmap.workbench_custom_agency,
                    isRefresh = true,
                    isFilter = false,
                    filterTitle = LanguagesHelper.searchToday,
                    isMore = true
                )
            } else {
                dataType = DataType.CUSTOM_AGENCY
                titleModel = WorkbenchItemTitleModel(
                    title,
                    R.mipmap.workbench_custom_agency,
                    isRefresh = true,
                    isFilter = existDateFilter,
                    filterTitle = LanguagesHelper.searchToday
                )
            }

            // Assigned after titleModel and before searchParameters so the setter below can find
            // the statDate filter.
            filterConditionList = if (existDateFilter) getCustomAgencyFilterConditions() else null
            // Trace for a date-enabled custom card: statDate TODAY becomes the search value, and
            // the statDate filter's option with value TODAY supplies filterTitle; with no match it
            // falls back to searchThisMonth.
            searchParameters = mapOf("userPortal" to userPortal, "statDate" to "TODAY")
        }
    }

    private fun getWorkBriefFilterConditions(): List<FilterItemData> {
        val list: MutableList<FilterItemData> = ArrayList()
        // The name field is dateCreated, matching the field the work-brief conditions and
        // parseTitleOfSearchConditions look for.
        val dateRangeModel = FilterItemDateRangeModel("{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"dateCreated\"}".toJSONObject())
        // Preselects the option at index 2 of the date-range model; the index is positional, so
        // reordering that model's options changes which range starts selected.
        dateRangeModel.selectOption(2, true)
        list.add(dateRangeModel)

        return list
    }

    private fun getCustomAgencyFilterConditions(): List<FilterItemData> {
        val list: MutableList<FilterItemData> = ArrayList()
        // Named statDate so parseTitleOfSearchParameters can match it against the statDate
        // parameter.
        val dateRangeModel = FilterItemDateRangeModel("{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"statDate\"}".toJSONObject())
        // Preselects the option at index 0 for custom-agency cards, where work brief uses index 2.
        dateRangeModel.selectOption(0, true)
        list.add(dateRangeModel)

        return list
    }

    /**
     * Rows come from the schedule constructor, which sets moduleId to an empty string.
     */
    fun setTodaySchudeItemData(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach {
            val itemModel = ItemModel(it)
            // With moduleId empty, both getters fall to their else branches, so every schedule row
            // gets an empty condition list and an empty parameter map.
            itemModel.searchCondition = itemModel.getTodayDoSearchCondition()
            itemModel.searchParameter = itemModel.getTodayDoSearchParameter()
            itemList.add(itemModel)
        }
    }

    /**
     * Rows use the non-custom constructor, so moduleId comes from each record's moduleId key and
     * selects that row's conditions and parameters.
     */
    fun setTodayDoItemData(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach {
            val itemModel = ItemModel(it, isCustomAgency = false)
            itemModel.searchCondition = itemModel.getTodayDoSearchCondition()
            itemModel.searchParameter = itemModel.getTodayDoSearchParameter()
            itemList.add(itemModel)
        }
    }

    /**
     * Uses searchConditions and searchParameters as they stand at call time; changing them
     * afterwards does not alter rows already built.
     */
    fun setWorkBriefItemData(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach {
            val itemModel = ItemModel(it, isCustomAgency = false)
            itemModel.searchCondition = itemModel.getWorkBriefSearchCondition(searchConditions)
            // Each row holds the card's current map itself; a later reassignment of
            // searchParameters replaces the card's field but leaves these rows pointing at the old
            // map.
            itemModel.searchParameter = searchParameters
            itemList.add(itemModel)
        }
    }

    /**
     * Rows get parameters only; searchCondition stays null, and the row's own statCondition is
     * filled from its record instead.
     */
    fun setCustomAgencyItemData(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach {
            val itemModel = ItemModel(it, isCustomAgency = true)
            // Derived from the card's current searchParameters, so a date range chosen before this
            // call is carried into each row.
            itemModel.searchParameter = itemModel.getCustomAgencySearchParameter(searchParameters)
            itemList.add(itemModel)
        }
    }

    private fun parseTitleOfSearchConditions() {
        // An empty list leaves the previous filterTitle in place rather than resetting it.
        if (searchConditions.isEmpty()) return

        filterConditionList?.apply {
            var searchValue = ""
            for (tmp in searchConditions) {
                // Entries that are not JSONObject are skipped, so a list of other types never
                // changes the title.
                if (tmp !is JSONObject) continue

                val fieldName = tmp.parseString("searchFieldName")
                // Only work-brief cards take a value here, so for any other data type searchValue
                // stays empty and the method returns below.
                if (dataType == DataType.WORK_BRIEF && fieldName == "dateCreated") {
                    searchValue = tmp.parseString("searchFieldValue")
                    break
                }
            }
            // Also reached when no dateCreated condition exists.
            if (searchValue.isEmpty()) return

            var searchFilter: FilterItemData? = null
            for (filter in this) {
                // Matched by filter name; with no dateCreated filter the title is left as it was.
                if (dataType == DataType.WORK_BRIEF && filter.name == "dateCreated") {
                    searchFilter = filter
                    break
                }
            }
            if (searchFilter == null) return

            var result = ""
            if (searchFilter.dataType == FilterItemDataType.CHOOSE) {
                val optionList = (searchFilter as? FilterItemChooseModel)?.optionList ?: listOf()
                for (option in optionList) {
                    // No break: if several options share the value, the last one's text wins.
                    if (option.value == searchValue) {
                        result = option.text
                    }
                }
            } else if (searchFilter.dataType == FilterItemDataType.DATE_RANGE) {
                val optionList = (searchFilter as? FilterItemDateRangeModel)?.optionList ?: listOf()
                for (option in optionList) {
                    if (option.value == searchValue) {
                        result = option.text
                    }
                }
            }
            // An empty result, meaning no option matched, falls back to the this-month label.
            titleModel.filterTitle = if (result.isNotEmpty()) result else LanguagesHelper.searchThisMonth
        }
    }

    private fun parseTitleOfSearchParameters() {
        filterConditionList?.apply {
            // An "endDate" parameter means a custom date range was chosen
            val searchValue =  if (dataType == DataType.CUSTOM_AGENCY) {
                // A missing statDate gives an empty value, which makes the method return before
                // touching the title.
                if (searchParameters.containsKey("endDate")) "CUSTOM" else searchParameters["statDate"]?.toString() ?: ""
            } else ""
            // Non-custom cards always arrive here with an empty value and leave the title
            // unchanged.
            if (searchValue.isEmpty()) return

            var searchFilter: FilterItemData? = null
            for (filter in this) {
                // Matched by the statDate name set in getCustomAgencyFilterConditions; a CUSTOM
                // search value is looked up among that filter's options like any other value.
                if (dataType == DataType.CUSTOM_AGENCY && filter.name == "statDate") {
                    searchFilter = filter
                    break
                }
            }
            if (searchFilter == null) return

            var result = ""
            if (searchFilter.dataType == FilterItemDataType.CHOOSE) {
                val optionList = (searchFilter as? FilterItemChooseModel)?.optionList ?: listOf()
                for (option in optionList) {
                    if (option.value == searchValue) {
                        result = option.text
                    }
                }
            } else if (searchFilter.dataType == FilterItemDataType.DATE_RANGE) {
                val optionList = (searchFilter as? FilterItemDateRangeModel)?.optionList ?: listOf()
                for (option in optionList) {
                    if (option.value == searchValue) {
                        result = option.text
                    }
                }
            }
            // The fallback is the this-month label here too, even though custom-agency cards start
            // with searchToday as their filter title.
            titleModel.filterTitle = if (result.isNotEmpty()) result else LanguagesHelper.searchThisMonth
        }
    }

    /**
     * Set once in init and decides which set…ItemData method fits the card and which title parser
     * can change anything.
     */
    enum class DataType {
        TODAY_DO,
        TODAY_SCHUDE,
        WORK_BRIEF,
        CUSTOM_AGENCY
    }

    /**
     * One card row; which fields carry real data depends on the constructor used, and the rest are
     * filled with empty strings, 0 or null.
     */
    class ItemModel {
        val record: JSONObject

        // To-do data

        val moduleId: String
        val number: String
        val title: String
        val subTitle: String
        /**
         * The schedule constructor stores a drawable resource id here; the other constructor
         * stores 0.
         */
        var color: Int

        // Custom agency data

        val itemId: String
        /**
         * Parsed from the record's statSearchCond string for custom-agency rows only; null
         * otherwise.
         */
        val statCondition: List<Any>?
        val statDateField: String

        // Used for queries
        var searchCondition: List<Any>? = null
        var searchParameter: Map<String, Any>? = null

        /**
         * Schedule rows: statDateField holds the start time formatted by toStringOfHmPattern, and
         * moduleId, number and itemId are empty strings.
         */
        constructor(shcudedata: JSONObject) {
            record = shcudedata
            val planStartDate = shcudedata.parseString("planStartDate")
            // An empty planStartDate, or one toDateOfServiceFormat cannot parse, gives 00:00.
            statDateField = if (planStartDate.isEmpty()) "00:00" else {
                planStartDate.toDateOfServiceFormat()?.toStringOfHmPattern() ?: "00:00"
            }
            moduleId = ""
            number = ""
            val subject = shcudedata.parseString("subject")
            // Falls back to taskDesc when subject is empty; if both are empty the title is empty.
            title = if (subject.isEmpty()) shcudedata.parseString("taskDesc") else subject

            val owner = shcudedata.parseJSONObject("owner")
            subTitle = owner.parseString("name")
            // taskState 2 selects circle_salechance; any other value, including a missing one read
            // as whatever parseInt returns, selects circle_customer.
            color = if (shcudedata.parseInt("taskState") == 2) R.drawable.circle_salechance else R.drawable.circle_customer
            itemId = ""
            statCondition = null
        }

        /**
         * The flag picks which JSON keys feed the same fields, for example mid versus moduleId and
         * val versus size for number.
         */
        constructor(data: JSONObject, isCustomAgency: Boolean) {
            if (isCustomAgency) {
                moduleId = data.parseString("mid")
                number = data.parseString("val")
                title = data.parseString("title")
                subTitle = ""
                color = 0
                itemId = data.parseString("detailId")
                val statSearchCodn = data.parseString("statSearchCond")
                // Delegates parsing of the stored condition string to ParametersHelper; this row's
                // searchCondition is not set from it.
                statCondition = ParametersHelper.parseSearchConditions(statSearchCodn)
                statDateField = data.parseString("statDateField")
            } else {
                moduleId = data.parseString("moduleId")
                number = data.parseString("size")
                title = data.parseString("name")
                subTitle = ""
                color = 0
                itemId = ""
                statCondition = null
                statDateField = ""
            }
            record = data
        }

        /**
         * Builds a fresh list on each call from fixed JSON per module id, so rows never share or
         * accumulate conditions.
         */
        fun getTodayDoSearchCondition(): MutableList<Any> {
            val searchCondition: MutableList<Any> = ArrayList()

            // Example: customer yields two conditions, nextFollowDate equal to TODAY and
            // customerType equal to 2; an unknown or empty id hits else and returns an empty list.
            when (moduleId) {
                "sale_chance", "sale_chance_follow" -> "[{\"searchFieldName\":\"nextFollowDate\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":\"TODAY\",\"dbType\":\"java.util.Date\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "customer" -> "[{\"searchFieldName\":\"nextFollowDate\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":\"TODAY\",\"dbType\":\"java.util.Date\"},{\"searchFieldName\":\"customerType\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "project_task" -> "[{\"searchFieldName\":\"deleteFlag\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":false,\"dbType\":\"java.lang.Boolean\"},{\"searchFieldName\":\"state\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "repair_task" -> "[{\"searchFieldName\":\"deleteFlag\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":false,\"dbType\":\"java.lang.Boolean\"},{\"searchFieldName\":\"taskState\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "install_task" -> "[{\"searchFieldName\":\"deleteFlag\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":false,\"dbType\":\"java.lang.Boolean\"},{\"searchFieldName\":\"taskState\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "maintain_task" -> "[{\"searchFieldName\":\"expectDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":\"TODAY\",\"dbType\":\"java.util.Date\"},{\"searchFieldName\":\"deleteFlag\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":false,\"dbType\":\"java.lang.Boolean\"},{\"searchFieldName\":\"taskState\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "my_task" -> "[{\"searchFieldName\":\"state\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "contract_order" -> "[{\"searchFieldName\":\"paidState\",\"searchFieldOperation\":\"ne\",\"searchFieldValue\":3,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "pay_plan" -> "[{\"searchFieldName\":\"payPlanDate\",\"searchFieldOperation\":\"lt\",\"searchFieldValue\":\"TODAY\",\"dbType\":\"java.util.Date\"},{\"searchFieldName\":\"state\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "notify" -> "[{\"searchFieldName\":\"isRead\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":false,\"dbType\":\"java.lang.Boolean\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "work_audit" -> "[{\"searchFieldName\":\"auditState\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "remaintain_order" -> "[{\"searchFieldName\":\"endDate\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":\"TODAY\",\"dbType\":\"java.util.Date\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "call_miss" -> "[{\"searchFieldName\":\"processResult\",\"searchFieldOperation\":\"ne\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"},{\"searchFieldName\":\"callResult\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                else -> { }
            }

            return searchCondition
        }

        /**
         * Insertion-ordered map with at most one flag, for example call_miss gives byself true and
         * my_task gives taskType true; other ids give an empty map.
         */
        fun getTodayDoSearchParameter(): Map<String, Any> {
            val result = linkedMapOf<String, Any>()

            when (moduleId) {
                "repair_task", "install_task", "project_task", "bulletin" -> result["agency"] = true
                "call_miss" -> result["byself"] = true
                "my_task" -> result["taskType"] = true
                else -> { }
            }

            return result
        }

        fun getWorkBriefSearchCondition(condition: List<Any>): List<Any> {
            // Copies the input first, so the card's searchConditions list is never changed by the
            // additions below.
            val searchCondition: MutableList<Any> = condition.toMutableList()

            // Example: finance_income with the default month condition returns three entries, that
            // condition followed by financeType 1 and chargeState 2.
            when (moduleId) {
                "finance_income" -> "[{\"searchFieldName\":\"financeType\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":1,\"dbType\":\"java.lang.Integer\"},{\"searchFieldName\":\"chargeState\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                "finance_expense" -> "[{\"searchFieldName\":\"financeType\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"},{\"searchFieldName\":\"chargeState\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":2,\"dbType\":\"java.lang.Integer\"}]".toJSONArray().toJSONList().run {
                    searchCondition.addAll(this)
                }
                else -> { }
            }

            return searchCondition
        }

        fun getCustomAgencySearchParameter(parameter: Map<String, Any>): Map<String, Any> {
            // Works on a copy, so the card's searchParameters map keeps its userPortal key.
            val result: MutableMap<String, Any> = parameter.toMutableMap()


            result.remove("userPortal")
            // Example: userPortal and statDate TODAY become statDate TODAY and userPortalDetailId
            // set to this row's detailId, and any endDate key is kept.
            result["userPortalDetailId"] = itemId
            return result
        }
    }
}
