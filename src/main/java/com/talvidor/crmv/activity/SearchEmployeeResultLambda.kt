/*
 * Delivers employee search results to whichever of the activity's searchView or filterView made
 * the request. A sender that matches neither is ignored.
 */
package com.talvidor.crmv.activity

import android.view.ViewGroup

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList

import org.json.JSONObject

class SearchEmployeeResultLambda(
    private val parent: SearchEmployeeHandlerLambda,
    private val sender: ViewGroup
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(flag: Boolean, data: JSONObject) {
        val list = data.parseJSONArray("data").toJSONList()
        // Views are compared with the activity's current references, so a view replaced since the
        // request receives nothing.
        if(sender == parent.activity.searchView){
            parent.activity.searchView?.setEmployeeList(list)
        }else if(sender == parent.activity.filterView){
            parent.activity.filterView?.setEmployeeList(list)
        }
    }

}
