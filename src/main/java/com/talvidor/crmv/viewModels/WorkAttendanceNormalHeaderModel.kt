/*
 * Carries the four display values of a header row and has no logic of its own.
 */
package com.talvidor.crmv.viewModels

class WorkAttendanceNormalHeaderModel(
    val title: String,
    val subtitle: String,
    val rightText: String,
    val isStatistics: Boolean
)
