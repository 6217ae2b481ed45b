/*
 * Holds paged list data from a JSON response: setStoreData replaces the list, the total and the
 * summary, while addStoreData appends the rows of a further page.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList

import org.json.JSONObject

class StoreModel {
    var total: Int = 0
        private set
    var dataList: MutableList<JSONObject> = ArrayList()
        private set
    var summaryList: List<JSONObject> = emptyList()
        private set

    fun setStoreData(data: JSONObject) {
        dataList = data.parseJSONArray("data").toJSONList().toMutableList()

        total = data.parseInt("total")
        summaryList = data.parseJSONArray("summary").toJSONList()
    }

    /**
     * Leaves total and summary unchanged.
     */
    fun addStoreData(data: JSONObject) {
        dataList.addAll(data.parseJSONArray("data").toJSONList())
    }

    /**
     * index must lie within dataList, or the list throws.
     */
    fun updateItemData(index: Int, data: JSONObject) {
        dataList[index] = data
    }
}
