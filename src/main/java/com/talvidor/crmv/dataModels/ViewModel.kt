/*
 * Wraps one view definition delivered as JSON. The constructor reads its fields, sort settings,
 * style, operation ids, condition strings and warning rules into properties, groups warning
 * conditions by qid and picks quick-switch tabs from the view id. The condition strings are kept
 * raw and parsed again on each call, so callers pass one row at a time to calculateRowColor,
 * calculateRowViewId and warnInfoJudge. The first two walk condition blocks through
 * calculateRowConditionItemJudge and disableConditionJudge, which compare values, date gaps or
 * evaluated formulas. warnInfoJudge uses the simpler string rules in conditionJudge and may look
 * up the logged-in account.
 */
package com.talvidor.crmv.dataModels

import android.graphics.Color

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper

import java.util.Date

import javax.script.ScriptEngineManager
import javax.script.ScriptException

import org.json.JSONObject

/**
 * moduleId is used only during construction, to strip prefixes from operation ids. data is read by
 * the init block and then kept as the data property.
 */
class ViewModel (val moduleId: String, data: JSONObject) {

    /**
     * Display layouts for list rows; parseViewStyle maps the numeric viewStyle code onto these.
     */
    enum class ListViewStyle{
        /// 三项
        THREE_ITEM,
        /// 四项
        FOUR_ITEM,
        /// 五项
        FIVE_ITEM,
        /// 通知公告
        NOTIFY_ITEM,
        /// 标准
        STANDARD_ITEM
    }

    /**
     * 视图Id
     */
    val viewId: String

    /**
     * 视图字段
     */
    val fieldSet: List<JSONObject>

    /**
     * 标签列表
     */
    val markset: List<JSONObject>

    /**
     * 标题
     */
    val title: String

    /**
     * 默认排序的字段
     */
    val defSortField: String

    /**
     * 默认排序的升降序
     */
    val defSortDir: String

    /**
     * 视图风格
     */
    val viewStyle: ListViewStyle

    /**
     * 操作项
     */
    val operationIds: List<String>

    /**
     * 不同状态是否显示不同的颜色
     */
    val rowColorCondition: String

    /**
     * 不同状态显示的视图
     */
    val mobileViewCondition: String

    /**
     * 记录url
     */
    val recordsUrl: String

    /**
     * 必填校验
     */
    val associatedRequired: List<JSONObject>

    /**
     * 统计获取值条件
     */
    val statisticsValueCond: String

    /**
     * 是否隐藏logo
     */
    val isLogoHidden: Boolean

    /**
     * 预警
     */
    val warnInfo: MutableMap<Int, JSONObject> = LinkedHashMap()
    /**
     * Warning conditions grouped by qid in first-seen order. warnInfoJudge treats each list as
     * alternatives, and the key links to the warnInfo entry with the same id.
     */
    val warnSearchCond: MutableMap<Int, MutableList<JSONObject>> = LinkedHashMap()

    /**
     * Read from a string that holds a JSON array, so an absent key leaves an empty list; this
     * default is replaced during init.
     */
    var hiddenFieldCond: List<JSONObject> = listOf()

    /**
     * 快速切换条件列表
     */
    val quickSwitchList: List<JSONObject>

