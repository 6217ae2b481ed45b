/*
 * Final step of the data-modify chain. It checks that the fetched view exists in the module model,
 * updates that model, builds the form values and submit parameters, and starts a new FormActivity.
 * The activity, source module id, field set and operation all come from
 * FormActivityEditDataModifyModuleCallback. That callback's wait dialog is dismissed before
 * anything else, so every exit leaves it closed.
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
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Lays the record's `conditions` values onto a cloned
 * `formValues` and launches a fresh FormActivity in data
 * modify mode (request code 2007).
 *
 * Each condition has `fieldName` + `originalValue`
 * (+ `originalText`); when the target view has a
 * select-list field named `<fieldName>.<something>`, the
 * value goes to `<fieldName>.id` and the text to that field.
 */
class FormActivityEditDataModifyResponse(
    private val callback: FormActivityEditDataModifyModuleCallback,
    private val moduleModel: ModuleModel
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        callback.waitDialog.dismiss()
        if (!success) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }
        // viewId comes from the response; if the module model has no such view, the method stops
        // here with a hint and no form is opened.
        val viewId = data.parseString("viewId")
        val viewModel = moduleModel.getViewModel(viewId)
        if (viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // The module model is updated with the fetched view's title and fields plus the
        // data-modify field set before the new activity is started.
        moduleModel.setViewOfDataModify(viewModel.title,
            viewModel.fieldSet,
            callback.dataModifyFieldSet)
        val targetViewId =
            ModuleHelper.getSmallHumpModuleId(callback.sourceModuleId) + "MCDataModify"
        val url =
            UrlHelper.updateRecordUrl("dataModify")
        // These parameters reach the new form as a JSON string under ENTER_SUBMIT_PARAMETERS;
        // moduleId is the fixed data_modify, while dataModifyModuleId carries the real source
        // module.
        val submitParams =
            LinkedHashMap<String, Any?>()
        submitParams["objectId"] =
            callback.activity.formValues.parseString("objectId")
        submitParams["dataModifyModuleId"] = callback.sourceModuleId
        submitParams["moduleId"] = "data_modify"
        // clone first so we don't mutate the source form's
        // values.
        val newFormValues = callback.activity.formValues.clone()
        // Find all the target view's "alias-name" fields —
        // FormFields whose `xtype == "selectListField"`.
        val aliasFieldList = ArrayList<String>()
        for (field in viewModel.fieldSet) {
            // xtype is lowercased, so selectListField, SELECTLISTFIELD and other case variants all
            // match.
            val xtype = field.parseString("xtype").toLowerCase()
            if ("selectlistfield" == xtype) {
                aliasFieldList.add(field.parseString("name"))
            }
        }
        val conditions =
            callback.activity.formValues.parseString("conditions").toJSONArray().toJSONList()
        for (i in conditions.indices) {
            val condition = conditions[i]
            val fieldName =
                condition.parseString("fieldName")
            val originalValue = condition.parseAny("originalValue")
            var aliasName = ""
            for (aliasField in aliasFieldList) {
                // The trailing dot keeps fieldName owner from matching ownerType.name; there is no
                // break, so the last matching alias in field order wins.
                if (aliasField.startsWith("$fieldName.")) {
                    aliasName = aliasField
                }
            }
            // Example: condition {fieldName: owner, originalValue: 7, originalText: Sales} with
            // alias owner.name puts owner.id = 7 and owner.name = Sales; with no alias it puts
            // owner = 7.
            if (aliasName.isNotEmpty()) {
                val originalText = condition.parseString("originalText")
                // companion pattern: id slot + name slot.
                newFormValues.putAny("$fieldName.id", originalValue)
                newFormValues.putAny(aliasName, originalText)
            } else {
                newFormValues.putAny(fieldName, originalValue)
            }
        }
        // The new FormActivity opens under the caller's moduleId and the computed targetViewId,
        // and inherits the caller's menu text and the operation id from the chain.
        val form = Intent(callback.activity, FormActivity::class.java)
        form.putExtra("MODULE_ID", callback.activity.moduleId)
        form.putExtra("VIEW_ID", targetViewId)
        form.putExtra("FORM_VALUES", newFormValues.toString())
        form.putExtra("ENTER_URL", url)
        form.putExtra(
            "ENTER_SUBMIT_PARAMETERS",
            submitParams.toJSONObject().toString()
        )
        form.putExtra(
            "FORM_OPERATION_TYPE",
            5
        )
        form.putExtra("ENTER_MENU_TEXT", callback.activity.enterMenuText)
        form.putExtra("ENTER_OPERATION_ID", callback.operation.id)
        callback.activity.startActivityForResult(
            form,
            FormActivity.REQUEST_CODE_UPDATE_FORM_VALUES
        )
    }
}
