/*
 * Identifies which action or screen a "mine" menu row stands for.
 */
package com.talvidor.crmv.viewModels

enum class MineListItemType {
    EMPTY,
    MINE_INFO,
    MY_FILE,
    SECURE_CENTER,
    ABOUT_US,
    FEEDBACK,
    SYSTEM_SETTING,
    VERSION_INFO,
    LOGOUT,
}
