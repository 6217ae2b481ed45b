package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class WorkAdPictureModel(data: JSONObject) {
    val filePath: String
    val url: String

    init {
        this.filePath = data.parseString("filePath")
        var url = data.parseString("url")
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            this.url = url
        } else {
            this.url = "http://$url"
        }
    }
}
