/*
 * Receives the loaded module for a pulled detail field and fills missing keys of each matched row
 * from the add view's default values. It then requests sales-organisation prices for those rows
 * and continues with PullDetailResultCallback.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.ModuleHelper
import org.json.JSONObject

/**
 * Sub form field pull data callback
 */
internal class ModulePullCallback(val owner: PullDetailCallback, val matchedDataList: MutableList<JSONObject>) : (ModuleModel?) -> Unit {
    override fun invoke(model: ModuleModel?) {
        var addViewId = owner.targetFieldViewModel.fieldModel.addViewId
        // With no addViewId configured, the view id is built from the module id followed by
        // "MAdd".
        if (addViewId.isEmpty()) {
            addViewId = ModuleHelper.getSmallHumpModuleId(owner.targetFieldViewModel.fieldModel.moduleId) + "MAdd"
        }

        // A null module or an unknown view gives empty defaults.
        val defaultValues =
            model?.getViewModel(addViewId)?.getDefaultValues() ?: JSONObject()

        matchedDataList.forEach {
            defaultValues.toMap().forEach { (key, value) ->
                if (!it.has(key)) {
                    it.putAny(key, value)
                }
            }
        }

        val salesOrgPrice = owner.targetFieldViewModel.fieldModel.salesOrgPrice
        val jsonObject = salesOrgPrice?.toJSONObject() ?: JSONObject()

        FieldHelper.getDetailSalesOrgPrice(jsonObject, matchedDataList, owner.realTimeFormValues,
            PullDetailResultCallback(this)
        )
    }
}
