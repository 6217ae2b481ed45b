/*
 * Reads one work menu entry from JSON and derives its group number and group title from either a
 * group1 string or a numeric group field.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class WorkMenuModel(val data: JSONObject) {
    val id: String
    val title: String
    val moduleId: String
    val groudTitle: String
    val groudNumber: Int
    val fastMenuType: Int
    val operationId: String
    val mobileSkipUrl: String
    var recordsNum: Int = 0

    init {
        id = data.parseString("id")
        title = data.parseString("title")
        moduleId = data.parseString("moduleId")
        val gp = parseGroup(data)
        groudNumber = gp.first
        groudTitle = gp.second
        fastMenuType = data.parseInt("fastMenuType")
        operationId = data.parseString("operationId")
        mobileSkipUrl = data.parseString("mobileSkipUrl")
    }

    /**
     * A group1 key takes precedence over group. Its text must be two comma-separated parts, number
     * then title, e.g. "2,Sales" gives (2, "Sales"). An empty value or any other part count, such
     * as "1,a,b", gives (0, the other title). A non-integer first part makes toInt throw
     * NumberFormatException.
     */
    private fun parseGroup(data: JSONObject): Pair<Int, String> {
        if (data.has("group1")) {
            val groupNumInfo = data.parseString("group1")
            return if (groupNumInfo.isEmpty()) {
                Pair(0, LanguagesHelper.uiWorkOther)
            } else {
                val groudNumInfoList = groupNumInfo.split(",")
                if (groudNumInfoList.size != 2) {
                    Pair(0, LanguagesHelper.uiWorkOther)
                } else {
                    Pair(groudNumInfoList[0].toInt(), groudNumInfoList[1])
                }
            }
        } else {
            // Numbers 1 to 3 map to fixed titles; any other number is kept but paired with the
            // other title.
            val num = data.parseInt("group")
            val title = when (num) {
                1 -> {
                    LanguagesHelper.uiWorkPreSaleManagement
                }
                2 -> {
                    LanguagesHelper.uiWorkSaleManagement
                }
                3 -> {
                    LanguagesHelper.uiWorkAfterSaleManagement
                }
                else -> {
                    LanguagesHelper.uiWorkOther
                }
            }

            return Pair(num, title)
        }
    }
}
