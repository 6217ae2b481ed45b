/*
 * Represents one row of the attendance statistics list, either a category header or a child date
 * row, depending on which constructor built it.
 */
package com.talvidor.crmv.viewModels

import java.util.Date

class WorkAttendanceStatisticsNormalModel {
    val name: String
    val title: String
    val valueText: String
    val haveSubItem: Boolean
    /**
     * Changes only through subItemSwitch, so toggling flips the state in place on the shared row
     * object.
     */
    var openSubItem: Boolean
        private set
    val isSubItem: Boolean
    val parentName: String
    val subItemText: String
    val subItemDate: Date?
    val intoCalendarEnable: Boolean

    constructor(name: String, title: String, valueText: String, haveSubItem: Boolean, openSubItem: Boolean) {
        this.name = name
        this.title = title
        this.valueText = valueText
        this.haveSubItem = haveSubItem
        this.openSubItem = openSubItem
        this.isSubItem = false
        this.parentName = ""
        this.subItemText = ""
        this.intoCalendarEnable = false
        this.subItemDate = null
    }

    /**
     * Child rows get an empty name and are told apart by isSubItem and parentName; their open
     * state stays false.
     */
    constructor(parentName: String, subItemText: String, intoCalendarEnable: Boolean, subItemDate: Date?) {
        this.name = ""
        this.title = ""
        this.valueText = ""
        this.haveSubItem = false
        this.openSubItem = false
        this.isSubItem = true
        this.parentName = parentName
        this.subItemText = subItemText
        this.intoCalendarEnable = intoCalendarEnable
        this.subItemDate = subItemDate
    }

    fun subItemSwitch() {
        openSubItem = !openSubItem
    }
}
