/*
 * Holds one form field's raw value and turns it into display text or a file list, choosing the
 * formatter by the field model's xtype. Callers attach behaviour by passing callbacks to the bind
 * methods. setFieldValue runs the pre-set hooks first, then records oldValue and stores the new
 * value, then formats it, then fires the trailing hooks; each hook depends on flags and lists held
 * on this object. formulaLock is set before the formula callback runs and cleared when the
 * formatter ends, so a nested set made from inside that callback skips the formula. A callback
 * that was never bound is skipped without any error, so bind callbacks before setting values.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.FieldModel.FieldType.*
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toString
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The readOnly argument is combined with the model's own flag in init. index is stored unchanged.
 */
class FormFieldViewModel constructor(fieldModel: FieldModel, readOnly: Boolean, index: Int) {

    /**
     * STRING means the field is rendered from showString and FILE means it is rendered from
     * showFileList.
     */
    enum class ShowType {
        STRING, FILE
    }

    val index: Int

    val title: String

    /** 字段值 */
    var value: Any? = null

    // 旧的字段值
    var oldValue: Any? = null

    /** 字段模型 */
    val fieldModel: FieldModel

    /**
     * Only setFileFieldValue switches this to FILE, and nothing here switches it back to STRING.
     */
    var showType: ShowType = ShowType.STRING
        private set
    var showString: String = ""
        private set
    var showFileList: List<String> = listOf()
        private set

    /** 地址使用 */
    var cityList: List<String> = listOf()
    /**
     * Filled from FieldHelper.parseMaskField when an incoming value starts with "maskField_". Its
     * "originalValue" becomes the stored value and its "maskValue" becomes the display text.
     */
    var maskFieldJSON: JSONObject? = null
        private set

    var customPriceData: JSONObject? = null              // 自定义价格数据
    var salesOrgPriceData: JSONObject? = null            // 客户并行价价格数据
    /**
     * Set to true just before the first salesOrgPriceHandler call and never reset in this class,
     * so the handler fires at most once until a caller clears this flag.
     */
    var salesOrgPriceLock: Boolean = false
    /**
     * Stays true only while a formatter is inside formulaCalculateHandle, and is cleared again at
     * the end of that formatter.
     */
    var formulaLock = false
    /**
     * When true, a set with a non-null argument calls statisticsValueCondHandler.
     */
    var isRelationStatisticsValueCond = false //统计数值条件
    var hideSplitLine = false            // 隐藏分隔线
    var readOnly: Boolean                               // 只读

    /**
     * Reset to false on every detail set, so earlier detail validation must be run again.
     */
    var isPassDetailVerify = false       // 明细验证是否通过
    var disableDetailAdd = false         // 禁用明细添加
    /**
     * Collects ids of detail rows that were present before a set and are missing from the new
     * array. Ids are only ever added here.
     */
    var deleteDetailSet = mutableSetOf<String>()

    /**
     * Filled through addSelectRangeLinkage. When it is non-empty, select fields call
     * selectRangeLinkageHandle on each set.
     */
    var selectRangeLinkageList = mutableListOf<JSONObject>()
        private set
    // 缓存选中项选项
    var selectCacheLinkageOptions = listOf<JSONObject>()

    var isCustomerAddress = false   // 是不是客户地址
    var selectLinkageOptions: List<JSONObject>? = null

    /// 解码 显示值 -> 数值
    var decodeMap = mapOf<String, String>()

    /**
     * When non-empty, select-list sets call clearLinkageClearFieldsHandle.
     */
    val linkageClearFields = mutableSetOf<String>()

    var isBatchUpdate = false
    var isBatchEmpty = false
    /**
     * Cleared on every setFieldValue, so a unique check must run again after any change.
     */
    var isPassUniqueVerify = false
    /**
     * Public, and also assigned by bindFormulaCalculate. Only fires when the field has a formula,
     * or a formulaList for detail fields.
     */
    var formulaCalculateHandle: ((FormFieldViewModel) -> Unit)? = null

