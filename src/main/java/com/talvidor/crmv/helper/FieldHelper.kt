package com.talvidor.crmv.helper

import android.content.Context
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject

/**
 * 表单字段取值、校验与明细（子表）处理助手
 */
object FieldHelper {

    private const val maskFieldPrefix = "maskField_"

    /**
     * paramName 解析结果：列表的搜索参数，以及新增记录时带入的初始值
     */
    class ParamNameValues(val parameters: Map<String, Any?>?, val initValues: JSONObject)

    /**
     * 脱敏字段："maskField_" 后接 JSON，含 maskValue（显示值）与 originalValue（原始值）。
     * 无法解析时返回 null。
     */
    fun parseMaskField(value: String): JSONObject? {
        if (!value.startsWith(maskFieldPrefix)) return null
        val json = value.removePrefix(maskFieldPrefix).toJSONObject()
        return if (json.has("maskValue") || json.has("originalValue")) json else null
    }

    /**
     * 部分屏蔽：保留首尾各四分之一（至少一个字符），中间以 * 代替，长度不变
     */
    fun getShieldText(text: String): String {
        if (text.length <= 2) return "*".repeat(text.length)
        val keep = maxOf(1, text.length / 4)
        return text.take(keep) + "*".repeat(text.length - keep * 2) + text.takeLast(keep)
    }

    /**
     * 下拉字段：取 options 中 value 匹配项的 text，无匹配返回 ""
     */
    fun getOptionOfText(field: JSONObject, value: String): String {
        return getOptionOfText(field.parseJSONArray("options").toJSONList(), value)
    }

    fun getOptionOfText(options: List<JSONObject>, value: String): String {
        return findOption(options, value)?.parseString("text") ?: ""
    }

    /**
     * 字典字段：取匹配项的三方编码
     */
    fun getOptionOfThreePartCode(field: JSONObject, value: String): String {
        return findOption(field.parseJSONArray("options").toJSONList(), value)?.parseString("threePartCode") ?: ""
    }

    /**
     * 字典字段："code:text" 格式（code 为匹配项的 encode）
     */
    fun getOptionOfEncode(field: JSONObject, value: String): String {
        val option = findOption(field.parseJSONArray("options").toJSONList(), value) ?: return ""
        return "${option.parseString("encode")}:${option.parseString("text")}"
    }

    private fun findOption(options: List<JSONObject>, value: String): JSONObject? {
        if (value.isEmpty()) return null
        return options.firstOrNull { it.parseString("value") == value }
    }

    /**
     * 多选字段：逗号分隔的值按 items 的 inputValue 换成 boxLabel，未匹配的值原样保留
     */
    fun getItemOfText(field: JSONObject, value: String): String {
        if (value.isEmpty()) return ""
        val items = field.parseJSONArray("items").toJSONList()
        return value.split(",").joinToString(",") { v ->
            items.firstOrNull { it.parseString("inputValue") == v }?.parseString("boxLabel") ?: v
        }
    }

    /**
     * 服务端日期格式（如 "Y-m-d H:i:s"）转本地 SimpleDateFormat 格式（"yyyy-MM-dd HH:mm:ss"），空时为 "yyyy-MM-dd"
     */
    fun getLocalDateFormat(dateFormat: String?): String {
        if (dateFormat.isNullOrEmpty()) return "yyyy-MM-dd"
        // "m" is replaced before "i", so the "mm" made from "i" is not turned into "MMMM".
        return dateFormat.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd")
                .replace("H", "HH").replace("i", "mm").replace("s", "ss")
    }

    /**
     * 按 pullDetailMatch 规则把拉取的数据转成明细行：每条规则把数据的 paramField 写入明细的 fieldName。
     * 无规则时原样返回。
     */
    fun pullDetailOfMatchData(dataList: MutableList<JSONObject>, matchList: List<JSONObject>): MutableList<JSONObject> {
        if (matchList.isEmpty()) return dataList
        return dataList.map { data ->
            val row = JSONObject()
            matchList.forEach { match ->
                val fieldName = match.parseString("fieldName")
                val value = data.parseOptAny(match.parseString("paramField"))
                if (fieldName.isNotEmpty() && value != null) row.putAny(fieldName, value)
            }
            row
        }.toMutableList()
    }

