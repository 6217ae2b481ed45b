/*
 * Turns one field definition, held as a JSON object, into a typed model whose JSON-backed
 * properties are all filled while the constructor runs, in declaration order. Each property calls
 * one of the parse helpers on the same JSONObject with its own key, so there is no separate
 * parsing step to call afterwards, and the source object stays reachable through fieldJson. The
 * xtype string goes through parseFieldType, which folds case and aliases onto the FieldType enum.
 * Most properties are read-only; a few are vars that stay writable after construction, and
 * isPushVc is not read from the JSON at all.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseOptBoolean
import com.talvidor.crmv.extents.parseOptDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList

import org.json.JSONObject

import java.util.Locale

/**
 * The field definition is a plain constructor parameter rather than a property; fieldJson below is
 * what keeps it reachable after construction.
 */
class FieldModel(field: JSONObject) {
    /**
     * Holds the same JSONObject reference that was passed in, not a copy, so later changes to that
     * object show up here, while the String, Int and Boolean values parsed below keep what was
     * read at construction.
     */
    val fieldJson: JSONObject = field
    val label: String = field.parseString("label")
    val name: String = field.parseString("name")
    /**
     * Called during initialization; this works because parseFieldType reads only its receiver JSON
     * and no other property of this model, so its position in the declaration order does not
     * matter.
     */
    val xtype: FieldType = field.parseFieldType()
    val readOnly: Boolean = field.parseBoolean("readOnly")
    /**
     * A var, unlike most of its neighbours, so it can be changed after the model is built;
     * assigning it does not write back into fieldJson.
     */
    var required: Boolean = field.parseBoolean("required")
    /**
     * When parseOptBoolean yields null, the field counts as submitted; only a value that parses as
     * false turns submission off.
     */
    val submitValue: Boolean = field.parseOptBoolean("submitValue") ?: true
    val maxLength: Int = field.parseInt("maxLength")
    val minLength: Int = field.parseInt("minLength")
    val unique: Boolean = field.parseBoolean("unique")
    val defValue: Any? = field.parseOptAny("defValue")
    val regexType: Int = field.parseInt("regexType")
    val isFillShield: Boolean = field.parseBoolean("isFillShield")
    val isShield: Boolean = field.parseBoolean("isShield")
    /**
     * Either of two keys hides the field initially: {"hidden": true} with no initHidden key gives
     * true, and the result is false only when both parse as false. Like required, it is a var
     * whose later changes do not reach fieldJson.
     */
    var initHidden: Boolean = field.parseBoolean("initHidden") || field.parseBoolean("hidden")
    val initName: String? = field.parseString("initName")
    val isCoverRecordVal: Boolean = field.parseBoolean("isCoverRecordVal")
    val isAddDataModify: Boolean = field.parseBoolean("isAddDataModify")
    val fromInstorage: Boolean = field.parseBoolean("fromInstorage")
    val repeatUpdate: Boolean = field.parseBoolean("repeatUpdate")
    val updateUrl: String? = field.parseString("updateUrl")
    val bitianCondition: String? = field.parseString("bitianCondition")
    val regex: String? = field.parseString("regex")
    val regexText: String? = field.parseString("regexText")
    val weiyiVerifyDomainClass: String? = field.parseString("weiyiVerifyDomainClass")
    val weiyiVerifyField: String? = field.parseString("weiyiVerifyField")
    val weiyiConditionField: String? = field.parseString("weiyiConditionField")
    val weiyiCondition: String? = field.parseString("weiyiCondition")
    val isExternalLinks: Boolean = field.parseBoolean("isExternalLinks")
    val externalLinkCfg: String = field.parseString("externalLinkCfg")
    val defExpanded: Boolean = field.parseBoolean("defExpanded")
    val placeholder: String? = field.parseString("placeholder")
    val isPhone: Boolean = field.parseBoolean("isPhone")
    val isFixedPhone: Boolean = field.parseBoolean("isFixedPhone")
    val isBarcode: Boolean = field.parseBoolean("isBarcode")
    val inputFormat: String? = field.parseString("inputFormat")
    val isManualCode: Boolean = field.parseBoolean("isManualCode")
    val isManualPrefixCode: Boolean = field.parseBoolean("isManualPrefixCode")
    val rule: List<JSONObject> = field.parseJSONArray("rule").toJSONList()
    val isCourierNumber: Boolean = field.parseBoolean("isCourierNumber")
    val expressCompanyField: String = field.parseString("expressCompanyField")
    val enableVirtualNumber: Boolean = field.parseBoolean("enableVirtualNumber")
    val isSpeechInput: Boolean = field.parseBoolean("isSpeechInput")
    val orConditions: String? = field.parseString("orConditions")
    val queryListUrl: String? = field.parseString("queryListUrl")
    val queryInfoUrl: String? = field.parseString("queryInfoUrl")
    val ver: String? = field.parseString("ver")
    val fillCfg: String? = field.parseString("fillCfg")
    val scale: Int = field.parseInt("scale")
    val isMoney: Boolean = field.parseBoolean("isMoney")
    /**
     * Another var, so this flag can be switched after construction independently of the JSON.
     */
    var isNotZero: Boolean = field.parseBoolean("isNotZero")
    val dateFormat: String = field.parseString("dateFormat")
    val maxValue: Double? = field.parseOptDouble("maxValue")
    val minValue: Double? = field.parseOptDouble("minValue")
    val formula: List<JSONObject> = field.parseJSONArray("formula").toJSONList()
    val options: List<JSONObject> = field.parseJSONArray("options").toJSONList()
    val linkage: Boolean = field.parseBoolean("linkage")
    val fieldFilters: List<JSONObject> = field.parseJSONArray("fieldFilters").toJSONList()
    val dictLinkageRange: String? = field.parseString("dictLinkageRange")
    /**
     * This property reads the JSON key "index", not "indexDecode", so searching the JSON for the
     * property name will not find its source.
     */
    val indexDecode: Int = field.parseInt("index")
    val multistageLength: Int = field.parseInt("multistageLength")
    val encodes: JSONObject? = field.parseJSONObject("encodes")
    val isCacheClient: Boolean = field.parseBoolean("isCacheClient")
    val dataDictId: String = field.parseString("dataDictId")
    val parentName: String? = field.parseString("parentName")
    val childFieldNames: List<String> = field.parseJSONArray("childFieldNames").toStringList()
    val isExpressCompany: Boolean = field.parseBoolean("isExpressCompany")
    val isRealTimeLoad: Boolean = field.parseBoolean("isRealTimeLoad")
    val loadUrl: String? = field.parseString("loadUrl")
    val loadParam: String? = field.parseString("loadParam")
    val valueParam: String? = field.parseString("valueParam")
    val items: List<JSONObject> = field.parseJSONArray("items").toJSONList()
    val isSubmitItemArray: Boolean = field.parseBoolean("isSubmitItemArray")
    val moduleId: String = field.parseString("moduleId")
    val viewId: String = field.parseString("viewId")
    val paramName: String? = field.parseString("paramName")
    val preFields: String? = field.parseString("preFields")
    val isExcludeEmp: Boolean = field.parseBoolean("isExcludeEmp")
    val isViewAllDeptData: Boolean = field.parseBoolean("isViewAllDeptData")
    val onlySearchOwner: Boolean = field.parseBoolean("onlySearchOwner")
    val empUpperAndLowerFields: String = field.parseString("empUpperAndLowerFields")
    val fixedParams: String = field.parseString("fixedParams")
    val relEmpRangeSearchFieldName: String = field.parseString("relEmpRangeSearchFieldName")
    val empRangeFieldName: String = field.parseString("empRangeFieldName")
    val extraCondition: String = field.parseString("extraCondition")
    val linkageCondition: List<JSONObject> = field.parseJSONArray("linkageCondition").toJSONList()
    /**
     * Like submitValue, a null from parseOptBoolean counts as true here.
     */
    val defaultFillVal: Boolean = field.parseOptBoolean("defaultFillVal") ?: true
    val pullDetail: String = field.parseString("pullDetail")
    val isCrossModule: Boolean = field.parseBoolean("isCrossModule")
    val displayName: String? = field.parseString("displayName")
    val extraUserMenuIds: String = field.parseString("extraUserMenuIds")
    val groupIndex: String? = field.parseString("groupIndex")
    val storeKind: String? = field.parseString("storeKind")
    val location: Boolean = field.parseBoolean("location")
    /**
     * Read only when the key exists; the text is then converted with toFloatOrNull, so "12.5"
     * gives 12.5f while "abc" gives null instead of throwing.
     */
    val zoomLevel: Float? = if (field.has("zoomLevel")) field.parseString("zoomLevel").toFloatOrNull() else null
    // A missing or zero maxNum falls back to 9
    val maxNum: Int = if (field.parseInt("maxNum") == 0) 9 else field.parseInt("maxNum")
    val byCamera: Boolean = field.parseBoolean("byCamera")
    val isEditor: Boolean = field.parseBoolean("isEditor")
    val formulaList: List<JSONObject> = field.parseJSONArray("formulaList").toJSONList()
    val addViewId: String = field.parseString("addViewId")
    val viewViewId: String? = field.parseString("viewViewId")
    val editViewId: String? = field.parseString("editViewId")
    val detailPopCondition: JSONObject? = field.parseJSONObject("detailPopCondition")
    val relatedFieldName: String = field.parseString("relatedFieldName")
    /**
     * The has check makes an absent key yield null here, whatever parseString would return for it;
     * salesOrgPrice, btnCondition and localSortSet below follow the same pattern.
     */
    val customPrice: String? = if (field.has("customPrice")) field.parseString("customPrice") else null
    /**
     * A var like required and initHidden, so it can be reassigned after construction without
     * changing fieldJson.
     */
    var isCustomerAddress: Boolean = field.parseBoolean("isCustomerAddress")
    val salesOrgPrice: String? = if (field.has("salesOrgPrice")) field.parseString("salesOrgPrice") else null
    val btnCondition: String? = if (field.has("btnCondition")) field.parseString("btnCondition") else null
    val localSortSet: String? = if (field.has("localSortSet")) field.parseString("localSortSet") else null
    val isHideCF: Boolean? = field.parseBoolean("isHideCF")
    val transformTimeStamp: Boolean = field.parseBoolean("transformTimeStamp")
    val pageType: String? = field.parseString("pageType")
    val isCurrentDate: Boolean = field.parseBoolean("isCurrentDate")
    val range: List<JSONObject> = field.parseJSONArray("range").toJSONList()
    val initTime: Int = field.parseInt("initTime")
    val popupCfg: String? = field.parseString("popupCfg")
    val isLink: Boolean = field.parseBoolean("isLink")
    val hiddenName: String? = field.parseString("hiddenName")
    val preservebField: String? = field.parseString("preservebField")
    val ocrType: Int = field.parseInt("ocrType")