    /// 明细获得值 等同于公式
    private var formulaCalculateOfUpdateDetailHandle: ((FormFieldViewModel) -> Unit)? = null
    private var linkagePullDetailHandler: ((FormFieldViewModel) -> Unit)? = null                 // 选项联动自动带出明细数据

    private var selectLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectLinkageHandle1: ((FormFieldViewModel) -> Unit)? = null
    private var selectRangeLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectCacheRangeLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectListSetValueToRelevanceHandle: ((FormFieldViewModel) -> Unit)? = null      // 对据选择 数据 设置到关联
    private var selectListSetValueToLinkageConditionHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectListPullDetailHandle: ((FormFieldViewModel) -> Unit)? = null
    private var clearLinkageClearFieldsHandle: ((FormFieldViewModel) -> Unit)? = null

    private var customPriceHandle: ((FormFieldViewModel) -> Unit)? = null
    private var salesOrgPriceHandler: ((FormFieldViewModel) -> Unit)? = null
    private var shouldSetFieldValueHandle: ((FormFieldViewModel) -> Unit)? = null
    /**
     * Called after a record fetched by loadRecordValue has been applied to this field.
     */
    var refBlock: ((FormFieldViewModel) -> Unit)? = null // 用于加载完数据刷新form
    private var isNeedQueryBusinessInfoHandler: ((FormFieldViewModel) -> Boolean)? = null
    private var requiredConditionValidateHandler: ((FormFieldViewModel) -> Unit)? = null //必填条件
    private var statisticsValueCondHandler: ((FormFieldViewModel) -> Unit)? = null //统计数值条件


    /**
     * When non-empty, every setFieldValue calls requiredConditionValidateHandler.
     */
    val requiredConditionLinkFieldList = mutableListOf<String>()
    var isRequiredOfRequiredCondition = false
    var isHiddenOfLinkage = false     // 受前台隐藏属性影响
    var isUnqualified = false         // 受前置条件影响  不合格
    /**
     * When non-empty, every set calls formulaCalculateOfUpdateDetailHandle last.
     */
    var partakeDetailFormulaSet = mutableSetOf<String>()     /// 参与明细公式
    var linkageRegexList = mutableListOf<JSONObject>()  /// 联动正则
    var isUniqueOfLinkage = false
    var isHiddenOfSplitter = false
    var splitterIsOpen = false
    var splitterOpenEnable = false
    /**
     * Only written by shouldSetCalculateResult, and nothing in this class reads it.
     */
    var previousFieldOfFormula = ""
    /**
     * When non-empty, every set calls linkagePullDetailHandler.
     */
    var linkagePullDetailSet = mutableSetOf<String>()

    init {
        title = fieldModel.label

        this.fieldModel = fieldModel
        // Either the caller's flag or the model's flag alone is enough to make the field
        // read-only.
        this.readOnly = readOnly || fieldModel.readOnly

        this.index = index
    }

    /**
     * Returns the bound predicate without calling it, or null if none was bound, so callers decide
     * when to evaluate it.
     */
    fun isNeedQueryBusinessInfoHandler(): ((FormFieldViewModel) -> Boolean)? {
        return isNeedQueryBusinessInfoHandler
    }

