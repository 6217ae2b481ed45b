/*
 * Evaluates form formulas configured as JSON. It gathers parameter values from the form, a parent
 * form and detail rows, rewrites placeholders in the formula text, and runs the resulting
 * expression through a javascript script engine. formulaOfCalculateValue drives the main path:
 * formulaOfParseParameters builds a key-to-value map, formulaOfReplaceDetails inlines detail
 * arrays, formulaOfAsyncReplaceCoefficient and then formulaOfAsyncReplaceStatistics fill remote
 * values one placeholder per request, and formulaOfReplaceParameters substitutes the map before
 * formulaOfExecute evaluates. Results leave through per-field callbacks rather than return values,
 * because the remote steps finish inside request callbacks. formulaOfSummaryValue aggregates
 * detail rows locally, and formulaOfCalculateValueJudgeCondition evaluates a show or required
 * condition synchronously.
 */
package com.talvidor.crmv.helper

import android.content.Context

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList

import javax.script.ScriptEngineManager
import javax.script.ScriptException

import kotlin.math.max

import org.json.JSONObject

object FormulaHelper {

    val context: Context? = null

    /**
     * 根据formValues参数，通过formulaData以及urlHelper宏定义中的接口计算具体结果值
     */
    fun formulaOfCalculateValue(
            formulaData: JSONObject,
            formValues: JSONObject,
            moduleModel: ModuleModel,
            superFormValues: JSONObject?,
            detailList: List<JSONObject>?,
            curDetailName: String?,
            response: ((targetField: String, targetValue: String) -> Unit),
            complete: (() -> Unit)? = null) {
        //计算公式
        var formula = formulaData.parseString("formula")
        //参数列表
        val formulaParams = formulaData.parseString("formulaParams")
        //计算结果目标域(JSON数组字符串)
        val formulaTargetFieldStr = formulaData.parseString("formulaTargetField")
        //formulaParams中的参数解析替换值存储
        val formulaParamsForReplaceMap = formulaOfParseParameters(
                formulaParams,
                formValues,
                moduleModel,
                superFormValues,
                detailList)
        //解析明细参数插入填充
        formula = formulaOfReplaceDetails(
                formula,
                formValues,
                superFormValues,
                detailList,
                curDetailName)
        // asyncCompleteNumber counts finished replacement chains. The statistics chain is started
        // from inside the coefficient callback, so it sees the formula with coefficients already
        // filled, and the final formula is built only when the count reaches 2. The parameter map
        // used throughout was built from the original formValues before either chain ran.
        var asyncCompleteNumber = 0
        //异步获取系数并替换
        formulaOfAsyncReplaceCoefficient(formula, formulaParamsForReplaceMap) {
            // The captured var is reassigned here so that the later statistics step and the final
            // substitution work on the coefficient-filled text rather than the original formula.
            formula = it
            asyncCompleteNumber += 1
            //两个异步替换都已完成
            if (asyncCompleteNumber == 2) {
                //最终得到的公式字符串
                val overFormula = formulaOfReplaceParameters(formula, formulaParamsForReplaceMap, true)
                //公式计算，填充结果值
                formulaOfCalculateValueSecondStep(
                        overFormula,
                        formulaTargetFieldStr,
                        response,
                        complete)
            }
            //异步获取聚合结果并替换
            formulaOfAsyncReplaceStatistics(formula, formulaParamsForReplaceMap, formValues) {
                formula = it
                asyncCompleteNumber += 1
                //两个异步替换都已完成
                if (asyncCompleteNumber == 2) {
                    //最终得到的公式字符串
                    val overFormula = formulaOfReplaceParameters(formula, formulaParamsForReplaceMap, true)
                    //公式计算，填充结果值
                    formulaOfCalculateValueSecondStep(
                            overFormula,
                            formulaTargetFieldStr,
                            response,
                            complete)
                }
            }
        }
    }

