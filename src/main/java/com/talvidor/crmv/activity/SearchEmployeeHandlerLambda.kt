/*
 * Searches for employees matching the typed text, with isExcludeEmp set, and routes the result
 * back to the requesting view.
 */
package com.talvidor.crmv.activity

import android.view.ViewGroup

import com.talvidor.crmv.helper.StoreHelper

class SearchEmployeeHandlerLambda(
    val activity: ListActivity2
) : (String,ViewGroup) -> Unit {
    override fun invoke(data:String,sender: ViewGroup) {
        StoreHelper.loadData("employee",mapOf("searchValue" to data,"isExcludeEmp" to true),SearchEmployeeResultLambda(this,sender))
    }
}
