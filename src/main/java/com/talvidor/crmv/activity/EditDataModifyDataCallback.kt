/*
 * Builds and opens the data-modify form once the data-modify view description has arrived. It
 * resolves the returned viewId in the data-modify module and registers that view's title and
 * fields, together with the parent's field set, on the module. It then copies the shown record and
 * writes each condition's original value back into the copy. The prepared values, submit URL and
 * parameters go to FormActivity, whose result ShowRecordActivity receives under
 * REQUEST_CODE_UPDATE_FORM_VALUES.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper

import org.json.JSONObject

internal class EditDataModifyDataCallback(private val parent: EditDataModifyModuleCallback,
                                          private val moduleModel: ModuleModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        // Dismissed before any branch, so every exit below leaves the wait dialog closed.
        parent.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        val viewId = data.parseString("viewId")
        val viewModel = moduleModel.getViewModel(viewId) ?: run {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        moduleModel.setViewOfDataModify(viewModel.title, viewModel.fieldSet, parent.dataModifyFieldSet)

        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(parent.sourceModuleId)
        // For example, if getSmallHumpModuleId returns "order", the edit view id is
        // "orderMCDataModify".
        val dataModifyEditViewId = smallHumpModuleId + "MCDataModify"
        val url = UrlHelper.updateRecordUrl("dataModify")

        val parameters = mutableMapOf<String, Any?>()
        parameters["objectId"] = parent.activity.recordData.parseString("objectId")
        parameters["dataModifyModuleId"] = parent.sourceModuleId
        parameters["moduleId"] = "data_modify"

        // Values below are put into this clone, not into parent.activity.recordData.
        val recordData = parent.activity.recordData.clone()
        val allFieldNameList = mutableListOf<String>()
        // Collects the names of select-list fields, with xtype compared in lower case; only these
        // are checked for a dotted companion field.
        for (itemObject in viewModel.fieldSet) {
            if (itemObject.parseString("xtype").toLowerCase() == "selectlistfield") {
                val fieldName = itemObject.parseString("name")
                allFieldNameList.add(fieldName)
            }
        }
        // conditions is held in the record as a JSON array string; each entry supplies fieldName,
        // originalValue and originalText.
        val conditionList = parent.activity.recordData.parseString("conditions").toJSONArray().toJSONList()
        for (itemObject in conditionList) {
            val fieldName = itemObject.parseString("fieldName")
            val originalValue = itemObject.parseAny("originalValue")
            var otherFiled = ""
            // If several select-list names start with fieldName followed by a dot, the last match
            // in view order wins.
            allFieldNameList.forEach {
                if (it.startsWith("$fieldName.")) otherFiled = it
            }
            // Example: a condition on owner with a select field owner.name sets owner.id to
            // originalValue and owner.name to originalText; without such a field, only fieldName
            // gets originalValue.
            if (otherFiled.isEmpty()) {
                recordData.putAny(fieldName, originalValue)
            } else {
                val originalText = itemObject.parseString("originalText")
                //补上 X.id 字段
                recordData.putAny("$fieldName.id", originalValue)
                //补上对应的显示文本字段
                recordData.putAny(otherFiled, originalText)
            }
        }

        val intent = Intent(parent.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", parent.activity.moduleId)
        intent.putExtra("VIEW_ID", dataModifyEditViewId)
        intent.putExtra("FORM_VALUES", recordData.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 5)
        intent.putExtra("ENTER_MENU_TEXT", parent.activity.enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", parent.operation.id)
        parent.activity.startActivityForResult(intent, ShowRecordActivity.REQUEST_CODE_UPDATE_FORM_VALUES)
    }
}
