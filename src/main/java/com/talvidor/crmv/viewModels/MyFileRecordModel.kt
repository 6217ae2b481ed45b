/*
 * Describes a stored file, built from explicit values or from JSON in which createDate is epoch
 * milliseconds. toJSONObject writes id, name, type, size and createDate back as milliseconds, and
 * leaves out url.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseLong
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude

import java.util.Date

import org.json.JSONObject

class MyFileRecordModel(val id: Int, val name: String, val type: String, val size: Double, val createDate: Date, val url: String) {

    /**
     * A record built this way gets id 0 and the current time as its creation date.
     */
    constructor(name: String, type: String, size: Double, url: String): this(0, name, type, size, Date(), url)

    constructor(data: JSONObject):
            this(data.parseInt("id"), data.parseString("name"), data.parseString("type"), data.parseDouble("size"), Date(data.parseLong("createDate")), data.parseString("url"))

    var isCheck = false
    var isSelected = false

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putAnyOfCrude("id", this.id)
        json.putAnyOfCrude("name", this.name)
        json.putAnyOfCrude("type", this.type)
        json.putAnyOfCrude("size", this.size)
        json.putAnyOfCrude("createDate", this.createDate.time)
        return json
    }
}