    /**
     * paramName（"参数名:表单字段;…"）：参数取表单字段的值（记录对象取其 id），初始值取字段原值。
     * 没有可用的值时返回 null。
     */
    fun parseParamName(paramName: String?, formValues: JSONObject): ParamNameValues? {
        if (paramName.isNullOrEmpty()) return null
        val parameters = mutableMapOf<String, Any?>()
        val initValues = JSONObject()
        paramName.split(";").forEach {
            val keyValue = it.split(":")
            if (keyValue.size != 2) return@forEach
            val value = formValues.parseOptAny(keyValue[1]) ?: return@forEach
            parameters[keyValue[0]] = if (value is JSONObject && value.has("id")) value.parseString("id") else value
            initValues.putAnyOfCrude(keyValue[0], value)
        }
        return if (parameters.isEmpty()) null else ParamNameValues(parameters, initValues)
    }

    /**
     * 销售组织价格：配置 salesOrgPrice 为 {params, productField, priceField}。
     * params（"参数名:主表字段;…"）取自主表，productField 的值作为 productIds 发送，
     * 返回 data 中 产品id→价格 写入各行的 priceField。配置不全或请求失败时各行原样返回。
     */
    fun getDetailSalesOrgPrice(config: JSONObject, details: List<JSONObject>, formValues: JSONObject, response: (MutableList<JSONObject>) -> Unit) {
        val list = details.toMutableList()
        val productField = config.parseString("productField")
        val priceField = config.parseString("priceField")
        if (list.isEmpty() || productField.isEmpty() || priceField.isEmpty()) {
            response(list)
            return
        }
        val params = ParametersHelper.parseDynamicParameters(config.parseString("params"), formValues)?.toMutableMap()
                ?: mutableMapOf()
        params["productIds"] = list.map { it.parseString(productField) }.toJSONArray().toString()
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getGetSalesOrgPriceUrl(), params) { success, data ->
            if (success && data.parseBoolean("success")) {
                val prices = data.parseJSONObject("data")
                list.forEach {
                    val productId = it.parseString(productField)
                    if (prices.has(productId)) it.putAny(priceField, prices.get(productId))
                }
            }
            response(list)
        }
    }

    /**
     * 对拉取的明细行逐行执行明细字段的公式，全部完成后回调
     */
    fun pullDetailOfFormuleCalculate(context: Context, detailList: MutableList<JSONObject>, superFormValues: JSONObject, fieldModel: FieldModel, response: (List<JSONObject>) -> Unit) {
        ModuleHelper.getModule(context, fieldModel.moduleId ?: "") { module ->
            var waitFormulaNumber = fieldModel.formulaList.size * detailList.size
            if (module == null || waitFormulaNumber == 0) {
                response(detailList)
                return@getModule
            }
            for (formula in fieldModel.formulaList) {
                for (detail in detailList) {
                    FormulaHelper.formulaOfCalculateValue(formula, detail, module, superFormValues, detailList, fieldModel.name,
                            { key, value -> detail.putAnyOfCrude(key, value) }, {
                        waitFormulaNumber--
                        if (waitFormulaNumber == 0) response(detailList)
                    })
                }
            }
        }
    }

    /**
     * 明细按钮条件（btnCondition 项，如 itemId "update"/"del"）：condition 中每条
     * {fieldName, opt, paramValue, paramField} 都成立时禁止该操作。
     * fieldName 取自明细行；paramField 非空时比较值取自主表，否则用 paramValue。
     */
    fun isForbiddenOfDetailOperation(btnItem: JSONObject, superFormValues: JSONObject, rowData: JSONObject): Boolean {
        val conditions = btnItem.parseJSONArray("condition").toJSONList()
        if (conditions.isEmpty()) return false
        return conditions.all {
            val value = rowData.parseString(it.parseString("fieldName"))
            val paramField = it.parseString("paramField")
            val compare = if (paramField.isNotEmpty()) superFormValues.parseString(paramField) else it.parseString("paramValue")
            compareValues(value, compare, it.parseString("opt"))
        }
    }

    /**
     * Numbers compare numerically when both sides parse; otherwise as text.
     */
    private fun compareValues(value: String, compare: String, opt: String): Boolean {
        val d1 = value.toDoubleOrNull()
        val d2 = compare.toDoubleOrNull()
        val result = if (d1 != null && d2 != null) d1.compareTo(d2) else value.compareTo(compare)
        return when (opt) {
            "==", "=" -> value == compare || (d1 != null && d1 == d2)
            "!=", "<>" -> !(value == compare || (d1 != null && d1 == d2))
            "<" -> result < 0
            ">" -> result > 0
            "<=" -> result <= 0
            ">=" -> result >= 0
            else -> false
        }
    }

    /**
     * 文本/数字字段的基础校验：必填、长度、数字范围、非零、手机号、正则及联动正则（{regex, regexText}）。
     * 未通过时提示并返回 false。
     */
    fun validateFieldValueOfBase(fieldModel: FieldModel, value: String, linkageRegexList: List<JSONObject>): Boolean {
        val label = fieldModel.label ?: ""
        val message: String? = when {
            value.isEmpty() -> if (fieldModel.required) LanguagesHelper.hintFieldIsRequired(label) else null
            fieldModel.maxLength > 0 && value.length > fieldModel.maxLength ->
                LanguagesHelper.hintFieldMaxLengthValidate(label, fieldModel.maxLength.toString())
            fieldModel.minLength > 0 && value.length < fieldModel.minLength ->
                LanguagesHelper.hintFieldMinLengthValidate(label, fieldModel.minLength.toString())
            fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD -> validateNumber(fieldModel, label, value)
            fieldModel.isPhone && !Regex("^1\\d{10}$").matches(value) -> LanguagesHelper.hintPhoneNumberFormatError
            !fieldModel.regex.isNullOrEmpty() && !Regex(fieldModel.regex!!).containsMatchIn(value) ->
                if (fieldModel.regexText.isNullOrEmpty()) LanguagesHelper.hintFieldFormatError(label) else fieldModel.regexText
            else -> linkageRegexList.firstOrNull {
                val regex = it.parseString("regex")
                regex.isNotEmpty() && !Regex(regex).containsMatchIn(value)
            }?.let { it.parseString("regexText").ifEmpty { LanguagesHelper.hintFieldFormatError(label) } }
        }
        if (message != null) {
            Global.showMessage(message)
            return false
        }
        return true
    }

    private fun validateNumber(fieldModel: FieldModel, label: String, value: String): String? {
        val number = value.toDoubleOrNull() ?: return LanguagesHelper.hintFieldMustBeNumber(label)
        val maxValue = fieldModel.maxValue
        val minValue = fieldModel.minValue
        return when {
            maxValue != null && number > maxValue -> LanguagesHelper.hintFieldMaxValueValidate(label, maxValue.toString())
            minValue != null && number < minValue -> LanguagesHelper.hintFieldMinValueValidate(label, minValue.toString())
            fieldModel.isNotZero && number == 0.0 -> LanguagesHelper.isNotZeroFieldIsRequired(label)
            else -> null
        }
    }

    /**
     * selectValues（"明细字段:来源字段;…"）：从来源记录取值组成明细初始值，没有任何值时返回 null
     */
    fun parsePopDetailInitValues(selectValues: String, record: JSONObject): JSONObject? {
        val result = JSONObject()
        selectValues.split(";").forEach {
            val keyValue = it.split(":")
            if (keyValue.size != 2) return@forEach
            val value = record.parseOptAny(keyValue[1]) ?: return@forEach
            result.putAny(keyValue[0], value)
        }
        return if (result.length() > 0) result else null
    }

    /**
     * 用明细模块新增视图（addViewId，缺省为 "<模块>MAdd"）的默认值补齐行中缺少的字段
     */
    fun popDetailOfAddDefaultValue(record: JSONObject, fieldModel: FieldModel): JSONObject {
        val moduleId = fieldModel.moduleId ?: ""
        val addViewId = fieldModel.addViewId.takeUnless { it.isNullOrEmpty() }
                ?: "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        val defaultValues = ModuleHelper.getModule(moduleId)?.getViewModel(addViewId)?.getDefaultValues() ?: return record
        defaultValues.keys().forEach {
            if (!record.has(it)) record.putAnyOfCrude(it, defaultValues.opt(it))
        }
        return record
    }

    /**
     * 明细本地排序：localSortSet 为 [{property, direction}]（或单个对象），direction 为 "DESC" 时倒序。
     * 两值都是数字时按数值比较，否则按文本。
     */
    fun sortDetailsData(details: MutableList<JSONObject>, sortSet: String): List<JSONObject> {
        var sorters = sortSet.toJSONArray().toJSONList()
        if (sorters.isEmpty()) sorters = listOf(sortSet.toJSONObject())
        sorters = sorters.filter { it.parseString("property").isNotEmpty() }
        if (sorters.isEmpty()) return details
        return details.sortedWith(Comparator { a, b ->
            for (sorter in sorters) {
                val property = sorter.parseString("property")
                val v1 = a.parseString(property)
                val v2 = b.parseString(property)
                val d1 = v1.toDoubleOrNull()
                val d2 = v2.toDoubleOrNull()
                var result = if (d1 != null && d2 != null) d1.compareTo(d2) else v1.compareTo(v2)
                if (sorter.parseString("direction").equals("DESC", true)) result = -result
                if (result != 0) return@Comparator result
            }
            0
        })
    }
}
