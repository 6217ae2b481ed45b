/*
 * Common contract for filter entries: reset or toggle options, read a search condition, copy for
 * separate editing.
 */
package com.talvidor.crmv.viewModels

interface FilterItemData {
    val title: String
    val name: String
    val dataType: FilterItemDataType

    fun emptySelectedOptions()

    fun selectOption(index: Int, isSelected: Boolean)

    fun getSearchCondition(): Any?

    fun copy(): FilterItemData
}
