/*
 * Holds a named, titled clock-in field whose JSON value and display text start null.
 */
package com.talvidor.crmv.viewModels

import org.json.JSONObject

class WorkAttendanceSupplementClockInItemModel(
        val name: String
        ,val title: String
) {
    var value: JSONObject? = null
    var valueText: String? = null
}
