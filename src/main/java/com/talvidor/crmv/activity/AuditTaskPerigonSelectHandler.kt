/*
 * Handles selection of an item in the audit task's 360 view. It opens ListActivity2 with that
 * item's list view, search parameters, search conditions, init values and raw item data, most of
 * them derived from the activity's current form values. Afterwards it may schedule
 * AuditTaskPerigonDelayedHide to hide the view one second later.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.os.Handler
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.SharedPreferencesHelper

class AuditTaskPerigonSelectHandler(
        val activity: AuditTaskActivity
) : (PerigonItemModel) -> Unit {

    override fun invoke(it:PerigonItemModel) {
        val searchParameters =
                it.parseExtraParameters(this.activity.formValues).toMutableMap()
        // This is set after parsing, so it replaces any mainModuleId the item's own parameters
        // produced.
        searchParameters["mainModuleId"] = this.activity.moduleId
        val parsedInitValues = it.parseInitValues(this.activity.formValues)
        // Init values are optional, and when they are absent the extra is put as null.
        if (parsedInitValues != null) {
            parsedInitValues.putAnyOfCrude(
                    this.activity.moduleId, this.activity.formValues)
        }

        val intent = Intent(this.activity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", it.moduleId)
        intent.putExtra("VIEW_ID", it.listViewId)
        intent.putExtra(
                "ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
        intent.putExtra("ENTER_SEARCH_CONDITIONS", it.rule)
        intent.putExtra(
                "ENTER_INIT_VALUES", parsedInitValues?.toString())
        intent.putExtra(
                "ENTER_PERIGON_ITEM", it.data.toString())
        this.activity.startActivity(intent)

        // Hide the 360 view shortly after opening the list unless it should be kept
        if (!SharedPreferencesHelper.getKeep360View(this.activity)) {
            // Handler() binds to the current thread's looper, so this must run on the UI thread
            // for the delayed hide to touch the view.
            Handler().postDelayed(AuditTaskPerigonDelayedHide(this), 1000)
        }
    }

}