    /**
     * 根据明细列表中的参数，进行计算获取结果值并填充
     */
    fun formulaOfSummaryValue(
            formulaData: JSONObject,
            detailList: List<JSONObject>,
            sumResponse: (targetField: String, targetValue: String) -> Unit) {
        //输出迭代数组
        val targetFieldList = formulaData.parseString("formulaTargetField").toJSONArray().toJSONList()
        // Each entry maps one detail column to one main-form field; entries missing either name
        // are skipped without calling sumResponse.
        targetFieldList.forEach {
            //明细列表字段名称
            val detailListParam = it.parseString("formulaTargetField")
            //是否求合
            val isSum = it.parseBoolean("isSum")
            //总表中对应字段名称
            val afterSumTargetField = it.parseString("afterSumTargetField")
            //若不求合则确认计算逻辑
            val targetFieldDealMethod = it.parseString("targetFieldDealMethod")
            if (afterSumTargetField.isEmpty()) {
                return@forEach
            }
            if (detailListParam.isEmpty()) {
                return@forEach
            }
            //计算结果
            var targetValue = 0.0
            //如果是求和就直接遍历计算和，然后填入总表
            if (isSum) {
                // Sum example: column values 2, 3.5 and 4 give 9.5, sent as "9.5"; an empty detail
                // list sends "0.0".
                detailList.forEach { detail ->
                    targetValue += detail.parseDouble(detailListParam)
                }
                sumResponse(afterSumTargetField, targetValue.toString())
            } else {
                //不求和字段获取逻辑
                if (targetFieldDealMethod == "max") {
                    //找出最大值并填入总表
                    detailList.forEachIndexed { index, detail ->
                        val tempValue = detail.parseDouble(detailListParam)
                        // index == 0 seeds the running maximum from the first row instead of the
                        // 0.0 start, so all-negative values such as -4 and -2 give -2.0; with no
                        // rows, 0.0 is sent.
                        if (index == 0 || targetValue < tempValue) {
                            targetValue = tempValue
                        }
                    }
                    sumResponse(afterSumTargetField, targetValue.toString())
                } else if (targetFieldDealMethod == "min") {
                    //找出最小值并填入总表
                    detailList.forEachIndexed { index, detail ->
                        val tempValue = detail.parseDouble(detailListParam)
                        // Same seeding as max: values 5, 1 and 3 give 1.0 rather than staying at
                        // the 0.0 start.
                        if (index == 0 || targetValue > tempValue) {
                            targetValue = tempValue
                        }
                    }
                    sumResponse(afterSumTargetField, targetValue.toString())
                } else if (targetFieldDealMethod == "avg") {
                    //找出平均值并填入总表
                    detailList.forEach { detail ->
                        targetValue += detail.parseDouble(detailListParam)
                    }
                    // max(size, 1) keeps an empty list from dividing by zero: no rows gives 0.0 /
                    // 1 = 0.0, while 2, 4 and 6 give 12.0 / 3 = 4.0.
                    sumResponse(
                            afterSumTargetField,
                            (targetValue / max(detailList.size, 1)).toString())
                } else if (targetFieldDealMethod == "normal") {
                    //一般类型取明细列表中的第一个对象，并从该对象中取得对应字段的值，通过响应填充给表单中的对应字段
                    val value = detailList.firstOrNull()?.parseString(detailListParam)
                    // "normal" copies the first row's raw string, and nothing is sent when the
                    // list is empty; an unrecognised method sends nothing either.
                    if (value != null) {
                        sumResponse(afterSumTargetField, value)
                    }
                }
            }
        }
    }

    /**
     * 在formulaValue中已经解析替换完毕所有宏定义替换的情况下，开始计算formula公式中的表达式的结果
     */
    private fun formulaOfCalculateValueSecondStep(
            formula: String,
            formulaTargetField: String,
            response: (targetField: String, targetValue: String) -> Unit,
            complete: (() -> Unit)? = null) {
        //执行计算结果
        val targetValue = formulaOfExecute(formula)
        //解析计算结果保存变量的目标字段名称并指定变量值(可以多个目标字段)
        //例如：
        //[{"formulaTargetField":"balanceAmount","isCapital":true},
        //{"formulaTargetField":"usedAmount","isCapital":true},
        //{"formulaTargetField":"djamount","isCapital":true},
        //{"formulaTargetField":"balanceAmount1","isCapital":true}
        //]
        val formulaTargetFieldList = formulaTargetField.toJSONArray().toJSONList()
        // The single evaluation result is fanned out to every listed field, and each field's
        // isCapital decides whether it passes through toChineseCapital first.
        formulaTargetFieldList.forEach {
            //计算结果对应的字段名称
            val fieldName = it.parseString("formulaTargetField")
            //计算结果是否需要大写
            val isCapital = it.parseBoolean("isCapital")
            if (fieldName.isEmpty()) {
                return@forEach
            }
            response(
                    fieldName,
                    if (isCapital) {
                        targetValue.toChineseCapital()
                    } else {
                        targetValue
                    })
        }
        // complete runs after every target field has been answered, and also when the target list
        // is empty or every name was blank.
        complete?.let { it() }
    }

