/*
 * Opens a list screen for a chosen 360 view item. The search parameters, search conditions,
 * initial values and the item's data are derived from the current form values and passed as intent
 * extras.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.os.Handler
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.SharedPreferencesHelper

internal class PerigonItemSelectCallback(val activity : FormActivity) : (PerigonItemModel) -> Unit {

    override fun invoke(it: PerigonItemModel) {
        val parameters = it.parseExtraParameters(activity.formValues).toMutableMap()
        // Set after parsing, so it replaces any mainModuleId produced by the item's extra
        // parameters.
        parameters["mainModuleId"] = activity.moduleId

        val initValues = it.parseInitValues(activity.formValues)
        // When the item yields no initial values, the ENTER_INIT_VALUES extra is sent as null.
        if (initValues != null) {
            initValues.putAnyOfCrude(activity.moduleId, activity.formValues)
        }

        val intent = Intent(activity@activity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", it.moduleId)
        intent.putExtra("VIEW_ID", it.listViewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("ENTER_SEARCH_CONDITIONS", it.rule)
        intent.putExtra("ENTER_INIT_VALUES", initValues?.toString())
        intent.putExtra("ENTER_PERIGON_ITEM", it.data.toString())
        activity.startActivity(intent)

        // Hide the 360 view shortly after leaving unless the user chose to keep it
        if (!SharedPreferencesHelper.getKeep360View(activity))
            // The Handler uses this thread's looper, so the hide runs one second later on that
            // thread, after the list activity has been started.
            Handler().postDelayed(PerigonViewHideRunnable(this@PerigonItemSelectCallback), 1000L)
    }
}