    /**
     * Runs in declaration order together with the property initializers, so the data property
     * below is not yet assigned here; every read must use the constructor parameter data instead.
     */
    init {
        viewId = data.parseString("viewId")
        // fieldset and labelList arrive as real JSON arrays, while hiddenFieldCond, warnInfo and
        // warnSearchCond below arrive as strings that hold JSON and are parsed a second time.
        fieldSet = data.parseJSONArray("fieldset").toJSONList()
        markset = data.parseJSONArray("labelList").toJSONList()
        title = data.parseString("title")
        defSortField = data.parseString("defSortField")
        defSortDir = data.parseString("defSortDir")
        viewStyle = data.parseViewStyle()
        operationIds = data.parseOperationIds(moduleId)
        rowColorCondition = data.parseString("rowColorCondition")
        mobileViewCondition = data.parseString("mobileViewCondition")
        recordsUrl = data.parseString("recordsUrl")
        associatedRequired = data.parseJSONArray("associatedRequired").toJSONList()
        statisticsValueCond = data.parseString("statisticsValueCond")
        isLogoHidden = data.parseBoolean("isLogoHidden")
        hiddenFieldCond = data.parseString("hiddenFieldCond").toJSONArray().toJSONList()

        //预警处理
        val warnInfoAry = data.parseString("warnInfo").toJSONArray().toJSONList()
        if (warnInfoAry.isNotEmpty()) {
            warnInfoAry.forEach {
                // Keyed by the entry's id; a later entry with the same id replaces an earlier one.
                warnInfo[it.parseInt("id")] = it
            }
        }

        //条件处理
        val warnSearchCondAry = data.parseString("warnSearchCond").toJSONArray().toJSONList()
        if (warnSearchCondAry.isNotEmpty()) {
            warnSearchCondAry.forEach {
                val qid = it.parseInt("qid")
                // The first condition for a qid creates its list and later ones append, so
                // conditions keep their array order; qids 3, 5, 3 give {3: [c1, c3], 5: [c2]}.
                if (warnSearchCond[qid].isNullOrEmpty()) {
                    warnSearchCond[qid] = mutableListOf<JSONObject>().apply {
                        add(it)
                    }
                } else {
                    warnSearchCond[qid]!!.add(it)
                }
            }
        }

        // Must follow the viewId assignment because it reads this.viewId; the tabs depend only on
        // the view id, not on data.
        quickSwitchList = this.viewId.parseQuickSwitch()
    }

    /**
     * 原数据
     */
    val data: JSONObject = data

    /**
     * 获取某个字段
     */
    fun getField(fieldName: String): JSONObject? {
        // Linear scan in fieldset order; the first field whose name equals fieldName wins, and
        // null means no field has that name.
        for (item in fieldSet) {
            if (fieldName == item.parseString("name")) {
                return item
            }
        }
        return null
    }

    /**
     * 字段默认值
     */
    fun getDefaultValues(): JSONObject {
        val result = JSONObject()
        for (item in fieldSet) {
            val name = item.parseString("name")
            val defValue = item.parseOptAny("defValue")
            // Fields without a defValue are left out rather than given a null entry, so the result
            // holds only names that carry a default.
            if (defValue != null) {
                result.putAny(name, defValue)
            }
        }

        return result
    }

    //--------------------------------------------
    //Parse
    //--------------------------------------------
    /**
     * 视图风格
     */
    private fun JSONObject.parseViewStyle(): ListViewStyle {
        // Codes 2 to 5 choose a layout; any other code, including a missing one, falls back to
        // THREE_ITEM.
        return when (this.parseInt("viewStyle")) {
            2 -> {
                ListViewStyle.NOTIFY_ITEM
            }
            3 -> {
                ListViewStyle.THREE_ITEM
            }
            4 -> {
                ListViewStyle.FOUR_ITEM
            }
            5 -> {
                ListViewStyle.FIVE_ITEM
            }
            else -> {
                ListViewStyle.THREE_ITEM
            }
        }
    }

    /**
     * 操作项
     */
    private fun JSONObject.parseOperationIds(moduleId: String): List<String> {
        // Turns server operation ids into bare names: the module id is removed when the id starts
        // with it, then every underscore is dropped. With moduleId "customer", "customer_add_item"
        // becomes "additem". Kotlin's replace removes every occurrence of moduleId, not only the
        // leading one.
        val operationIds = this.parseJSONArray("operationIds").toStringList()
        return operationIds.map {
            var enumId = it
            if (enumId.startsWith(moduleId)) {
                enumId = enumId.replace(moduleId, "")
            }
            while (enumId.contains("_")) {
                enumId = enumId.replace("_", "")
            }
            return@map enumId
        }
    }