    /**
     * 公式值参数解析
     * 1、$ 表示父表单字段，从superFormValues中取值
     * 2、@表示字典字段，从formValues中取值后转换为字典值
     * 2.1、@1表示需要对字典字段拿到内容取值  ，
     * 2.2、@2表示需要对字典字段拿到对应code取值  ，
     * 3、+表示明细列表， 例如 +count 最终会被拿到detailList进行累计取值
     * 4、其余参数直接从formValues中取值
     *
     * @param formulaParams   参数列表
     * @param formValues      表单值
     * @param moduleModel     表单模块
     * @param superFormValues 父表单值
     * @param detailList      子列表数据
     */
    private fun formulaOfParseParameters(
            formulaParams: String,
            formValues: JSONObject,
            moduleModel: ModuleModel,
            superFormValues: JSONObject?,
            detailList: List<JSONObject>?
    ): MutableMap<String, String> {
        // Keys are the raw parameter tokens including their prefix, such as "$total" or
        // "@1status", so formulaOfReplaceParameters can later match them as "($total)". Splitting
        // an empty formulaParams string yields one empty token, which falls through to the plain
        // lookup.
        val paramsMap = mutableMapOf<String, String>()
        //1.0. 按,做拆分得到事先定义好的参数列表
        val formulaParamsList = formulaParams.split(",")
        //1.1. 遍历之前配置好的参数列表，解析$,+,@标识
        formulaParamsList.forEach {
            //判断是否为父表单字段参数
            val isSuperParams = it.startsWith("$")
            //父表单字段不为空
            if (isSuperParams && it.length > 1) {
                // Example: "$amount" reads amount from superFormValues, and with no parent form
                // the value is "". A lone "$" fails the length check and falls through to the
                // plain formValues lookup.
                val superParams = it.substring(1)
                //取出父字段对应值
                paramsMap[it] = superFormValues?.parseString(superParams) ?: ""
                return@forEach
            }
            //判断是否为明细列表参数
            val isDetailList = it.startsWith("+")
            //明细参数名称不为空
            if (isDetailList && it.length > 1) {
                val curDetailParams = it.substring(1)
                //取出明细参数名称，对应把所有明细值相加
                var detailListValue = 0.0
                // Example: "+qty" over rows with qty 2 and 3 stores "5.0"; a null or empty list
                // stores "0.0".
                detailList?.forEach { detail ->
                    detailListValue += detail.parseDouble(curDetailParams)
                }
                paramsMap[it] = detailListValue.toString()
                return@forEach
            }
            //判断是否为字典字段参数
            val isDiction = it.startsWith("@")
            //字典字段参数名称不为空
            if (isDiction && it.length > 1) {

                //处理字典字段参数，注意参数形势分为三种：
                //1、直接用@+字段名称  ，会将对应字典设置为"code:text"格式
                //2、用@1+字段名称  ，会将对应字典只保留text
                //3、用@2+字段名称  ，会将对应字典只保留code
                //这里对字典字段做处理
                var realDictionaryField = it.substring(1)
                // "@1status" and "@2status" both strip two characters to reach the field name
                // status, while "@status" strips one. "@1" alone is too short, so it is handled as
                // a plain "@" with field name "1".
                if ((it.startsWith("@1") || it.startsWith("@2")) && it.length > 2) {
                    realDictionaryField = it.substring(2)
                }
                //formValues中取出它
                val fieldValue = formValues.parseString(realDictionaryField)
                val fieldModel = moduleModel.getField(realDictionaryField)
                // An empty form value, or a field unknown to moduleModel, stores "", which
                // formulaOfReplaceParameters later turns into "0".
                if (fieldValue.isEmpty() || fieldModel == null) {
                    paramsMap[it] = ""
                    return@forEach
                }
                //1、处理字典1的情况  ，替换为字典中的text
                if (it.startsWith("@1")) {
                    paramsMap[it] = FieldHelper.getOptionOfText(fieldModel, fieldValue)
                    return@forEach
                }

                //2、处理字典2的情况  ，替换为字典中的code
                if (it.startsWith("@2")) {
                    paramsMap[it] = FieldHelper.getOptionOfThreePartCode(fieldModel, fieldValue)
                    return@forEach
                }

                //3、处理字典3的情况  ，替换为字典中的 \"code:text\"
                paramsMap[it] = FieldHelper.getOptionOfEncode(fieldModel, fieldValue)
                return@forEach
            }
            //非以上三类公式参数为自定义参数
            paramsMap[it] = formValues.parseString(it)
        }
        return paramsMap
    }

