/*
 * Models one row of an audit process list, either a plain heading row or a step built from a JSON
 * record. For a step, the subtitle joins the assignee and a result text that depends on whether
 * the step has ended.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class ShowAuditProcessItemModel {

    val data: JSONObject
    val title: String
    val subtitle: String
    val rightTitle: String
    val content: String
    val isTitle: Boolean

    constructor(data: JSONObject) {
        this.data = data
        this.title = data.parseString("name")
        // endTime is null when the service date cannot be parsed, and rightTitle is then empty.
        val endTime = data.parseString("endTime").toDateOfServiceFormat()
        this.rightTitle = endTime?.toStringOfDefaultPattern().orEmpty()
        val userName = data.parseString("assigneeName")
        var auditResult = data.parseString("auditResult")
        // A step without an end time is treated as pending and shows the to-be-audited label. An
        // ended step with an empty result shows the not-adopt label. For example, assignee "A"
        // with an end time and result "" gives "A-" followed by the not-adopt label.
        if (endTime == null) {
            auditResult = LanguagesHelper.uiMyTaskWFToBeAudited
        } else {
            if (auditResult.isEmpty()) {
                auditResult = LanguagesHelper.uiMyTaskWFNotAdopt
            }
        }
        this.subtitle = "$userName-$auditResult"

        // When "comment" is present it wins even if its value is empty. Otherwise "deleteReason"
        // is shown.
        this.content = if (data.has("comment")) data.parseString("comment") else data.parseString("deleteReason")
        this.isTitle = false
    }

    /**
     * Heading row: isTitle is true, all other texts are empty, and data is a new empty object.
     */
    constructor(title: String) {
        this.data = JSONObject()
        this.title = title
        this.subtitle = ""
        this.rightTitle = ""
        this.content = ""
        this.isTitle = true
    }
}