    /**
     * 快速切换
     */
    private fun String.parseQuickSwitch(): List<JSONObject> {

        // The view id is lower-cased, so matching ignores case. Each known view gets a fixed list
        // of tabs, each with a title from LanguagesHelper and a key:value filter as its param; any
        // other view gets no tabs.
        when (this.toLowerCase()) {
            //共享中心-我的分享-全部， 我分享的， 分享给我的
            "salesleadsharemlist", "customersharemlist", "contractordersharemlist", "salechancesharemlist", "salechancesharemalllist", "salesleadsharemalllist", "customersharemalllist", "contractordersharemalllist" -> {
                return "[{\"title\":\"${LanguagesHelper.uiListAll}\",\"param\":\"shareType:1\"},{\"title\":\"${LanguagesHelper.uiListMyShare}\",\"param\":\"shareType:2\"},{\"title\":\"${LanguagesHelper.uiListShareItWithMe}\",\"param\":\"shareType:3\"}]".toJSONArray().toJSONList()
            }

            //工作报告-日报，周报，月报
            "plansummarymlistday" -> {
                return "[{\"title\":\"${LanguagesHelper.uiListDailyReport}\",\"param\":\"planSummaryType:1\"},{\"title\":\"${LanguagesHelper.uiListWeeklyReport}\",\"param\":\"planSummaryType:2\"},{\"title\":\"${LanguagesHelper.uiListMonthlyReport}\",\"param\":\"planSummaryType:3\"}]".toJSONArray().toJSONList()
            }

            //公告 - 未读，全部
            "notifymclist", "bulletinreadersmlist" -> {
                // The middle All tab carries an empty param, so choosing it applies no filter.
                return "[{\"title\":\"${LanguagesHelper.uiListUnread}\",\"param\":\"isNotRead:true\"},{\"title\":\"${LanguagesHelper.uiListAll}\",\"param\":\"\"},{\"title\":\"${LanguagesHelper.uiListRead}\",\"param\":\"isRead:true\"}]".toJSONArray().toJSONList()
            }

            //待办中心
            "mytaskwfmlist" -> {
                return "[{\"title\":\"${LanguagesHelper.uiListWaitAuditingTask}\",\"param\":\"taskType:2\"},{\"title\":\"${LanguagesHelper.uiListWaitReceiveTask}\",\"param\":\"taskType:1\"},{\"title\":\"${LanguagesHelper.uiListAlreadyDispatchedTask}\",\"param\":\"taskType:3\"},{\"title\":\"${LanguagesHelper.uiListAlreadyAuditingTask}\",\"param\":\"taskType:4\"}]".toJSONArray().toJSONList()
            }
            //设备档案 - 我的设备，待年检，已到期
            "devicearchivemlist" -> {
                return "[{\"title\":\"${LanguagesHelper.uiListAll}\",\"param\":\"myAll:true\"},{\"title\":\"${LanguagesHelper.uiListWaitYearlyInspection}\",\"param\":\"dnj:true\"},{\"title\":\"${LanguagesHelper.uiListExpired}\",\"param\":\"expireComing:true\"}]".toJSONArray().toJSONList()
            }

            //安装工单\维修工单\保养工单 - 全部，今日逾期，待处理，已处理
            "installtaskmlist", "repairtaskmlist", "maintaintaskmlist" -> {
                return "[{\"title\":\"${LanguagesHelper.uiListAll}\",\"param\":\"myAll:true\"},{\"title\":\"${LanguagesHelper.uiListOverdue}\",\"param\":\"overdue:today\"},{\"title\":\"${LanguagesHelper.uiListWaitProcessed}\",\"param\":\"dcl:true\"},{\"title\":\"${LanguagesHelper.uiListAlreadyProcessed}\",\"param\":\"ycl:true\"}]".toJSONArray().toJSONList()
            }

            else -> {
                return listOf()
            }
        }
    }