    /**
     * Starts false for every instance and is not taken from the JSON, so only assignments made
     * after construction can set it.
     */
    var isPushVc: Boolean = false

    /**
     * Closed set of kinds produced by parseFieldType; several xtype strings map to one constant,
     * so a FieldType does not tell which exact xtype was sent, though the raw value remains in
     * fieldJson.
     */
    enum class FieldType {
        SPLITTER,
        HIDDEN_FIELD,
        TEXT_FIELD,
        NUMBER_FIELD,
        SELECT_FIELD,
        MULTI_SELECT_FIELD,
        SELECT_LIST_FIELD,
        LOCATION_FIELD,
        PHOTO_FIELD,
        SIGN_FIELD,
        DETAIL_FIELD,
        PROVINCE_CITY_FIELD,
        DATE_FIELD,
        TOGGLE_FIELD,
        SELECT_LIST_TEXT_FIELD,
        SELECT_LIST_MULTI_FIELD,
        SELECT_LIST_TREE_FIELD,
        SELECT_LIST_MULTI_TEXT_FIELD,
        HTML_EDITOR_FIELD,
        CARD_FIELD,
        OCR_FIELD,
        BASE_OCR_FIELD,
        BASE_UPLOAD_FIELD,
        BASE_IMAGE_FIELD,
        BASE_URL
    }