    /**
     * 解析公式中明细列表参数部分替换，
     * 将[@明细名称@]占位符替换为对应明细列表的JSON数组：
     * 1、明细名称与curDetailName相同时，使用detailList
     * 2、否则有父表单值时，从superFormValues中取
     * 3、否则从formValues中取
     *
     * @param formula         公式
     * @param formValues      表单值
     * @param superFormValues 父表单值
     * @param detailList      子列表数据
     * @param curDetailName   如果是子列表里面的明细转计算，必须包含该值
     */
    private fun formulaOfReplaceDetails(
            formula: String,
            formValues: JSONObject,
            superFormValues: JSONObject?,
            detailList: List<JSONObject>?,
            curDetailName: String?
    ): String {
        // Each pass handles the first "[@name@]" found, replaces every occurrence of that exact
        // placeholder, and recurses while both markers remain.
        var curFormulaValue = formula
        //判断是否有明细列表参数占位符
        val hitDetailStart = "[@"
        val hitDetailEnd = "@]"
        if (!formula.contains(hitDetailStart) || !formula.contains(hitDetailEnd)) {
            return curFormulaValue
        }
        val hitDetailStartIndex = curFormulaValue.indexOf(hitDetailStart)
        val hitDetailEndIndex = curFormulaValue.indexOf(hitDetailEnd)
        // The end marker is located independently of the start, so "[@@]" (gap 2), or an end
        // marker before the start, stops processing and leaves the text as it is; "[@items@]"
        // passes with the name items.
        if (hitDetailEndIndex - hitDetailStartIndex < 3) {
            return curFormulaValue
        }
        //找出占位符与真实参数名称
        val hitDetailParam = curFormulaValue.substring(hitDetailStartIndex, hitDetailEndIndex + 2)
        //明细名称
        val realDetailName = curFormulaValue.substring(hitDetailStartIndex + 2, hitDetailEndIndex)
        //如果是当前子列表的明细，直接使用明细列表数据
        val jsonArrayValue = when {
            // The current detail list is used only when curDetailName matches. Otherwise a present
            // parent form is the sole source, even if the name exists only in formValues.
            curDetailName != null && curDetailName == realDetailName -> {
                if (detailList != null) detailList.toJSONArray().toString() else "[]"
            }
            superFormValues != null -> {
                superFormValues.parseJSONArray(realDetailName).toString()
            }
            else -> {
                formValues.parseJSONArray(realDetailName).toString()
            }
        }
        // An empty serialised value is replaced by "[]" so that the script still receives an array
        // literal.
        val replaceValue = if (jsonArrayValue.isEmpty()) "[]" else jsonArrayValue
        curFormulaValue = formula.replace(hitDetailParam, replaceValue)
        // Recursion works on the already replaced text; a malformed later placeholder ends it
        // through the gap check above.
        if (curFormulaValue.contains(hitDetailStart) && curFormulaValue.contains(hitDetailEnd)) {
            curFormulaValue = formulaOfReplaceDetails(curFormulaValue, formValues, superFormValues, detailList, curDetailName)
        }
        return curFormulaValue
    }