    //--------------------------------------------
    //Behavior
    //--------------------------------------------
    /**
     * 计算对应行数据 的颜色对应哪个
     * @result
     * - color: Int
     * - url: String（网络请求地址）
     */
    fun calculateRowColor(rowData: JSONObject): Map<String, Any> {
        // Stays empty when nothing matches, so callers must treat a missing color key as the
        // default look.
        var result: MutableMap<String, Any> = mutableMapOf()

        //没有匹配到默认颜色
        if (this.rowColorCondition.isEmpty()) {
            return result
        }

        //条件
        val conditions = this.rowColorCondition.toJSONArray().toJSONList()
        // A condition string that parses to no blocks also yields the empty result.
        if (conditions.isEmpty()) {
            return result
        }

        //遍历判断条件
        for (conditionItem in conditions) {
            val color = conditionItem.parseString("color") //颜色
            var picFile = conditionItem.parseString("picFile") //卡片样式地址
            if (picFile.isNotEmpty()) {
                // A non-empty relative picFile is prefixed with the file address.
                picFile = UrlHelper.getFileAddress(picFile)
            }
            val conditionDatas = conditionItem.parseJSONArray("condition").toJSONList()
            if (conditionDatas.isEmpty()) {
                continue //核对下一区块？！
            }

            //判断是否满足条件
            var matchCount = 0
            // Stops at the first failing condition, so matchCount reaches the list size only when
            // every condition in the block holds; conditions inside a block are ANDed.
            for (condition in conditionDatas) {
                if (this.calculateRowConditionItemJudge(condition, rowData)) {
                    matchCount++
                } else {
                    break
                }
            }
            //完全满足条件
            if (matchCount == conditionDatas.size) {
                result["color"] = this.calculateRowColorOfObtainColor(color)
                result["url"] = picFile
                break
            }
        }
        return result
    }

    /**
     * 计算对应行数据 的视图Id对应哪个
     */
    fun calculateRowViewId(rowData: JSONObject): String {
        //没有视图条件
        if (this.mobileViewCondition.isEmpty()) {
            return ""
        }

        //条件
        val conditions = this.mobileViewCondition.toJSONArray().toJSONList()
        if (conditions.isEmpty()) {
            return ""
        }

        //遍历判断条件
        for (conditionItem in conditions) {
            // Works like calculateRowColor, but a block also needs a non-empty viewId. The first
            // block whose conditions all hold returns its viewId, and an empty string means no
            // other view applies.
            val viewId = conditionItem.parseString("viewId")
            val conditionDatas = conditionItem.parseJSONArray("condition").toJSONList()
            if (viewId.isEmpty() || conditionDatas.isEmpty()) {
                continue //核对下一区块？！
            }

            //判断是否满足条件
            var matchCount = 0
            for (condition in conditionDatas) {
                if (this.calculateRowConditionItemJudge(condition, rowData)) {
                    matchCount++
                } else {
                    break
                }
            }
            //完全满足条件
            if (matchCount == conditionDatas.size) {
                return viewId
            }
        }
        return ""
    }

    /**
     * 计算对应行颜色 具体的颜色值
     */
    private fun calculateRowColorOfObtainColor(colorStr: String): Int {
        // Maps the configured color names to platform colors. Purple has no Color constant and is
        // built from RGB; any unknown name gives TRANSPARENT.
        when (colorStr) {
            "gridRowGreen" -> {
                return Color.GREEN
            }
            "gridRowYellow" -> {
                return Color.YELLOW
            }
            "gridRowPurple" -> {
                return Color.rgb(255, 160, 254)
            }
            "gridRowRed" -> {
                return Color.RED
            }
            "gridRowBlue" -> {
                return Color.BLUE
            }
            else -> {
                return Color.TRANSPARENT
            }
        }
    }