    fun setFieldValue(value: Any?) {
        // Runs before value is replaced, so the hooks can compare the current value with the
        // incoming one. loadRecordValue and shouldSetDetailFieldValue depend on this order.
        shouldSetFieldValue(value)

        // Captured before the overwrite; each formatter fires the formula only when oldValue
        // differs from value.
        this@FormFieldViewModel.oldValue = this@FormFieldViewModel.value
        // For a masked string, the stored value becomes the mask JSON's originalValue. If parsing
        // returns null, the stored value becomes null.
        if (value != null && value.toString().startsWith("maskField_")) {
            this@FormFieldViewModel.maskFieldJSON =
                FieldHelper.parseMaskField(value.toString())
            this@FormFieldViewModel.value = maskFieldJSON?.parseString("originalValue") // 去掉脱敏跟解密的字段，把原始value让出来
        } else {
            this@FormFieldViewModel.value = value
        }
        this@FormFieldViewModel.isPassUniqueVerify = false

        // Any xtype not listed here leaves showString and showFileList as they were.
        when (fieldModel.xtype) {
            BASE_URL, TEXT_FIELD, SELECT_LIST_TEXT_FIELD, SELECT_LIST_MULTI_TEXT_FIELD -> setTextFieldValue()
            NUMBER_FIELD -> setNumberFieldValue()
            SELECT_FIELD -> setSelectFieldValue()
            MULTI_SELECT_FIELD -> setMultiSelectFieldValue()
            SELECT_LIST_FIELD, SELECT_LIST_TREE_FIELD -> setSelectListFieldValue()   // 选对据
            LOCATION_FIELD -> setLocationFieldValue()
            PHOTO_FIELD, SIGN_FIELD, CARD_FIELD, OCR_FIELD -> setFileFieldValue()   // 图片  签字
            DETAIL_FIELD -> setDetailFieldValue()
            PROVINCE_CITY_FIELD -> setProvinceCityFieldValue()
            DATE_FIELD -> setDateFieldValue()
            TOGGLE_FIELD -> setToggleFieldValue()
            SELECT_LIST_MULTI_FIELD -> setSelectListMultiFieldValue()
            HTML_EDITOR_FIELD -> setHtmlEditorFieldValue()
            else -> {
            }
        }

        if (!requiredConditionLinkFieldList.isNullOrEmpty()) { //触发必填条件验证
            requiredConditionValidateHandler?.let { it(this@FormFieldViewModel) }
        }

        // Here value is the function parameter, not the property, so a masked argument counts as
        // non-null even when its originalValue is null.
        if (isRelationStatisticsValueCond && value != null) { //触发统计数值条件
            statisticsValueCondHandler?.let { it(this@FormFieldViewModel) }
        }

        if (!linkagePullDetailSet.isNullOrEmpty()) {
            linkagePullDetailHandler?.invoke(this@FormFieldViewModel)
        }

        // Detail formula update runs after all the other trailing hooks.
        if (partakeDetailFormulaSet.isNotEmpty()) {
            formulaCalculateOfUpdateDetailHandle?.invoke(this@FormFieldViewModel)
        }
    }

    /**
     * Only select-list and detail types do pre-work here; the else branch is a no-op.
     * shouldSetFieldValueHandle then fires for every type.
     */
    private fun shouldSetFieldValue(newValue: Any?) {
        when (fieldModel.xtype) {
            SELECT_LIST_FIELD, SELECT_LIST_TREE_FIELD -> loadRecordValue(newValue)
            DETAIL_FIELD -> shouldSetDetailFieldValue(newValue)
            else -> null
        }

        shouldSetFieldValueHandle?.invoke(this@FormFieldViewModel)
    }

    /**
     * A JSONObject that has an "id" key is shown by that id instead of its full text.
     */
    private fun setTextFieldValue() {
        var str = (value?.toString()) ?: ""
        if (value is JSONObject && (value as? JSONObject)?.has("id") == true) {
            str = (value as? JSONObject)?.parseString("id") ?: ""
        }

        // Fill shielding writes one "*" per character, so "abc" shows as "***". Partial shielding
        // is handled by FieldHelper.getShieldText.
        if (fieldModel.isFillShield) {
            showString = ""
            for (i in str.indices) {
                showString += "*"
            }
        } else {
            if (fieldModel.isShield) {
                showString = FieldHelper.getShieldText(str)
            } else {
                showString = str
            }
        }

        // Mask text overrides both shield modes.
        if (maskFieldJSON != null) {
            showString = maskFieldJSON?.parseString("maskValue") ?: showString
        }

        if (fieldModel.formula.isNotEmpty() && !formulaLock) {
            if (oldValue != value) {
                formulaLock = true
                formulaCalculateHandle?.let {
                    it(this@FormFieldViewModel)
                }
            }
        }
        // Custom price fires on every set while customPriceData is present, even when the value is
        // unchanged.
        if (this.customPriceData != null) {
            customPriceHandle?.let {
                it(this@FormFieldViewModel)
            }
        }
        formulaLock = false
    }

