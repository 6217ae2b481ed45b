/*
 * Rebuilds the shared LanguagesHelper dictionary from the "data" object when translations load,
 * keeping only keys containing "mobile_", then runs the response callback.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.toMapOfStringValue
import org.json.JSONObject

/**
 * 加载翻译数据完成
 */
internal class TranslateDataLoadedHandler(private val response: () -> Unit) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, data: JSONObject) {
        LanguagesHelper.translateDictionary.clear()
        data.parseJSONObject("data").toMapOfStringValue().forEach {
            if (it.key.contains("mobile_")) {
                // replace strips every occurrence, so "mobile_login" becomes "login" and
                // "a_mobile_b" becomes "a_b".
                LanguagesHelper.translateDictionary["${it.key.replace("mobile_", "")}"] = it.value
            }
        }
        response.invoke()
    }
}