    /**
     * 条件判断某一项
     */
    private fun calculateRowConditionItemJudge(conditionItem: JSONObject, rowData: JSONObject): Boolean {
        // type chooses the comparison: 1 compares a row field with the literal paramValue, 2 with
        // another row field named by paramField, 4 a date field with the current time, and 3
        // evaluates a formula. Any other type never matches.
        val opt = conditionItem.parseString("type")

        /**
         * 类型
         * 1-直接字段对比
         * 2-字段间对比
         * 3-运算
         * 4-动态时间
         */
        if (listOf("1", "2", "4").contains(opt)) {
            val fieldName = conditionItem.parseString("fieldName")
            val compareFileName = conditionItem.parseString("paramField")
            var compareValue = conditionItem.parseString("paramValue")
            val operator = conditionItem.parseString("opt") //比较符
            val dbType = conditionItem.parseString("dbType") //类型
            val isDiff = conditionItem.parseBoolean("isDiff") //是否为比较
            var fieldValue: String = rowData.parseString(fieldName)
            if (opt == "2") {
                compareValue = JSONHelper.parseString(rowData, compareFileName)
            }
            // Row dates are parsed from the service format and rewritten in the default pattern,
            // so both sides share one text form. An unparseable date makes the condition fail.
            if (fieldValue.isNotEmpty() && "java.util.Date" == dbType) {
                val date = DateHelper.stringToDateOfServiceFormat(fieldValue) ?: return false
                fieldValue = date.toStringOfDefaultPattern()
            }

            if (opt == "2" && compareValue.isNotEmpty() && "java.util.Date" == dbType) {
                val date = DateHelper.stringToDateOfServiceFormat(compareValue) ?: return false
                compareValue = date.toStringOfDefaultPattern()
            } else if (opt == "4" && "java.util.Date" == dbType) {
                val curDate = Date()
                compareValue = curDate.toStringOfDefaultPattern()
            }

            // With isDiff, the field value is replaced by the gap between the two dates in
            // dateKind units and is then compared with diffValue instead of a date.
            if (isDiff && "java.util.Date" == dbType) {
                val fieldDate = fieldValue.toDateOfYmdHmsFormat() ?: return false
                val compareDate = compareValue.toDateOfYmdHmsFormat() ?: return false

                //两个值的时间差
                val dateKind = conditionItem.parseString("dateKind")
                val diffValue = conditionItem.parseString("diffValue")
                // Gap in whole seconds, positive when the field date is the later one.
                val between = (fieldDate.time - compareDate.time) / 1000
                if ("day" == dateKind) { //天
                    // A positive gap with a remainder rounds up: 90000 s is 1 day plus 3600 s,
                    // giving 2. A negative gap is truncated toward zero, so -90000 s gives -1.
                    val addDay = if (between > 0 && between % (24 * 3600) != 0L) 1L else 0L
                    fieldValue = (between / (24 * 3600) + addDay).toString()
                } else if ("week" == dateKind) { //周
                    val addDay = if (between > 0 && between % (7 * 24 * 3600) != 0L) 1L else 0L
                    fieldValue = (between / (7 * 24 * 3600) + addDay).toString()
                } else if ("month" == dateKind) { //月
                    // Months come from the year and month parts alone and ignore days, so two
                    // dates one day apart across a month boundary count as 1.
                    val year = fieldDate.dateYear() - compareDate.dateYear()
                    val month = fieldDate.dateMonth() - compareDate.dateMonth()
                    fieldValue = (year * 12 + month).toString()
                } else if ("year" == dateKind) { //年
                    val year = fieldDate.dateYear() - compareDate.dateYear()
                    fieldValue = year.toString()
                }
                // An unknown dateKind leaves fieldValue as date text but still makes diffValue the
                // compare side.
                compareValue = diffValue
            }

            // An empty side fails the condition, even for != or notin.
            if (fieldValue.isEmpty() || compareValue.isEmpty()) {
                return false
            }

            return this.disableConditionJudge(fieldValue, compareValue, operator)
        }

        /**
         * 计算
         */
        else if ("3" == opt) {
            val formula = conditionItem.parseString("formula")
            if (formula.isEmpty()) {
                return false
            }

            // formula holds JSON with the expression text and a comma-separated list of the row
            // field names used in it.
            val formulaMap = formula.toJSONObject()
            var formulaStr = formulaMap.parseString("formula")
            val formulaParams = formulaMap.parseString("formulaParams")
            if (formulaStr.isEmpty() || formulaParams.isEmpty()) {
                return false
            }

            // Given the formula "a+b>10" with params "a,b" and a row where a is 4 and b is empty,
            // the substitution below produces "4+0>10".
            val fieldArr = formulaParams.split(",").filter { it.isNotEmpty() }
            val literals = fieldArr.associateWith { field ->
                var fieldValue = rowData.parseString(field)
                if (fieldValue.isEmpty()) {
                    fieldValue = "0" //空当做0处理
                }
                this.formulaLiteral(fieldValue)
            }
            // Each listed field name is replaced as a whole name in the formula by its row
            // value, with empty values taken as 0, all in one pass. The names in formulaParams
            // must match the text used in the formula.
            if (literals.isNotEmpty()) {
                // Longer names are tried first in the alternation, and the word lookarounds stop a
                // name such as a from matching inside ab.
                val names = literals.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
                formulaStr = Regex("(?<!\\w)($names)(?!\\w)").replace(formulaStr) { literals.getValue(it.value) }
            }

            // Evaluated with the Rhino JavaScript engine through javax.script; a ScriptException
            // is printed and treated as an empty result.
            val engine = ScriptEngineManager().getEngineByName("rhino")
            var result: String
            try {
                result = engine.eval(formulaStr).toString()
            } catch (e: ScriptException) {
                result = ""
                e.printStackTrace()
            }
            // Any result except empty, "0" or "false" counts as a match. So "4+0>10" gives false,
            // while an expression that yields a number such as 14 counts as true.
            return if (result.isNullOrEmpty() || "0" == result || "false" == result) false else true
        } else {
            return false
        }
    }

