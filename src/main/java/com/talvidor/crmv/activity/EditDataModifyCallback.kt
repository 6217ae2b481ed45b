/*
 * Handles the response that names the data-modify view. On success it looks that view up in the
 * module model, installs it as the data-modify view together with the given body fields, and opens
 * FormActivity for a result, prefilled from the audit record. The prefilled values start from the
 * activity's form values. Each entry of the record's "conditions" array then writes its original
 * value over the field it names. The form submits to the "dataModify" update URL with objectId,
 * the source module id and module "data_modify". The wait dialog is dismissed first on every path.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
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
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Locale

internal class EditDataModifyCallback(private val activity: AuditTaskActivity,
                                     private val waitDialog: WaitDialog,
                                     private val sourceModuleId: String,
                                     private val BODY_FIELDS: List<JSONObject>,
                                     private val operation: OperationModel,
                                     private val moduleMod: ModuleModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, result: JSONObject) {
        waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }

        val viewId = result.parseString("viewId")
        val viewMod = moduleMod.getViewModel(viewId)
        if (viewMod == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        moduleMod.setViewOfDataModify(viewMod.title, viewMod.fieldSet, BODY_FIELDS)

        // The form gets this derived id, not the viewId from the response; that viewId is only
        // used to find the title and field set.
        val fullViewModuleId = ModuleHelper.getSmallHumpModuleId(sourceModuleId) + "MCDataModify"
        val enterUrl = UrlHelper.updateRecordUrl("dataModify")
        val enterParameters = mutableMapOf<String, Any?>()
        enterParameters["objectId"] = activity.formValues.parseString("objectId")
        enterParameters["dataModifyModuleId"] = sourceModuleId
        enterParameters["moduleId"] = "data_modify"
        val enterFormValues = activity.formValues.clone()
        val selectFields = mutableListOf<String>()
        // Collects the names of select-list fields, compared case-insensitively, so an xtype of
        // "SelectListField" also matches.
        viewMod.fieldSet.forEach {
            val xtype = it.parseString("xtype")
            val xtypeOfLowerCase = xtype.lowercase(Locale.getDefault())
            when (xtypeOfLowerCase) {
                "selectlistfield" -> {
                    selectFields.add(it.parseString("name"))
                }
            }
        }
        // "conditions" is stored as JSON text inside the form values; each element carries
        // fieldName, originalValue and, for select fields, originalText.
        val conditions = activity.formValues.parseString("conditions").toJSONArray().toJSONList()
        conditions.forEach {
            val fieldName = it.parseString("fieldName")
            val originalValue = it.parseAny("originalValue")
            var selectFieldName = ""
            // A select field matches when its name starts with the condition's field name plus a
            // dot. For example, condition "owner" matches "owner.name". If several fields match,
            // the last one in the field set wins.
            selectFields.forEach { field ->
                if (field.startsWith("$fieldName.")) {
                    selectFieldName = field
                }
            }
            // Select fields keep the value under "<field>.id" and the shown text under their own name
            if (selectFieldName.isNotEmpty()) {
                val selectText = it.parseString("originalText")
                enterFormValues.putAny("$fieldName.id", originalValue)
                enterFormValues.putAny(selectFieldName, selectText)
            } else {
                // Fields that are not select fields take the original value directly under their
                // own name.
                enterFormValues.putAny(fieldName, originalValue)
            }
        }
        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", sourceModuleId)
        intent.putExtra("VIEW_ID", fullViewModuleId)
        intent.putExtra("FORM_VALUES", enterFormValues.toString())
        intent.putExtra("ENTER_URL", enterUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", enterParameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 5)
        intent.putExtra("ENTER_MENU_TEXT", activity.enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // The request code lets AuditTaskActivity recognise the result of this form when it
        // returns.
        activity.startActivityForResult(intent, AuditTaskActivity.REQUEST_CODE_UPDATE_FORM_VALUES)
    }
}
