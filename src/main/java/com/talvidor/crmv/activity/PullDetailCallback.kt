/*
 * Starts the pull chain for a detail field. On a successful pull it keeps the rows that match the
 * item's "pullDetailMatch" rules, then loads the target module and hands over to
 * ModulePullCallback. Later callbacks reach this object through their owner links to get the
 * activity, item, target field and form values.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject

/**
 * Handles data pulled for a detail field: matches it and loads the target module
 */
internal class PullDetailCallback(val activity: FormActivity,
                                 val item: JSONObject,
                                 val targetFieldViewModel: FormFieldViewModel,
                                 val realTimeFormValues: JSONObject) : (Boolean, MutableList<JSONObject>) -> Unit {
    override fun invoke(success: Boolean, dataList: MutableList<JSONObject>) {
        // A failed pull leaves the field untouched.
        if (!success) {
            return
        }

        val matchList = item.parseString("pullDetailMatch").toJSONArray().toJSONList()
        val matchedDataList = FieldHelper.pullDetailOfMatchData(dataList, matchList)

        ModuleHelper.getModule(activity, targetFieldViewModel.fieldModel.moduleId.orEmpty(), ModulePullCallback(this, matchedDataList))
    }

}