    /**
     * 公式中的字段值：数字和布尔值原样代入，其他按字符串字面量代入
     */
    private fun formulaLiteral(value: String): String {
        // Numbers and booleans go in bare so that arithmetic and logic work; other text is quoted
        // as a JSON string literal, so abc becomes "abc" in the script.
        if (value.toDoubleOrNull() != null || "true" == value || "false" == value) {
            return value
        }
        return JSONObject.quote(value)
    }

    /**
     *  判断为满足关系
     *
     *  @param benchmark 字段值
     *  @param compare 对比值
     *  @param conditionOperator 对比条件
     */
    private fun disableConditionJudge(benchmark: String?, compare: String?, conditionOperator: String?): Boolean {
        // An empty value on any side never matches.
        if (benchmark.isNullOrEmpty() || compare.isNullOrEmpty() || conditionOperator.isNullOrEmpty()) {
            return false
        }

        val benchmarkFloat = benchmark.toDoubleOrNull()
        val compareFloat = compare.toDoubleOrNull()
        // == and != always compare the text exactly, so "1.0" and "1" differ. Ordering operators
        // compare as doubles when both sides parse, and otherwise fall back to lexicographic
        // string order, where "9" > "10".
        when (conditionOperator) {
            "==" -> {
                return benchmark == compare
            }
            "!=" -> {
                return benchmark != compare
            }
            ">" -> {
                return if (benchmarkFloat != null && compareFloat != null) {
                    // 判断为数字类型
                    benchmarkFloat > compareFloat
                } else {
                    benchmark > compare
                }
            }

            ">=" -> {
                return if (benchmarkFloat != null && compareFloat != null) {
                    // 判断为数字类型
                    benchmarkFloat >= compareFloat
                } else {
                    benchmark >= compare
                }
            }

            "<" -> {
                return if (benchmarkFloat != null && compareFloat != null) {
                    // 判断为数字类型
                    benchmarkFloat < compareFloat
                } else {
                    benchmark < compare
                }
            }

            "<=" -> {
                return if (benchmarkFloat != null && compareFloat != null) {
                    // 判断为数字类型
                    benchmarkFloat <= compareFloat
                } else {
                    benchmark <= compare
                }
            }

            "in" -> {
                // in and notin test membership in the comma-separated compare list.
                return this.disableConditionJudgeIsIn(benchmark, compare)
            }
            "notin" -> {
                return !this.disableConditionJudgeIsIn(benchmark, compare)
            }
            else -> {
                return false
            }
        }
    }

    /**
     *  判断是否在范围字
     *
     *  @param fieldValue 字段值
     *  @param targetValue 范围值 逗号分割
     */
    private fun disableConditionJudgeIsIn(fieldValue: String?, targetValue: String?): Boolean {
        if (fieldValue == null || targetValue == null) {
            return false
        }
        // Split without trimming, so "a, b" holds " b" and does not match "b".
        val targetComArr = targetValue.split(",")

        for (item in targetComArr) {
            if (item == fieldValue) {
                return true
            }
        }
        return false
    }

