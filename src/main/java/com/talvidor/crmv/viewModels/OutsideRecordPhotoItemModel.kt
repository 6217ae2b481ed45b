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
        title = parseString(data!!, "remark")
        subtitle = parseString(data!!, "location")
        // A missing or unparseable creation date leaves the right text empty.
        rightText = toDateOfServiceFormat(parseString(data!!, "dateCreated"))?.let { toStringOfDefaultPattern(it) } ?: ""

        // The "photos" string is parsed as a JSON array, and each entry's "name" becomes a file
        // address in the same order.
        photoPathList = toJSONList(toJSONArray(parseString(data!!,"photos"))).map {
            val photoName = parseString(it!!,"name")
            UrlHelper.getFileAddress(photoName)
        }
    }
}
