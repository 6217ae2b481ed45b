/*
 * Holds the four string values that an enterprise list row needs, each read from its own
 * snake_case key in data when the object is constructed.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class EnterpriseBusinessInfoListModel(val data: JSONObject) {

    val name: String = data.parseString("name")

    val oper_name: String = data.parseString("oper_name")

    val reg_no: String = data.parseString("reg_no")

    val credit_no: String = data.parseString("credit_no")

}