    //--------------------------------------------
    //预警
    //--------------------------------------------
    /**
     * 相关的预警信息
     */
    fun warnInfoJudge(record: JSONObject): String {
        // Groups are checked in the order their qid first appeared. The first condition that holds
        // in any group ends the search and returns that group's warnInfo text. If the qid has no
        // warnInfo entry, the result is an empty string, and later groups are not checked.
        for (number in warnSearchCond.keys) {
            val qid = number.toInt()
            val warnSearchConds = warnSearchCond[qid]
            if (warnSearchConds == null || warnSearchConds.isEmpty()) {
                continue
            }
            for (conditionItem in warnSearchConds) {
                // 条件分组间是或的关系
                if (this.conditionJudge(conditionItem, record)) {
                    // 满足任一条即返回
                    val warnItem = warnInfo[qid]
                    if (warnItem != null) {
                        val text = warnItem.parseString("text")
                        if (text != null) {
                            return text
                        }
                    }
                    return ""
                }
            }
        }
        return ""
    }

    /**
     * 条件判断
     */
    private fun conditionJudge(condition: JSONObject, recordData: JSONObject): Boolean {
        // userFieldName是被对比字段对象，用来解析类型
        val userFieldName = condition.parseString("userFieldName")
        // Needs both a field name and an operator; otherwise the condition never holds.
        val operator = condition.parseString("operator")
        var value = condition.parseString("value") //对比之
        if (userFieldName.isEmpty() || operator.isEmpty()) {
            return false
        }

        //查看是否含有其他对比字段
        val compareFieldName = condition.parseString("compareFieldName")
        // A compareFieldName makes the compare side another field of the same record instead of
        // the literal value.
        if (compareFieldName.isNotEmpty()) {
            value = recordData.parseString(compareFieldName)
        }

        val dbType = condition.parseString("dbType")
        // emptyType 1 or 2 decides by emptiness alone, before the operator is looked at.
        val emptyType = condition.parseInt("emptyType") //数据是否为空 1为空 2为非空
        // The field is also read as an object, so that the me checks below can use its id.
        val userField = recordData.parseJSONObject(userFieldName)
        var userValue = recordData.parseString(userFieldName)

        if (emptyType == 1) {
            return userValue.isEmpty()
        } else if (emptyType == 2) {
            return !userValue.isEmpty()
        }

        // ISO-style dates are normalized by turning every T into a space and dropping every Z, so
        // both sides share one form that sorts correctly as plain strings.
        if ("java.util.Date" == dbType) {
            if (userValue.contains("T")) {
                userValue = userValue.replace("T", " ")
            }
            if (userValue.contains("Z")) {
                userValue = userValue.replace("Z", "")
            }
            if (value.contains("T")) {
                value = value.replace("T", " ")
            }
            if (value.contains("Z")) {
                value = value.replace("Z", "")
            }
        }

        // Unlike disableConditionJudge, the ordering operators here always compare strings
        // lexicographically and never as numbers.
        when (operator) {
            "==" -> {
                // The value me compares the field's id with the logged-in account instead of
                // comparing the text.
                if (value == "me") {
                    return this.conditionJudgeIsMe(userField)
                }
                return userValue == value
            }
            "!=" -> {
                if (value == "me") {
                    return !this.conditionJudgeIsMe(userField)
                }
                return userValue != value
            }
            ">" -> {
                return userValue > value
            }
            "<" -> {
                return userValue < value
            }
            ">=" -> {
                return userValue >= value
            }
            "<=" -> {
                return userValue <= value
            }
            "in" -> {
                if (value == "me") {
                    return this.conditionJudgeIsMe(userField)
                }
                return this.conditionJudgeIsIn(userValue, value)
            }
            "notin" -> {
                if (value == "me") {
                    return !this.conditionJudgeIsMe(userField)
                }
                return !this.conditionJudgeIsIn(userValue, value)
            }
            else -> {
                return false
            }
        }
    }

    //conditionJudgeIsIn
    private fun conditionJudgeIsIn(userValue: String, value: String): Boolean {
        // Exact match against each comma-separated item, without trimming.
        val targetComArr = value.split(",")

        return targetComArr.contains(userValue)
    }

    //conditionJudgeIsMe
    private fun conditionJudgeIsMe(user: JSONObject): Boolean {
        val fid = user.parseInt("id")
        // An id of 0 never counts as the current user.
        if (fid == 0) {
            return false
        }
        val curUser = LoginHelper.accountModel
        var result =  false
        // Matches only when the logged-in account's id equals the field's id.
        if (curUser.id==fid){
            result = true
        }
        return result
    }
}
