/*
 * Handles the records reply: the wait dialog is dismissed in every case, and only a successful
 * reply's data array is passed to the activity as the field's value.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseJSONArray
import org.json.JSONObject

internal class FieldDetailResultCallback(private val loadCallback : FieldDetailLoadCallback) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success : Boolean, data : JSONObject) {
        loadCallback.waitDialog.dismiss()
        if (!success)
            return

        val result = data.parseJSONArray("data")
        loadCallback.activity.setFieldValue(loadCallback.fieldViewModel, result)
    }
}