    /**
     * 异步同步系数，并填充公式
     * 公式中的[[...]]占位符会通过系数接口取值后替换
     *
     * @param formula         原公式
     * @param parameters      参数公式
     */
    private fun formulaOfAsyncReplaceCoefficient(
            formula: String,
            parameters: Map<String, String>,
            response: ((curFormula: String) -> Unit)) {
        // Placeholders are resolved one at a time. Each request callback replaces its placeholder
        // and, if "[[" and "]]" remain, starts the next request; response is called only when none
        // remain or the remaining markers cannot be parsed.
        var curFormula = formula
        //同步系数占位符
        val hitCoefficientStart = "[["
        val hitCoefficientEnd = "]]"
        if (!curFormula.contains(hitCoefficientStart) || !curFormula.contains(hitCoefficientEnd)) {
            response(curFormula)
            return
        }
        val hitCoefficientStartIndex = curFormula.indexOf(hitCoefficientStart)
        val hitCoefficientEndIndex = curFormula.indexOf(hitCoefficientEnd)
        // "[[]]" gives a gap of 2 and is returned untouched, as is text whose first "]]" comes
        // before its first "[[".
        if (hitCoefficientEndIndex - hitCoefficientStartIndex < 3) {
            response(curFormula)
            return
        }
        //找出占位符与真实参数名称
        val hitCoefficient = curFormula.substring(hitCoefficientStartIndex, hitCoefficientEndIndex + 2)
        //获取rang名称
        val hitCoefficientFieldAlias = curFormula.substring(hitCoefficientStartIndex + 2, hitCoefficientEndIndex)
        //替换系数表达式
        val searchParams = formulaOfReplaceParameters(hitCoefficientFieldAlias, parameters)
        HttpRequestHelper.requestOfBgThreadPost(
                UrlHelper.getFormulaCoefficientUrl(),
                mapOf("searchParams" to searchParams)) { isSuccess, data ->
            //请求失败
            if (!isSuccess || !data.parseBoolean("success")) {
                //通知请求失败，将会设值为0
                Global.showMessage("公式计算拉取系数失败！")
            }
            //同步系数值
            val coefficientValue = data.parseString("value")
            val realCoefficientValue = if (coefficientValue.isEmpty()) "0" else coefficientValue
            //替换同步系数，获取解析响应后的公式值
            curFormula = curFormula.replace(hitCoefficient, realCoefficientValue)
            //如果还包含未替换的同步系数占位符
            if (curFormula.contains(hitCoefficientStart) && curFormula.contains(hitCoefficientEnd)) {
                formulaOfAsyncReplaceCoefficient(
                        curFormula,
                        parameters,
                        response)
            } else {
                //返回替换后的公式
                response(curFormula)
            }

        }
    }