    /**
     * Strips leading "0" and "," characters but keeps "0" itself and "0.x". For example, "00,12"
     * becomes "0,12", then ",12", then "12", and "000" ends at "0".
     */
    private fun setNumberFieldValue() {
        showString = value?.toString() ?: ""
        while (showString != "0" && !showString.startsWith("0.")) {
            if (showString.startsWith("0")) showString = showString.removePrefix("0")
            else if (showString.startsWith(","))
                showString = showString.removePrefix(",")
            else break
        }
        // The stored value becomes the stripped string. Only showString receives the number
        // formatting below.
        value = showString
        var num: Double? = value?.let { it as? Double }
        if (num == null) num = value?.let { it as? Int }?.let { it.toDouble() }
        // If the text does not parse as a number, num stays null and the stripped text is shown
        // unformatted.
        if (num == null && showString.isNotEmpty())
            try {
                num = showString.toDouble()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        num?.let { _num ->
            if (fieldModel.dateFormat.isNotEmpty()) {
                val formatter =
                    java.text.DecimalFormat(this@FormFieldViewModel.fieldModel.dateFormat)
                showString = formatter.format(_num)
                while (showString != "0" && !showString.startsWith("0.") && (showString.startsWith("0") || showString.startsWith(
                        ","
                    ))
                ) {
                    if (showString.startsWith("0"))
                        showString = showString.removePrefix("0")
                    else if (showString.startsWith(","))
                        showString = showString.removePrefix(",")
                }
            } else if (fieldModel.isMoney) {
                // In a locale that groups with ",", 1234.5 gives "1,234.50". Because the pattern
                // has no required integer digit, 0.5 gives ".50".
                val formatter = java.text.DecimalFormat(",###.00")
                showString = formatter.format(_num)
            } else {
                // With scale 2 the pattern is "#.00", so 3.14159 shows "3.14". When scale is 0 or
                // less, the stripped text is shown as is.
                if (fieldModel.scale > 0) {
                    var format = "#."
                    for (i in 1..fieldModel.scale) {
                        format += "0"
                    }
                    val formatter = java.text.DecimalFormat(format)
                    showString = formatter.format(_num)
                }
            }
        }
        if (fieldModel.formula.isNotEmpty() && !formulaLock) {
            if (oldValue != value) {
                formulaLock = true
                formulaCalculateHandle?.let {
                    it(this@FormFieldViewModel)
                }
            }
        }
        formulaLock = false
    }

    /**
     * Cache-client and express-company fields look up labels in selectCacheLinkageOptions; other
     * fields use fieldJson. If no label is found, the raw code is shown.
     */
    private fun setSelectFieldValue() {
        val str = value?.toString() ?: ""

        showString = if (fieldModel.isCacheClient || fieldModel.isExpressCompany)
                FieldHelper.getOptionOfText(selectCacheLinkageOptions, str)
            else FieldHelper.getOptionOfText(fieldModel.fieldJson, str)

        if(showString.isEmpty())showString = str

        // Select fields use selectLinkageHandle1, while toggle fields use selectLinkageHandle.
        if (fieldModel.linkage) {
            selectLinkageHandle1?.invoke(this@FormFieldViewModel)
        }
        if (!selectRangeLinkageList.isNullOrEmpty()) {
            selectRangeLinkageHandle?.invoke(this@FormFieldViewModel)
        }

        if (fieldModel.isCacheClient) {
            selectCacheRangeLinkageHandle?.invoke(this@FormFieldViewModel)
        }
        if (fieldModel.formula.isNotEmpty() && !formulaLock) {
            if (oldValue != value) {
                formulaLock = true
                formulaCalculateHandle?.let {
                    it(this@FormFieldViewModel)
                }
            }
        }
        formulaLock = false
    }

    fun addSelectRangeLinkage(item: JSONObject){
        selectRangeLinkageList.add(item)
    }

    /**
     * Only records the field name and triggers nothing.
     */
    fun shouldSetCalculateResult(previousField: String) {
        previousFieldOfFormula = previousField
    }

    /**
     * Finds the option whose threePartCode or encode equals the argument and returns its "value".
     * The loop does not stop early, so the last match wins. With no match, the argument is
     * returned unchanged.
     */
    fun getValueOfSelectFieldAndByThreePartCode(threePartCode: String): String {

        val options = if (fieldModel.isCacheClient) {
            CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId)?.optionList
        } else {
            fieldModel.options
        } ?: listOf()


        // This local variable shadows the property, so the field's showString is not changed.
        var showString = threePartCode
        options.forEach { option ->
            val tpc = option.parseString("threePartCode")
            val encode = option.parseString("encode")

            if (tpc == threePartCode || encode == threePartCode) {
                showString = option.parseString("value")
            }
        }

        return showString
    }

