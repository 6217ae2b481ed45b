/*
 * Stores app settings and cached data as key/value entries in the private SharedPreferences file
 * "crmvSPFile". Each setting has a fixed key and a put/get pair, and structured values are written
 * as JSON text through the extension converters and parsed back on read. Getters return null when
 * the key is absent, and most string and JSON getters also turn an empty value or empty collection
 * into null, so callers see a single "nothing stored" case. Boolean getters fall back to false
 * instead. Writes go through Editor.apply, which updates the in-memory values at once and saves to
 * disk in the background.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.content.SharedPreferences

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toMapOfIntValue
import com.talvidor.crmv.extents.toStringList

import org.json.JSONObject

object SharedPreferencesHelper {
    /**
     * These are the names each setting is stored under. They share one file with the caller-chosen
     * keys used by the temp form methods.
     */
    private val serviceAddressKey: String = "serviceAddressKey"
    private val historyServerKey: String = "historyServerKey"
    private val loginParamKey: String = "loginParamKey"
    private val experienceLoginParamKey: String = "experienceLoginParamKey"
    private val moduleVersionKey: String = "moduleVersionKey"
    private val languageNameKey: String = "languageNameKey"
    private val openWorkMenuKey: String = "openWorkMenuKey"
    private val keep360ViewKey: String = "keep360ViewKey"
    private val keepFormViewKey: String = "keepFormViewKey"
    private val forceNoticeKey: String = "forceNoticeKey"
    private val localAttendanceInfoKey: String = "localAttendanceInfoKey"
    private val agreePrivacyPolicyKey: String = "agreePrivacyPolicyKey"

    fun putServiceAddress(context: Context, value: String) {
        this.putString(context, this.serviceAddressKey, value)
    }
    fun getServiceAddress(context: Context): String? {
        val value = this.getString(context, this.serviceAddressKey)
        return if (value != null) {
            if (value.isEmpty()) { null } else { value }
        } else {
            null
        }
    }

    /**
     * The list is stored as a JSON array string, for example ["a","b"], and getHistoryServer
     * splits it back into a list.
     */
    fun putHistoryServer(context: Context, value: List<String>) {
        val jsonValue: String = value.toJSONArray().toString()
        this.putString(context, this.historyServerKey, jsonValue)
    }
    /**
     * An empty stored list reads back as null, so putHistoryServer with an empty list later yields
     * null rather than an empty list.
     */
    fun getHistoryServer(context: Context): List<String>? {
        val value: String? = this.getString(context, this.historyServerKey)
        if (value != null) {
            val list: List<String> = value.toJSONArray().toStringList()
            return if (list.isEmpty()) { null } else { list }
        } else {
            return null
        }

    }

    fun putLoginParam(context: Context, value: Map<String, Any?>) {
        val jsonValue: String = value.toJSONObject().toString()
        this.putString(context, this.loginParamKey, jsonValue)
    }
    fun getLoginParam(context: Context): Map<String, Any?>? {
        val value: String? = this.getString(context, this.loginParamKey)
        if (value != null) {
            val map: Map<String, Any?> = value.toJSONObject().toMap()
            return if (map.isEmpty()) { null } else { map }
        } else {
            return null
        }
    }

    /**
     * Uses the same JSON round trip as the login parameters, under a separate key.
     */
    fun putExperienceLoginParam(context: Context, value: Map<String, Any?>) {
        val jsonValue: String = value.toJSONObject().toString()
        this.putString(context, this.experienceLoginParamKey, jsonValue)
    }
    fun getExperienceLoginParam(context: Context): Map<String, Any?>? {
        val value: String? = this.getString(context, this.experienceLoginParamKey)
        if (value != null) {
            val map: Map<String, Any?> = value.toJSONObject().toMap()
            return if (map.isEmpty()) { null } else { map }
        } else {
            return null
        }
    }

    fun putModuleVersion(context: Context, value: Map<String, Any?>) {
        val jsonValue: String = value.toJSONObject().toString()
        this.putString(context, this.moduleVersionKey, jsonValue)
    }
    /**
     * The map is written from arbitrary values but read back through toMapOfIntValue as String to
     * Int entries.
     */
    fun getModuleVersion(context: Context): Map<String, Int>? {
        val value: String? = this.getString(context, this.moduleVersionKey)
        if (value != null) {
            val map: Map<String, Int> = value.toJSONObject().toMapOfIntValue()
            return if (map.isEmpty()) { null } else { map }
        } else {
            return null
        }
    }

    fun putLanguageName(context: Context, value: String) {
        this.putString(context, this.languageNameKey, value)
    }
    fun getLanguageName(context: Context): String? {
        val value: String? = this.getString(context, this.languageNameKey)
        return if (value != null) {
            if (value.isEmpty()) { null } else { value }
        } else {
            null
        }
    }

    fun putOpenWorkMenu(context: Context, value: Boolean) {
        this.putBoolean(context, this.openWorkMenuKey, value)
    }
    /**
     * False covers both a stored false and a key that was never written.
     */
    fun getOpenWorkMenu(context: Context): Boolean {
        return this.getBoolean(context, this.openWorkMenuKey) ?: false
    }

    fun putKeep360View(context: Context, value: Boolean) {
        this.putBoolean(context, this.keep360ViewKey, value)
    }
    fun getKeep360View(context: Context): Boolean {
        return this.getBoolean(context, this.keep360ViewKey) ?: false
    }

    fun putKeepFormView(context: Context, value: Boolean) {
        this.putBoolean(context, this.keepFormViewKey, value)
    }
    fun getKeepFormView(context: Context): Boolean {
        return this.getBoolean(context, this.keepFormViewKey) ?: false
    }

    fun putForceNotice(context: Context, value: Boolean) {
        this.putBoolean(context, this.forceNoticeKey, value)
    }
    fun getForceNotice(context: Context): Boolean {
        return this.getBoolean(context, this.forceNoticeKey) ?: false
    }

    fun putLocalAttendanceInfo(context: Context, value: JSONObject) {
        val jsonValue: String = value.toString()
        this.putString(context, this.localAttendanceInfoKey, jsonValue)
    }
    /**
     * Unlike the map getters, this returns a stored object with no keys as an empty JSONObject
     * rather than null.
     */
    fun getLocalAttendanceInfo(context: Context): JSONObject? {
        val value: String? = this.getString(context, this.localAttendanceInfoKey)
        return if (value != null && value.isNotEmpty()) { value.toJSONObject() }
            else { null }
    }

    fun putAgreePrivacyPolicy(context: Context, value: Boolean) {
        this.putBoolean(context, this.agreePrivacyPolicyKey, value)
    }
    fun getAgreePrivacyPolicy(context: Context): Boolean {
        return this.getBoolean(context, this.agreePrivacyPolicyKey) ?: false
    }

    /**
     * A null or key-less object is saved as an empty string rather than removed. The key stays
     * present, and getTempSaveFormValues reads it back as null, so writing null makes a saved form
     * read as absent.
     */
    fun putTempSaveFormValues(context: Context, key: String, value: JSONObject?) {
        var jsonValue: String = ""
        if (value != null && value.keys().hasNext()) {
            jsonValue = value.toString()
        }
        this.putString(context, key, jsonValue)
    }
    /**
     * Three cases give null: the key was never written, an empty string was stored, or the stored
     * JSON has no keys.
     */
    fun getTempSaveFormValues(context: Context, key: String): JSONObject? {
        val value: String? = this.getString(context, key)
        if (value != null) {
            if (value.isEmpty()) {
                return null
            } else {
                val jsonValue: JSONObject = value.toJSONObject()
                return if (jsonValue.keys().hasNext()) { jsonValue } else { null }
            }
        } else {
            return null
        }
    }


    /**
     * apply returns before the disk write completes, but a following get in the same process
     * already sees the new value.
     */
    private fun putString(context: Context, key: String, value: String) {
        val preferences: SharedPreferences = context.getSharedPreferences("crmvSPFile",
                Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }
    /**
     * Public; contains is checked first, so an absent key gives null while a stored empty string
     * gives "", which lets callers tell the two apart. The "" default is not reached here because
     * the key is known to exist.
     */
    fun getString(context: Context, key: String): String? {
        val preferences: SharedPreferences = context.getSharedPreferences("crmvSPFile",
                Context.MODE_PRIVATE)
        return if (preferences.contains(key)) { preferences.getString(key, "") } else { null }
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        val preferences: SharedPreferences = context.getSharedPreferences("crmvSPFile",
                Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }
    /**
     * Returns null for an absent key so each public getter can choose its own default; every
     * caller shown here picks false.
     */
    private fun getBoolean(context: Context, key: String): Boolean? {
        val preferences: SharedPreferences = context.getSharedPreferences("crmvSPFile",
                Context.MODE_PRIVATE)
        return if (preferences.contains(key)) { preferences.getBoolean(key, false) } else { null }
    }
}
