/*
 * Holds one clock-in form field's text value and its attached files. setFileArray replaces the
 * file list and rebuilds the display paths, while setFile appends one file. Both map each file to
 * a path, preferring localPath and otherwise a file address built from name. Both record a
 * non-empty orgName against that path in fileNameDic, so the original names can be shown.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

class OutworkerClockInFieldModel (val title:String, val name:String, val type:Int, val isEditable:Boolean) {

    var valueText: String = ""
    var valueJSONArray: MutableList<JSONObject> = mutableListOf()
        private set
    var filePathArray: MutableList<String> = mutableListOf()
        private set
    var fileNameDic: MutableMap<String, String> = mutableMapOf()
        private set
    /**
     * Recomputed from the title on each read.
     */
    val placeholder: String
        get() = LanguagesHelper.uiOutworkerClockInPleaseEnter(title)

    fun setFileArray(fileArray: List<JSONObject>) {
        this.valueJSONArray = fileArray.toMutableList()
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
     * Unlike setFileArray, this keeps the earlier files and adds one entry to each list.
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
