/*
 * Turns one outside record photo entry into display text: the remark becomes the title, the
 * location the subtitle, the formatted creation time the right text, and each photo becomes a file
 * address.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

class OutsideRecordPhotoItemModel(val data:JSONObject) {
    val title:String
    val subtitle:String
    val rightText:String
    val photoPathList:List<String>

    init {
        title = data!!.parseString("remark")
        subtitle = data!!.parseString("location")
        // If the date conversion gives null, rightText is empty.
        rightText = data!!.parseString("dateCreated").toDateOfServiceFormat()?.let { it.toStringOfDefaultPattern() } ?: ""

        // photos is held as a JSON string, and each element's name is turned into a file address.
        photoPathList = data!!.parseString("photos").toJSONArray().toJSONList().map {
            val photoName = it!!.parseString("name")
            UrlHelper.getFileAddress(photoName)
        }
    }
}