    /**
     * Multi-select fields only get their label text; no linkage, formula or price hooks run here.
     */
    private fun setMultiSelectFieldValue() {
        showString = value?.toString() ?: ""
        showString = FieldHelper.getItemOfText(fieldModel.fieldJson, showString)
    }

    private fun setSelectListFieldValue() {
        // The last dot segment of the field name is the display key, so "customer.name" reads
        // "name". A value that is not a JSONObject is read as an empty object.
        val key = fieldModel.name.split(".").last()
        val v = value?.let { it as? JSONObject } ?: JSONObject()

        // Pull-detail runs before showString is rebuilt.
        if (fieldModel.pullDetail.isNotEmpty()) {
            selectListPullDetailHandle?.invoke(this@FormFieldViewModel)
        }

        showString = v.parseString(key)
        if (showString.startsWith("maskField_")) {
            maskFieldJSON = FieldHelper.parseMaskField(showString)
            showString = maskFieldJSON?.parseString("maskValue") ?: showString
        }

        // The relevance handler fires on every set; the handlers after it depend on their own
        // conditions.
        selectListSetValueToRelevanceHandle?.invoke(this@FormFieldViewModel)
        if (fieldModel.linkageCondition.isNotEmpty()) {
            selectListSetValueToLinkageConditionHandle?.invoke(this@FormFieldViewModel)
        }
        if (!linkageClearFields.isNullOrEmpty()) {
            clearLinkageClearFieldsHandle?.invoke(this@FormFieldViewModel)
        }
        if (this.customPriceData != null) {
            customPriceHandle?.invoke(this@FormFieldViewModel)
        }
        if (this.salesOrgPriceData != null && !salesOrgPriceLock) {
            salesOrgPriceLock = true
            salesOrgPriceHandler?.invoke(this@FormFieldViewModel)
        }
        if (fieldModel.formula.isNotEmpty() && !formulaLock) {
            if (oldValue != value) {
                formulaLock = true
                formulaCalculateHandle?.invoke(this@FormFieldViewModel)
            }
        }
        formulaLock = false
    }

    private fun setLocationFieldValue() {
        showString = (value as? JSONObject)?.parseString("location") ?: ""
    }

    /**
     * Expects a string holding a JSON array of file objects. If that array is empty but the string
     * is not, the string is tried as a single object. A non-string value leaves showFileList
     * unchanged.
     */
    private fun setFileFieldValue() {
        showType = ShowType.FILE

        val str = value?.let { it as? String }
        str?.let {
            val fileArray = it.toJSONArray()
            val fileList = fileArray.toJSONList()
            val fileListMutable = fileList.toMutableList()

            if (fileListMutable.isEmpty() && it.isNotEmpty()) {
                val file = it.toJSONObject()
                if (file.length() > 0)
                    fileListMutable.add(file)
            }

            // A local path is preferred; otherwise the file's "name" is passed to
            // UrlHelper.getFileAddress.
            showFileList = fileListMutable.map {
                if (it.has("localPath")) {
                    it.parseString("localPath")
                } else {
                    UrlHelper.getFileAddress(it.parseString("name"))
                }
            }
        }
    }

