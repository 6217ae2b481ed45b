/*
 * Marks where a row sits in its group: first, inner, last or alone.
 */
package com.talvidor.crmv.viewModels

enum class MineListItemSplitStyle {
    TOP,
    MIDDLE,
    BOTTOM,
    SINGLE,
}