    /**
     * 异步同步聚合结果，并填充公式
     * 公式中的[#...#]占位符内参数用,分隔：
     * 1、第一项为url时，第二项为统计请求路径
     * 2、第三项为逻辑关联字段个数n
     * 3、逻辑关联字段需为(字段名)格式且在表单中有值，否则统计结果按0处理
     * 不足四个参数时统计结果按0处理
     *
     * @param formula         原公式
     * @param parameters      参数公式
     * @param formValues      表单数据表单公式
     */
    private fun formulaOfAsyncReplaceStatistics(
            formula: String,
            parameters: Map<String, String>,
            formValues: JSONObject,
            response: ((curFormula: String) -> Unit)) {



        // As in the coefficient step, placeholders are resolved one per pass, and every path ends
        // either in response or in a further recursive call.
        var curFormula = formula
        //统计占位符
        val hitStatisticsStart = "[#"
        val hitStatisticsEnd = "#]"
        //判断逻辑关联字段是否没有值(不满足(字段名)格式也视为没有值)
        val hasNoValue = { item: String ->
            //如果满足()包裹的格式，则判断是否有值
            if (item.contains("(") && item.contains(")")) {
                val logicFieldStartIndex = item.indexOf("(")
                val logicFieldEndIndex = item.indexOf(")")
                if (logicFieldEndIndex - logicFieldStartIndex < 2) {
                    true
                } else {
                    val curParamsKey = item.substring(logicFieldStartIndex + 1, logicFieldEndIndex)
                    formValues.parseString(curParamsKey).isEmpty()
                }
            } else {
                true
            }
        }
        //用给定值替换占位符，还有占位符时继续替换
        val setValueToOne = { curChargeValue: String, curReplaceValue: String ->
            curFormula = curFormula.replace(curChargeValue, curReplaceValue)
            if (curFormula.contains(hitStatisticsStart) && curFormula.contains(hitStatisticsEnd)) {
                formulaOfAsyncReplaceStatistics(
                        curFormula,
                        parameters,
                        formValues,
                        response)
            } else {
                //返回替换后的公式
                response(curFormula)
            }
        }
        if (!curFormula.contains(hitStatisticsStart) || !curFormula.contains(hitStatisticsEnd)) {
            response(curFormula)
            return
        }
        val hitStatisticsStartIndex = curFormula.indexOf(hitStatisticsStart)
        val hitStatisticsEndIndex = curFormula.indexOf(hitStatisticsEnd)
        if (hitStatisticsEndIndex - hitStatisticsStartIndex < 3) {
            response(curFormula)
            return
        }
        //找出占位符与真实参数名称
        val hitStatistics =
                curFormula.substring(hitStatisticsStartIndex, hitStatisticsEndIndex + 2)
        //获取参数表达式
        val hitStatisticsFieldAlias =
                curFormula.substring(hitStatisticsStartIndex + 2, hitStatisticsEndIndex)
        //用,号做参数拆分
        val hitStatisticsParams = hitStatisticsFieldAlias.split(",")
        //不足四个参数，统计结果按0处理
        if (hitStatisticsParams.size < 4) {
            setValueToOne.invoke(hitStatistics, "0")
            return
        }
        //请求地址
        var url = UrlHelper.getFormulaStatisticsUrl()
        // The item layout is a url marker, a path, a count, then the linked fields. A first item
        // other than "url" keeps the default statistics URL, but the count still has to be the
        // third item.
        if (hitStatisticsParams[0] == "url") {
            url = UrlHelper.getNormalUrl(hitStatisticsParams[1])
        }

        //无逻辑关联字段,不需要判空,直接抛去请求就好
        val childCount = hitStatisticsParams[2].toInt()
        //有关联关系,并且查看是否关联值填写完整
        if (childCount >= 1) {
            for (nIndex in 1..childCount) {
                // A declared count larger than the items present is tolerated; the missing
                // positions are simply not checked.
                if (hitStatisticsParams.size > nIndex + 2) {
                    //当前逻辑关联字段没有值
                    if (hasNoValue(hitStatisticsParams[nIndex + 2])) {
                        setValueToOne.invoke(hitStatistics, "0")
                        return
                    }
                }
            }
        }
        // The whole alias, including the url marker, path and count, is sent with its parameter
        // tokens substituted raw.
        val statParams = formulaOfReplaceParameters(hitStatisticsFieldAlias, parameters)
        HttpRequestHelper.requestOfBgThreadPost(
                url,
                mapOf("statParams" to statParams)) { _, response ->
            //统计值
            val statisticsValue = response.parseString("value")
            val realStatisticsValue = if (statisticsValue.isEmpty()) "0" else statisticsValue
            //替换统计值，获取解析响应后的公式值
            setValueToOne.invoke(hitStatistics, realStatisticsValue)
        }
    }