    /**
     * Lowercases the xtype with Locale.ROOT so matching ignores case independently of the default
     * locale, e.g. "TextAreaField" becomes "textareafield" and maps to TEXT_FIELD. Aliases share
     * constants: "grid" and "gridfield" give DETAIL_FIELD, and "timefield" gives DATE_FIELD. Any
     * unrecognised value falls back to TEXT_FIELD, so a new xtype is treated as text until a
     * branch is added for it.
     */
    private fun JSONObject.parseFieldType(): FieldType {
        return when (parseString("xtype").lowercase(Locale.ROOT)) {
            "splitter" -> FieldType.SPLITTER
            "hiddenfield" -> FieldType.HIDDEN_FIELD
            "textfield" -> FieldType.TEXT_FIELD
            "textareafield" -> FieldType.TEXT_FIELD
            "textbigareafield" -> FieldType.TEXT_FIELD
            "numberfield" -> FieldType.NUMBER_FIELD
            "selectfield" -> FieldType.SELECT_FIELD
            "multiselectfield" -> FieldType.MULTI_SELECT_FIELD
            "selectlistfield" -> FieldType.SELECT_LIST_FIELD
            "locationfield" -> FieldType.LOCATION_FIELD
            "photopanel" -> FieldType.PHOTO_FIELD
            "signfield" -> FieldType.SIGN_FIELD
            "grid" -> FieldType.DETAIL_FIELD
            "gridfield" -> FieldType.DETAIL_FIELD
            "provincecityfield" -> FieldType.PROVINCE_CITY_FIELD
            "timefield" -> FieldType.DATE_FIELD
            "togglefield" -> FieldType.TOGGLE_FIELD
            "selectlisttextfield" -> FieldType.SELECT_LIST_TEXT_FIELD
            "selectlistmultifield" -> FieldType.SELECT_LIST_MULTI_FIELD
            "selectlisttreefield" -> FieldType.SELECT_LIST_TREE_FIELD
            "selectlistmultitextfield" -> FieldType.SELECT_LIST_MULTI_TEXT_FIELD
            "htmleditor" -> FieldType.HTML_EDITOR_FIELD
            "cardfield" -> FieldType.CARD_FIELD
            "ocrfield" -> FieldType.OCR_FIELD
            "baseocrfield" -> FieldType.BASE_OCR_FIELD
            "baseuploadfield" -> FieldType.BASE_UPLOAD_FIELD
            "baseimagefield" -> FieldType.BASE_IMAGE_FIELD
            "baseurl" -> FieldType.BASE_URL
            else -> FieldType.TEXT_FIELD
        }
    }
}
