/*
 * Ends the pull chain, walking the owner links back to PullDetailCallback to reach the item,
 * activity and target field.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import org.json.JSONObject

/**
 * Drops details whose "zeroFieldName" field is zero, sets them as the field value and applies "isHideAddBtn"
 */
internal class PullDetailFilterCallback(val owner: PullDetailResultCallback) : (List<JSONObject>) -> Unit {
    override fun invoke(detailList: List<JSONObject>) {
        val index = owner.owner.owner.item.parseString("zeroFieldName")
        var filterList = detailList
        // With no zeroFieldName every row is kept; otherwise rows whose named field parses to 0
        // are dropped.
        if (index.isNotEmpty()) {
            filterList = detailList.filter { it.parseInt(index) != 0 }
        }

        owner.owner.owner.activity.setFieldValue(
            owner.owner.owner.targetFieldViewModel,
            filterList.toJSONArray()
        )
        // Hides the field's add button when the item sets isHideAddBtn.
        owner.owner.owner.targetFieldViewModel.disableDetailAdd =
            owner.owner.owner.item.parseBoolean("isHideAddBtn")
    }
}
