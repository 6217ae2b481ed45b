/*
 * Exposes a JSON entry as an id and a display name for login pickers. The one-argument form reads
 * "userId" and "name". The language form, whose flag is unused, reads "name" as the id and "text"
 * as the label.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class LoginCompanyListItemModel private constructor(val data: JSONObject, val userId: String, val name: String) {
    constructor(data: JSONObject): this(data, data.parseString("userId"), data.parseString("name"))
    constructor(data: JSONObject, isLanguage: Boolean): this(data, data.parseString("name"), data.parseString("text"))
}