    /**
     * An empty array or a non-array value shows "". Otherwise the row count is passed to
     * LanguagesHelper for the text.
     */
    private fun setDetailFieldValue() {
        isPassDetailVerify = false
        val detailArray = value?.let { it as? JSONArray }
        showString = detailArray?.let { array ->
            if (array.length() == 0) ""
            else LanguagesHelper.uiFormDetailRecordsCount(array.length().toString())
        } ?: ""

        // Uses formulaList rather than formula and does not compare against oldValue, so any set
        // with rows fires it when unlocked.
        if (detailArray != null && detailArray.length() > 0 && fieldModel.formulaList.isNotEmpty() && !formulaLock) {
            formulaLock = true
            formulaCalculateHandle?.let {
                it(this@FormFieldViewModel)
            }
        }
        formulaLock = false
    }

    private fun setProvinceCityFieldValue() {
        showString = value?.toString() ?: ""
    }

    /**
     * Text in the service date format is reformatted with the local pattern. Otherwise, if
     * transformTimeStamp is set, it is read as milliseconds: "90000" becomes 90 seconds, and
     * non-numeric text becomes 0.
     */
    private fun setDateFieldValue() {
        showString = ""
        value?.toString()?.let {
            val date = it.toDateOfServiceFormat()

            if (date != null)
                showString = date.toString(FieldHelper.getLocalDateFormat(fieldModel.dateFormat))
            else if (fieldModel.transformTimeStamp) {
                val sec = (it.toDoubleOrNull() ?: 0.0) / 1000
                val second = DateHelper.transformToDurationDescribe(sec.toInt())
                if (second.isNotEmpty()) showString = second
            }


            // Formula and custom price only run when the value is non-null, because they sit
            // inside this let.
            if (fieldModel.formula.isNotEmpty() && !formulaLock) {
                if (oldValue != value) {
                    formulaLock = true
                    formulaCalculateHandle?.let {
                        it(this@FormFieldViewModel)
                    }
                }
            }
            if (this.customPriceData != null) {
                customPriceHandle?.let {
                    it(this@FormFieldViewModel)
                }
            }
            formulaLock = false
        }
    }

    /**
     * Accepts a Boolean or the exact strings "true" and "false"; anything else shows "".
     */
    private fun setToggleFieldValue() {
        val v = value as? Boolean
        showString = v?.let {
            if (it) LanguagesHelper.otherTrue
            else LanguagesHelper.otherFalse
        } ?: value?.toString()?.let {
                if (it == "true") LanguagesHelper.otherTrue
                else if (it == "false") LanguagesHelper.otherFalse
                else ""
            } ?: ""

        if (fieldModel.linkage) {
            selectLinkageHandle?.invoke(this@FormFieldViewModel)
        }
    }

    /**
     * For a JSONArray, each item's key value is joined with ",", so [{name:A},{name:B}] with key
     * name shows "A,B". Link fields take the key from the last "_" segment instead.
     */
    private fun setSelectListMultiFieldValue() {
        val valueArray = value?.let { it as? JSONArray }
        var valueString = value?.toString()
        valueArray?.let {
            var key = if (fieldModel.isLink) fieldModel.name.split("_").last() else fieldModel.name.split(
                "."
            ).last()
            showString = ""
            for (item in it.toJSONList()) {
                if (showString.isNotEmpty()) {
                    showString += ","
                }
                showString += item.parseString(key)
            }
        } ?: if (fieldModel.isLink && valueString != null) {
            showString = valueString
        } else {
            if (valueString == null) {
                value = null
                showString = ""
            }
        }

        if (fieldModel.pullDetail.isNotEmpty()) {
            selectListPullDetailHandle?.invoke(this@FormFieldViewModel)
        }
    }

    /**
     * The HTML content itself is never displayed; a non-empty value only shows a click-to-view
     * prompt.
     */
    private fun setHtmlEditorFieldValue() {
        showString = if (value?.toString()?.isNotEmpty() == true)
            LanguagesHelper.uiFieldPleaseClickView else ""
    }