    /**
     * 替换掉公式中的参数
     *
     * @param formula                        公式
     * @param formulaParamsForReplaceMap     本身值参数
     * @param asScript                       为true时文本值以带引号的字符串代入，供脚本计算
     */
    private fun formulaOfReplaceParameters(
            formula: String,
            formulaParamsForReplaceMap: Map<String, String>,
            asScript: Boolean = false
    ): String {
        //1、替换具有$+@运算符的参数
        var curFormula = formula
        // Prefixed keys ($, + and @) are substituted in a first pass, and all keys in a second
        // pass that revisits prefixed ones whose tokens are already gone. A token is the key
        // wrapped in parentheses, so "(qty)" is replaced but a bare qty is not.
        for ((k, v) in formulaParamsForReplaceMap) {
            //如果是具有$+@运算符的参数
            if (k.startsWith("$") || k.startsWith("+") || k.startsWith("@")) {
                //参数匹配运算符处理
                val checkedValue = if (v.isEmpty()) "0" else v
                // Empty values become "0" first, so the date parser never sees an empty string.
                // Values it accepts are replaced by their time number, which lets formulas compare
                // or subtract dates.
                val transDate = checkedValue.toDateOfServiceFormat()
                // With asScript set, text such as abc becomes a quoted "abc" while 12.5 or true
                // stay bare; without it, values are inserted raw for the request parameters.
                val realCheckedValue = if (transDate != null) "${transDate.time}" else if (asScript) scriptLiteral(checkedValue) else checkedValue
                val curParams = "(${k})"
                //为运算符参数，开始进行一般字符串替换
                while (curFormula.contains(curParams)) {
                    curFormula = curFormula.replace(curParams, realCheckedValue)
                }
            }
        }
        //2、开始替换其余参数
        for ((k, v) in formulaParamsForReplaceMap) {
            val checkedValue = if (v.isEmpty()) "0" else v
            val transDate = checkedValue.toDateOfServiceFormat()
            val realCheckedValue = if (transDate != null) "${transDate.time}" else if (asScript) scriptLiteral(checkedValue) else checkedValue
            val curParams = "(${k})"
            //为最一般字符串，开始进行一般字符串替换
            while (curFormula.contains(curParams)) {
                curFormula = curFormula.replace(curParams, realCheckedValue)
            }
        }
        return curFormula
    }

    /**
     * 用于判断字段是否显示或必填，返回单纯判断结果
     *
     * @return judgeCondition 结果
     */
    fun formulaOfCalculateValueJudgeCondition(
            formulaData: JSONObject,
            formValues: JSONObject): String {
        //计算公式
        var formula = formulaData.parseString("formula")
        //参数列表
        val formulaParams = formulaData.parseString("formulaParams")
        // Unlike the main path, names here are bare identifiers rather than "(name)" tokens, and
        // no date conversion or remote lookup happens.
        if (formulaParams.isNotEmpty()) {
            val formulaParamsList = formulaParams.split(",").filter { it.isNotEmpty() }
            val checkedValues = formulaParamsList.associateWith { s ->
                val formulaParamFirstLetter = formValues.parseString(s)
                if (formulaParamFirstLetter.isEmpty()) "0" else scriptLiteral(formulaParamFirstLetter)
            }
            //1.1. 逐个对比formValues变量列表中的字段名称，按完整名称一次替换
            if (checkedValues.isNotEmpty()) {
                // Names are regex-escaped and sorted longest first, and the lookarounds require a
                // non-word character or a string edge on both sides. With params a and ab, where
                // ab = x and a is empty, "ab > a" becomes "\"x\" > 0" without touching the a
                // inside ab.
                val names = checkedValues.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
                // A single regex pass means substituted values are never scanned again, so a value
                // that contains another parameter name is left alone.
                formula = Regex("(?<!\\w)($names)(?!\\w)").replace(formula) { checkedValues.getValue(it.value) }
            }
        }
        return formulaOfExecute(formula)
    }

    //数字和布尔值原样代入公式，其余文本作为带引号的字符串代入
    private fun scriptLiteral(value: String): String =
            if (value.toDoubleOrNull() != null || value == "true" || value == "false") value else JSONObject.quote(value)

    //执行表达式计算
    private fun formulaOfExecute(formula: String): String {
        var sbForm = formula
        // Plain expressions are wrapped in a function so the engine returns their value: "1+2"
        // becomes "function expression(){return 1+2;};expression();". Text starting with function
        // is evaluated as given and must produce its own result.
        if (!formula.startsWith("function")) {
            val sb =
                    StringBuilder().append("function expression()").append("{return ").append(formula).append(";").append("};expression();")
            sbForm = sb.toString()
        }
        // A new engine is created on every call, so no variables survive from one evaluation to
        // the next.
        val engineManager = ScriptEngineManager()
        val engine = engineManager.getEngineByName("javascript")
        var result: Any? = null
        try {
            result = engine.eval(sbForm)
        } catch (e: ScriptException) {
            e.printStackTrace()
        }
        return if (result != null) {
            result.toString().trim()
        } else ""
    }
}
