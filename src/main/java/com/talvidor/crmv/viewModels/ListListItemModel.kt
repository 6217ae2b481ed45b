/*
 * Turns one JSON record into a list row of up to five display strings, firstVal to fifthVal.
 * Records of a module are formatted through that module's field definitions, and notification
 * records are read from fixed keys. Per field, getFieldValue runs in a fixed order: it unmasks the
 * raw value, then shields it, then formats it by the field's xtype. The check and selection flags
 * are plain mutable UI state that neither constructor sets.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toString
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper

import java.text.DecimalFormat

import org.json.JSONObject

class ListListItemModel {

    val moduleId: String
    val data: JSONObject
    /**
     * The five slots are filled positionally, and a slot with no source value holds an empty
     * string.
     */
    val firstVal: String
    val secondVal: String
    val thirdVal: String
    val fourthVal: String
    val fifthVal: String

    var imageUrl: String = ""
    var isShowContent = false
    var isLogoHidden = false
    var isCheck = false
    var isSelected = false

    /**
     * Stays true for field-list rows; only the notification constructor reads it from the record.
     */
    var isRead = true
    var rowColor = 0

    /**
     * Field i of fieldList fills slot i, and fields past the fifth are ignored; with three fields,
     * fourthVal and fifthVal are "".
     */
    constructor(moduleId: String, fieldList: List<JSONObject>, recordData: JSONObject) {
        this.moduleId = moduleId
        this.data = recordData

        this.firstVal = if (fieldList.isNotEmpty()) getFieldValue(fieldList[0], recordData) else ""
        this.secondVal = if (fieldList.size >= 2) getFieldValue(fieldList[1], recordData) else ""
        this.thirdVal = if (fieldList.size >= 3) getFieldValue(fieldList[2], recordData) else ""
        this.fourthVal = if (fieldList.size >= 4) getFieldValue(fieldList[3], recordData) else ""
        this.fifthVal = if (fieldList.size >= 5) getFieldValue(fieldList[4], recordData) else ""
    }

    /**
     * The isNotify flag is not read. moduleId is fixed to "notify", and the slots hold title,
     * content, read label, creation date and an audit label.
     */
    constructor(recordData: JSONObject, isNotify: Boolean) {
        this.moduleId = "notify"
        this.data = recordData
        val title = recordData.parseString("subject")
        this.firstVal = if (title.isNullOrEmpty()) recordData.parseString("module.moduleName") else title
        this.secondVal = recordData.parseString("content")
        // isRead has to be set before thirdVal, because thirdVal picks its label from it.
        this.isRead = recordData.parseBoolean("isRead")
        this.thirdVal = if (isRead) LanguagesHelper.uiListRead else LanguagesHelper.uiListUnread
        val date = recordData.parseString("dateCreated").toDateOfServiceFormat()
        this.fourthVal = date?.toStringOfDefaultPattern() ?: ""
        // Only module "my_task_wf" gets an audit label, taken from "state"; every other module
        // leaves fifthVal empty.
        this.fifthVal = if (recordData.parseString("module.moduleId") == "my_task_wf") {
            if (recordData.parseBoolean("state")) LanguagesHelper.uiListAudited else LanguagesHelper.uiListNotAudited
        } else ""
    }

    /**
     * Returns "" for a nameless field or an empty raw value. Otherwise it formats the value, so
     * each later step sees the output of the one before it.
     */
    private fun getFieldValue(field: JSONObject, recordData: JSONObject): String {
        val fieldName = field.parseString("name") ?: ""
        val fieldType = field.parseString("xtype")?.toLowerCase() ?: ""
        val dateFormat = field.parseString("dateFormat")

        if (fieldName.isEmpty())
            return ""

        val originData = recordData.parseString(fieldName) ?: ""
        if (originData.isEmpty())
            return ""

        var fieldValue = originData
        if (fieldValue.startsWith("maskField_")) {
            // Falls back to the raw masked string when parseMaskField yields no maskValue.
            fieldValue = FieldHelper.parseMaskField(fieldValue)?.parseString("maskValue") ?: fieldValue
        }

        // isFillShield wins over isShield and swaps every character for "*", so "abc" becomes
        // "***".
        if (field.parseBoolean("isFillShield")) {
            val plainValue = fieldValue
            fieldValue = ""
            for (char in plainValue)
                fieldValue += "*"
        } else if (field.parseBoolean("isShield"))
            fieldValue = FieldHelper.getShieldText(fieldValue)

        return when (fieldType) {
            "selectfield" -> {
                val isCacheClient = field.parseBoolean("isCacheClient")
                val isExpressCompany = field.parseBoolean("isExpressCompany")

                when {
                    // isCacheClient is checked before isExpressCompany. A dictionary missing from
                    // the cache gives "".
                    isCacheClient -> {
                        val dictId = field.parseString("dataDictId")
                        val dict = CacheDataDictHelper.getCacheDataDict(dictId)
                        if (dict != null) FieldHelper.getOptionOfText(dict.optionList, fieldValue) else ""
                    }
                    isExpressCompany -> {
                        val company = CacheDataDictHelper.getExpressCompanyOptions()
                        FieldHelper.getOptionOfText(company, fieldValue)
                    }
                    else ->
                        FieldHelper.getOptionOfText(field, fieldValue)
                }
            }
            "multiselectfield" ->
                FieldHelper.getItemOfText(field, fieldValue)
            "numberfield" -> {
                val number = fieldValue.toDoubleOrNull()
                var realNumber = fieldValue
                val scale = field.parseInt("scale")

                // Runs only when the value parses as a Double; otherwise realNumber stays the raw
                // text. The dateFormat pattern takes precedence over isMoney, which takes
                // precedence over scale.
                number?.apply {
                    val isMoney = field.parseBoolean("isMoney")

                    if (!dateFormat.isNullOrEmpty()) {
                        val df = DecimalFormat(dateFormat)
                        realNumber = df.format(this)

                        // drop leading zeros and group separators left by the custom pattern
                        while (realNumber.startsWith("0") || realNumber.startsWith(",")) {
                            // With pattern "0,000.00", the value 12.5 formats as "0,012.50" and is
                            // stripped to "12.50".
                            val trash = if (realNumber.startsWith("0")) "0" else ","
                            realNumber = realNumber.removePrefix(trash)
                        }
                    } else if (isMoney) {
                        // 1234.5 formats as "1,234.50".
                        val df = DecimalFormat(",###.00")
                        realNumber = df.format(this)
                    } else if (scale > 0) {
                        // A scale of 2 builds "#.00", so 3.14159 becomes "3.14" under
                        // DecimalFormat's default half-even rounding.
                        val patter = StringBuilder("#.")
                        for (index in 1..scale)
                            patter.append("0")
                        val df = DecimalFormat(patter.toString())
                        realNumber = df.format(this)
                    }
                }

                realNumber
            }
            "togglefield" ->
                if (recordData.parseBoolean(fieldName)) LanguagesHelper.otherTrue else LanguagesHelper.otherFalse
            "timefield" -> {
                // Without a dateFormat the pattern is "yyyy-MM-dd". A value that fails to parse as
                // a service date gives "".
                val dataFormat = if (dateFormat.isNullOrEmpty()) "yyyy-MM-dd" else FieldHelper.getLocalDateFormat(dateFormat)
                (fieldValue.toDateOfServiceFormat())?.toString(dataFormat) ?: ""
            }
            else ->
                fieldValue
        }
    }
}
