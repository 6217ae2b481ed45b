/*
 * Holds an icon and a text label, both as plain strings.
 */
package com.talvidor.crmv.dataModels

class ScheduleOperationModel(
    val icon: String,
    val text: String
)
