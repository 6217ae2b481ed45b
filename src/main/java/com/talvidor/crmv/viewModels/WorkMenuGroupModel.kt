/*
 * Groups work menu entries under a title and tracks a mutable expanded state.
 */
package com.talvidor.crmv.viewModels

class WorkMenuGroupModel(val title: String, groupNum: Int, val index: Int, val menuList: List<WorkMenuModel>) {
    val groupNumber = groupNum
    var isOpen = false
}
