/*
 * Holds one input of a popup form: its text value and any attached files. setFileArray replaces
 * the files and rebuilds the paths, while setFile appends one. Each file maps to its localPath, or
 * failing that to a file address built from name. A non-empty orgName is stored against that path
 * in fileNameDic.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

class PopupInputInfoItemModel(val title:String, val name:String, val type:Int) {
    var valueText: String = ""
    var valueJSONArray: MutableList<JSONObject> = mutableListOf()
        private set
    var filePathArray: MutableList<String> = mutableListOf()
        private set
    var fileNameDic: MutableMap<String, String> = mutableMapOf()
        private set
    val placeholder: String
        get() = LanguagesHelper.uiOutworkerClockInPleaseEnter(title!!)



    fun setFileArray(fileArray: List<JSONObject>) {
        this.valueJSONArray = fileArray.toMutableList()
        // For example, {name:"a.jpg"} with no localPath becomes the file address for a.jpg. An
        // entry with neither key maps to "" and is filtered out, but it stays in valueJSONArray.
        this.filePathArray = this.valueJSONArray.map {
            var filePath = it!!.parseString("localPath")
            if (filePath.isEmpty()) {
                val pathName = it!!.parseString("name")
                filePath =
                    if (pathName.isNotEmpty()) UrlHelper.getFileAddress(pathName) else ""
            }
            if (it!!.parseString("orgName").isNotEmpty()) {
                fileNameDic.set(filePath, it!!.parseString("orgName"))
            }
            filePath
        }.filter {
            it.isNotEmpty()
        }.toMutableList()
    }

    /**
     * Adds to the existing lists instead of replacing them.
     */
    fun setFile(file: JSONObject) {
        this.valueJSONArray.add(file!!)
        var filePath = file!!.parseString("localPath")
        if (filePath.isEmpty()) {
            val pathName = file!!.parseString("name")
            filePath =
                if (pathName.isNotEmpty()) UrlHelper.getFileAddress(pathName) else ""
        }
        if (file!!.parseString("orgName").isNotEmpty()) {
            fileNameDic.set(filePath, file!!.parseString("orgName"))
        }
        if (filePath.isNotEmpty()) {
            this.filePathArray.add(filePath)
        }

    }
}
