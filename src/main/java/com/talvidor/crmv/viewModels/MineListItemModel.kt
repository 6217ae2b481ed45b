/*
 * Describes one "mine" menu row: its title, icon, grouping edge and action type.
 */
package com.talvidor.crmv.viewModels

data class MineListItemModel(
        val title: String,
        val icon: Int,
        val splitStyle: MineListItemSplitStyle,
        val itemType: MineListItemType)