    /**
     * Ids missing from the new array are queued for deletion; for example, old ids 1 and 2 with
     * new id 2 add 1. Blank ids are ignored, and a non-array new value queues every old non-blank
     * id.
     */
    private fun shouldSetDetailFieldValue(newValue: Any?) {
        val list = value?.let { it as? JSONArray }?.toJSONList() ?: listOf()
        val newList = newValue?.let { it as? JSONArray }?.toJSONList() ?: listOf()

        val ids = list.map { it.parseString("id") }
        val newIds = newList.map { it.parseString("id") }

        ids.forEach { id ->
            if (id.isNotEmpty() && !newIds.contains(id)) {
                deleteDetailSet.add(id)
            }
        }
    }

    /**
     * Fetches the full record only when the incoming object has a non-blank id that differs from
     * the current one. The current set continues with the incoming object meanwhile. A failed load
     * is ignored.
     */
    fun loadRecordValue(newValue: Any?) {
        val currentId = value?.let { it as? JSONObject }?.parseString("id")
        val newId = newValue?.let { it as? JSONObject }?.parseString("id")
        if (newId != null && newId.isNotEmpty() && currentId != newId) {
            StoreHelper.loadDataById(fieldModel.moduleId, newId) { success, data ->
                if (success) {
                    // Applies the fetched data through the full set path, then calls refBlock so
                    // the form can refresh.
                    setFieldValue(data)
                    refBlock?.let { it(this@FormFieldViewModel) }
                }
            }
        }
    }

    /**
     * Each bind method replaces any handler bound before, so every slot holds exactly one
     * callback.
     */
    fun bindLoadRecordBlock(handle: (FormFieldViewModel) -> Unit) {
        this.refBlock = handle
    }

    fun bindFormulaCalculate(handle: (FormFieldViewModel) -> Unit) {
        this.formulaCalculateHandle = handle
    }

    fun bindFormulaCalculateOfUpdateDetail(handle: (FormFieldViewModel) -> Unit) {
        formulaCalculateOfUpdateDetailHandle = handle
    }

    fun bindSelectLinkage(handle: (FormFieldViewModel) -> Unit) {
        this.selectLinkageHandle = handle
    }

    fun bindSelectLinkage1(handle: (FormFieldViewModel) -> Unit) {
        this.selectLinkageHandle1 = handle
    }

    fun bindSelectRangeLinkage(handle: (FormFieldViewModel) -> Unit) {
        this.selectRangeLinkageHandle = handle
    }

    fun bindSelectCacheRangeLinkage(handle: (FormFieldViewModel) -> Unit) {
        this.selectCacheRangeLinkageHandle = handle
    }

    fun bindSelectListSetValueToRelevance(handle: (FormFieldViewModel) -> Unit) {
        this.selectListSetValueToRelevanceHandle = handle
    }

    fun bindSelectListSetValueToLinkageCondition(handle: (FormFieldViewModel) -> Unit) {
        this.selectListSetValueToLinkageConditionHandle = handle
    }

    fun bindSelectListPullDetail(handle: (FormFieldViewModel) -> Unit) {
        selectListPullDetailHandle = handle
    }

    fun bindClearLinkageClearFields(handle: (FormFieldViewModel) -> Unit) {
        clearLinkageClearFieldsHandle = handle
    }

    fun bindCustomPrice(handle: (FormFieldViewModel) -> Unit) {
        customPriceHandle = handle
    }

    fun bindSalesOrgPrice(handler: (FormFieldViewModel) -> Unit) {
        salesOrgPriceHandler = handler
    }

    fun bindShouldSetFieldValue(handle: (FormFieldViewModel) -> Unit) {
        shouldSetFieldValueHandle = handle
    }

    /**
     * This predicate is never called inside this class; it is only exposed through
     * isNeedQueryBusinessInfoHandler().
     */
    fun bindIsNeedQueryBusinessInfo(handler: (FormFieldViewModel) -> Boolean) {
        isNeedQueryBusinessInfoHandler = handler
    }

    fun bindRequiredConditionValidate(handler: (FormFieldViewModel) -> Unit) {
        requiredConditionValidateHandler = handler
    }

    fun bindStatisticsValueCond(handler: (FormFieldViewModel) -> Unit) {
        statisticsValueCondHandler = handler
    }

    fun bindLinkagePullDetail(handler: (FormFieldViewModel) -> Unit) {
        linkagePullDetailHandler = handler
    }
}
