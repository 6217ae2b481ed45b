/*
 * Keeps in-memory copies of the data dictionaries and the courier company list fetched from the
 * server. It offers a synchronous lookup that may return nothing yet and a callback form that
 * loads first when the data is missing.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.dataModels.CacheDataDictModel
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

object CacheDataDictHelper {

    private val cacheDataDictMap = mutableMapOf<String, CacheDataDictModel>()

    private var expressCompanyList = listOf<JSONObject>()

    /**
     * 获取缓存数据字典model
     */
    fun getCacheDataDict(dataDictId: String): CacheDataDictModel? {
        return cacheDataDictMap[dataDictId]
    }

    /**
     * If the id is absent, every dictionary is reloaded and the lookup repeated, so the callback
     * still gets null when the server does not return that id.
     */
    fun getCacheDataDict(dataDictId: String, response: ((CacheDataDictModel?) -> Unit)) {
        if (cacheDataDictMap.containsKey(dataDictId)) {
            response(cacheDataDictMap[dataDictId])
        } else {
            loadCacheDataDict {
                response(cacheDataDictMap[dataDictId])
            }
        }
    }

    /**
     * 获取物流公司选项
     */
    fun getExpressCompanyOptions(): List<JSONObject> {
        // Builds a new list on each call, mapping companyCode to value and companyName to text; it
        // returns an empty list before loading.
        val result = mutableListOf<JSONObject>()
        expressCompanyList.forEach {
            val option = JSONObject()
            option.put("value", it.parseString("companyCode"))
            option.put("text", it.parseString("companyName"))
            result.add(option)
        }
        return result
    }

    fun getExpressCompanyOptions(response: ((List<JSONObject>) -> Unit)) {
        // An empty list counts as not loaded, so an empty server result triggers a new request on
        // each call.
        if (expressCompanyList.isNotEmpty()) {
            response(getExpressCompanyOptions())
        } else {
            loadExpressCompany {
                response(getExpressCompanyOptions())
            }
        }
    }

    /**
     * 从网络获取缓存数据字典
     */
    fun loadCacheDataDict(complete: (() -> Unit)? = null) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getCacheDataDictUrl(), null) { _, json ->
            val array = json.parseJSONArray("data").toJSONList()
            array.forEach {
                val model = CacheDataDictModel(it)
                // Entries are added or replaced by dataDictId; entries from earlier loads are
                // never removed.
                cacheDataDictMap[model.dataDictId] = model
            }

            complete?.invoke()
        }
    }


    /**
     * 从网络获取物流公司字典
     */
    fun loadExpressCompany(complete: (() -> Unit)? = null) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getExpressCompanyUrl(), null) { _, json ->
            expressCompanyList = json.parseJSONArray("data").toJSONList()

            complete?.invoke()
        }
    }

}
