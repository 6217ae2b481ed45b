/*
 * Builds POST requests for module records and sends them through HttpRequestHelper's
 * background-thread post. The URL comes from UrlHelper.getRecordUrl, and each method sends the
 * module id under both "module_id" and "moduleId". loadDataById and loadDetailRecords parse the
 * reply's "data" array and decide success from whether that array is empty, not from the transport
 * flag. loadData passes the raw reply through.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

object StoreHelper {

    /**
     * 加载模块数据，参数中未指定模块ID时自动补充
     */
    fun loadData(moduleId : String, parameters: Map<String,Any?>, response : (Boolean, JSONObject) -> (Unit)){

        val url = UrlHelper.getRecordUrl(moduleId)
        val params = parameters.toMutableMap()
        // Keys the caller already supplied win, even when their value is null; otherwise the
        // module id is converted with getUnderLineModuleId.
        if(!parameters.containsKey("module_id")){params["module_id"]=ModuleHelper.getUnderLineModuleId(moduleId)}
        if(!parameters.containsKey("moduleId")){params["moduleId"]=ModuleHelper.getUnderLineModuleId(moduleId)}
        HttpRequestHelper.requestOfBgThreadPost(url, params, response)
    }

    /**
     * 根据ID查询记录，只返回结果中的第一条
     */
    fun loadDataById(moduleId : String, id : String,  response : (Boolean, JSONObject) -> (Unit)){

        val url = UrlHelper.getRecordUrl(moduleId)
        val params = mutableMapOf<String,Any>()
        params["id"]=id
        params["module_id"]=ModuleHelper.getUnderLineModuleId(moduleId)
        params["moduleId"]=ModuleHelper.getUnderLineModuleId(moduleId)
        params["isExcludeEmp"]=true
        // isSuccess is not consulted. An empty "data" array reports false together with the whole
        // reply, otherwise the first record is returned.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, jsonObject ->
            val array = jsonObject.parseJSONArray("data").toJSONList()
            if(array.isEmpty()){
                response.invoke(false, jsonObject)
            }else{
                response.invoke(true, array.first())
            }
        }
    }

    /**
     * 根据主单ID和该业务单据模块ID加载子单详情记录
     */
    fun loadDetailRecords(objectId : String, isDX : Boolean = false, pull_ids: List<Any>? = null, formModel : String? = "", moduleId : String, mainModuleId: String, urlString: String? = null,
                          parameters : Map<String,Any>? = null, response: (Boolean, List<JSONObject>) -> (Unit)){
        val url = urlString ?: UrlHelper.getRecordUrl(moduleId)
        val params = mutableMapOf<String,Any>()
        // In DX mode objectId is not sent; pull_ids goes out as the list's toString form, for
        // example "[1, 2]". The default "" for formModel is skipped.
        if(isDX){
            if (pull_ids != null && pull_ids.isNotEmpty()){
                params["pull_ids"] = pull_ids.toString()
            }
            if (!formModel.isNullOrEmpty()){
                params["fromModule"] = formModel
            }
        }else{
            params["object_id"] = objectId
        }

        // Unlike the other two methods, moduleId is sent as given, without getUnderLineModuleId.
        params["module_id"]=moduleId
        params["moduleId"]=moduleId
        params["main_module_id"]=mainModuleId
        params["isPaging"] = false
        params["isExcludeEmp"]=true
        // Applied last, so caller parameters override any key set above, including isPaging.
        parameters?.forEach { entry ->
            params[entry.key] = entry.value
        }
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, jsonObject ->
            val array = jsonObject.parseJSONArray("data").toJSONList()
            if(array.isEmpty()){
                response.invoke(false, emptyList())
            }else{
                response.invoke(true, array)
            }
        }
    }
}
