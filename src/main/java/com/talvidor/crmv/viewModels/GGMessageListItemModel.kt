/*
 * Holds one message list row's display data, with mutable content, time and badge.
 */
package com.talvidor.crmv.viewModels

data class GGMessageListItemModel(
        val title: String,
        val icon: Int,
        var content: String,
        var time: String,
        var badgeNum: Int)
