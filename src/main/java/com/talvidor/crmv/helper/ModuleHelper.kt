/*
 * Keeps module definitions in memory and on disk, keyed by underscore-form ids and checked against
 * versions the server reports. initModuleCache fetches those versions on a pool thread, fills the
 * shared versionMap and the URL path map, and reloads only the stored module files whose saved
 * version still matches. getModule serves from moduleMap and otherwise downloads through
 * loadModule, and saveModule writes the result to memory, preferences and internal storage. Ids
 * are converted between camel case and underscore form so callers may pass either. Menu flags and
 * icon lookups are keyed by the same id strings.
 */
package com.talvidor.crmv.helper

import android.content.Context

import com.hyphenate.easeui.adapter.EaseConversationAdapter
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.json.JSONObject

object ModuleHelper {

    /**
     * Server version per underscore id, filled by parseServiceVersionMap; concurrent because
     * request callbacks write it while callers read it.
     */
    private val versionMap: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Loaded modules by underscore id; filled from disk in initModuleCache and from downloads in
     * saveModule.
     */
    internal val moduleMap: MutableMap<String, ModuleModel> = ConcurrentHashMap()

    fun initModuleCache(context: Context) {

        // Both maps are emptied before the asynchronous request, so until it completes
        // getModule(moduleId) returns null and the callback form downloads with version 0.
        versionMap.clear()
        moduleMap.clear()

        Executors.newCachedThreadPool().execute {
            // When the request or the reply's success flag fails, the maps stay empty and no
            // cached file is touched.
            HttpRequestHelper.requestOfPost(UrlHelper.getModuleVersionUrl(), null) { success, data ->
                if (success && data.parseBoolean("success")) {
                    val newVersionMap = data.parseServiceVersionMap()
                    val oldVersionMap = SharedPreferencesHelper.getModuleVersion(context)
                    // Reuse cached module files whose version still matches the server; drop the others
                    oldVersionMap?.forEach { entry ->
                        val version = newVersionMap[entry.key]
                        // A module absent from the new server list counts as changed, so its file
                        // is deleted too.
                        if (version != null && entry.value == version) {
                            // A null file result leaves the module out of the cache, so it is
                            // downloaded on first request.
                            InternalStorageHelper.readModuleFile(context, entry.key)?.let { moduleData ->
                                moduleMap[entry.key] = ModuleModel(entry.key, moduleData)
                            }
                        } else {
                            InternalStorageHelper.deleteModuleFile(context, entry.key)
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache-only lookup that accepts either id form, e.g. "saleChance" looks up "sale_chance".
     */
    fun getModule(moduleId: String): ModuleModel? {
        val underlineModuleId = getUnderLineModuleId(moduleId)
        return moduleMap[underlineModuleId]
    }

    /**
     * On a cache hit response runs at once on the caller's thread; on a miss it runs from the
     * request callback, with null when the download fails.
     */
    fun getModule(context: Context, moduleId: String, response: (ModuleModel?) -> Unit) {
        val underlineModuleId = getUnderLineModuleId(moduleId)
        val module = moduleMap[underlineModuleId]
        if (module != null) {
            response.invoke(module)
        } else {
            // An id the server did not list is saved with version 0.
            val newVersion = versionMap[underlineModuleId] ?: 0
            loadModule(context, underlineModuleId, newVersion, response)
        }
    }

    /**
     * Turns an underscore id into camel case, e.g. "sale_chance" gives "saleChance"; ids without
     * '_' come back unchanged.
     */
    fun getSmallHumpModuleId(moduleId: String): String {

        if (!moduleId.contains("_")) {
            return moduleId
        }

        // The plain rule would give "myTaskWf" and "projectTaskFeedback"; these fixed pairs mirror
        // the ones in getUnderLineModuleId so both conversions round-trip.
        when (moduleId) {
            "my_task_wf" -> return "myTaskWF"
            "project_task_feedback" -> return "projectTaskFeedBack"
            "chance_task_feedback" -> return "chanceTaskFeedBack"
        }

        val length = moduleId.length

        var result = ""
        var isLastUnderLine = false
        for (i in 0 until length) {
            var char = moduleId[i].code
            if (isLastUnderLine) {
                // Subtracting 32 maps an ASCII lowercase letter to uppercase ('c' is 99, 'C' is
                // 67), so the letter after each underscore is expected to be lowercase.
                char -= 32
                result += char.toChar()
                isLastUnderLine = false
            } else {
                // 95 is '_'; it is dropped and only sets the flag, so a trailing underscore simply
                // disappears.
                if (char == 95) {
                    isLastUnderLine = true
                } else {
                    result += char.toChar()
                }
            }
        }

        return result

    }

    /**
     * Turns camel case into underscore form, e.g. "saleChance" gives "sale_chance"; an id already
     * containing '_' is returned as is.
     */
    fun getUnderLineModuleId(moduleId: String): String {

        if (moduleId.contains("_")) {
            return moduleId
        }


        // The loop below would give "my_task_w_f" and "project_task_feed_back", hence these fixed
        // mappings.
        if ("myTaskWF" == moduleId) {
            return "my_task_wf"
        }

        if ("chanceTaskFeedBack" == moduleId) {
            return "chance_task_feedback"
        }

        if ("projectTaskFeedBack" == moduleId) {
            return "project_task_feedback"
        }

        val length = moduleId.length

        var result = ""
        for (i in 0 until length) {
            val char = moduleId[i].code
            // 65..90 is 'A'..'Z' and adding 32 gives the lowercase letter; a leading capital
            // yields a leading underscore, e.g. "Customer" gives "_customer".
            if (char in 65..90) {
                result += "_"
                result = (char + 32).toChar().let { result + it }

            } else {
                result += char.toChar()
            }
        }

        return result

    }

    /**
     * These flags record which modules the menu list contained; only setMenuList changes them, and
     * only to true.
     */
    var existContact: Boolean = false
        private set
    var existMyTaskWF: Boolean = false
        private set
    var existBulletinReaders: Boolean = false
        private set
    var existScanCard: Boolean = false
        private set

    var existDeptCustomer: Boolean = false
        private set

    var existCustomerShare: Boolean = false
        private set

    var existInstallTask: Boolean = false
        private set

    var existEmployeeStorage: Boolean = false
        private set

    var existRepairTask: Boolean = false
        private set

    /**
     * Entries with an empty or unlisted moduleId are skipped; the bulletin-readers and my-task-wf
     * flags are also copied into EaseConversationAdapter.
     */
    fun setMenuList(menuList: List<JSONObject>) {
        menuList.forEach { menu ->
            menu.parseString("moduleId").let { moduleId ->
                if (moduleId.isNotEmpty()) {
                    when (moduleId) {
                        "contact" -> {
                            existContact = true
                        }
                        "bulletin_readers" -> {
                            existBulletinReaders = true
                            EaseConversationAdapter.existBulletinReaders = true
                        }
                        "my_task_wf" -> {
                            existMyTaskWF = true
                            EaseConversationAdapter.existMyTaskWF = true
                        }
                        "scan_card" -> existScanCard = true
                        "dept_customer" -> existDeptCustomer = true
                        "customer_share" -> existCustomerShare = true
                        "install_task" -> existInstallTask = true
                        "employee_storage" -> existEmployeeStorage = true
                        "repair_task" -> existRepairTask = true
                    }
                }
            }
        }
    }

    /**
     * Keys are underscore ids, so a camel-case or unknown id falls to module_default; convert with
     * getUnderLineModuleId first.
     */
    fun getModuleIcon(moduleId: String) = when (moduleId) {
        "my_pick" -> R.mipmap.module_my_pick
        "my_task" -> R.mipmap.module_my_task
        "delivery" -> R.mipmap.module_delivery
        "notify" -> R.mipmap.module_notify
        "customer" -> R.mipmap.module_customer
        "sale_chance" -> R.mipmap.module_sale_chance
        "quotation" -> R.mipmap.module_quotation
        "agree_ment" -> R.mipmap.module_agree_ment
        "contract_order" -> R.mipmap.module_contract_order
        "finance_income" -> R.mipmap.module_finance_income
        "remaintain_order" -> R.mipmap.module_remaintain_order
        "invoice" -> R.mipmap.module_invoice
        "course" -> R.mipmap.module_course
        "course_detail" -> R.mipmap.module_course_detail
        "schedule" -> R.mipmap.module_schedule
        "contact" -> R.mipmap.module_contact
        "bulletin" -> R.mipmap.module_bulletin
        "leave_apply" -> R.mipmap.module_leave_apply
        "fare_claims" -> R.mipmap.module_fare_claims
        "goout_apply" -> R.mipmap.module_goout_apply
        "overtime_apply" -> R.mipmap.module_overtime_apply
        "business_trip_apply" -> R.mipmap.module_business_trip_apply
        "knowledge" -> R.mipmap.module_knowledge
        "employee" -> R.mipmap.module_employee
        "product" -> R.mipmap.module_product
        "attendance_data" -> R.mipmap.module_attendance_data
        "customer_follow" -> R.mipmap.module_customer_follow
        "purchase_order" -> R.mipmap.module_purchase_order
        "plan_summary" -> R.mipmap.module_plan_summary
        "customer_check" -> R.mipmap.module_customer_check
        "outsite_record" -> R.mipmap.module_outsite_record
        "project_follow" -> R.mipmap.module_project_follow
        "install_order" -> R.mipmap.module_install_order
        "sale_chance_follow" -> R.mipmap.module_sale_chance_follow
        "customer_appraise" -> R.mipmap.module_customer_appraise
        "customer_serve" -> R.mipmap.module_customer_serve
        "project_task" -> R.mipmap.module_project_task
        "install_order_detail" -> R.mipmap.module_install_order_detail
        "install_order_income" -> R.mipmap.module_install_order_income
        "contract_order_follow" -> R.mipmap.module_contract_order_follow
        "contract_order_income" -> R.mipmap.module_contract_order_income
        "customer_complaints" -> R.mipmap.module_customer_complaints
        "call" -> R.mipmap.module_call
        "scan" -> R.mipmap.module_scan
        "scan_card" -> R.mipmap.module_scan_card
        "dept_customer" -> R.mipmap.module_dept_customer
        "customer_share" -> R.mipmap.module_customer_share
        "customer_revisit" -> R.mipmap.module_customer_revisit
        "my_task_wf" -> R.mipmap.module_my_task_wf
        "install_task" -> R.mipmap.module_install_task
        "customer_serve_feed_back" -> R.mipmap.module_customer_serve_feed_back
        "maintain_task" -> R.mipmap.module_maintain_task
        "chance_task" -> R.mipmap.module_chance_task
        "chance_task_feedback" -> R.mipmap.module_chance_task_feedback
        "public_customer" -> R.mipmap.module_public_customer
        "quotation_detail" -> R.mipmap.module_quotation_detail
        "purchase_order_pay" -> R.mipmap.module_purchase_order_pay
        "repair_task" -> R.mipmap.module_repair_task
        "sale_chance_share" -> R.mipmap.module_sale_chance_share
        "out_storage" -> R.mipmap.module_out_storage
        "device_archive" -> R.mipmap.module_device_archive
        "phone_book" -> R.mipmap.module_phone_book
        "project_task_feedback" -> R.mipmap.module_project_task_feedback
        else -> R.mipmap.module_default
    }

    /**
     * Drops cached modules, their files and the stored versions; versionMap, the menu flags and
     * the URL path map are left as they are.
     */
    fun clearModules(context: Context) {
        moduleMap.clear()
        InternalStorageHelper.clearModuleCache(context)
        SharedPreferencesHelper.putModuleVersion(context, emptyMap())
    }

    /**
     * Returns versionMap itself, not a copy, so entries from earlier calls remain unless
     * initModuleCache cleared it first; UrlHelper.modulePathMap is replaced as a whole, keyed by
     * camel-case id.
     */
    internal fun JSONObject.parseServiceVersionMap(): Map<String, Int> {
        val modulePathMap = mutableMapOf<String, String>()
        this.parseJSONArray("data").toJSONList().forEach { jsonObject ->
            val moduleId = jsonObject.parseString("moduleId")
            val version = jsonObject.parseInt("version")
            val ctrlName = jsonObject.parseString("ctrlName")
            if (moduleId.isNotEmpty()) {
                versionMap[moduleId] = version
            }
            if (ctrlName.isNotEmpty()) {
                // An entry with a ctrlName but empty moduleId lands under the key "", since
                // getSmallHumpModuleId("") returns "".
                modulePathMap[getSmallHumpModuleId(moduleId)] = ctrlName
            }
        }
        UrlHelper.modulePathMap = modulePathMap
        return versionMap
    }

    /**
     * With a callback the request runs on a background thread and reports the saved module or
     * null; without one the module is saved silently on success.
     */
    private fun loadModule(context: Context, moduleId: String, version: Int, response: ((ModuleModel?) -> Unit)?) {
        val params = mutableMapOf("moduleId" to moduleId)
        if (response != null) {
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getModuleUrl(), params) { success, data ->
                if (success && data.parseBoolean("success")) {
                    response.invoke(saveModule(context, moduleId, version, data))
                } else {
                    response.invoke(null)
                }
            }
        } else {
            HttpRequestHelper.requestOfPost(UrlHelper.getModuleUrl(), params) { success, data ->
                if (success && data.parseBoolean("success")) {
                    saveModule(context, moduleId, version, data)
                }
            }
        }
    }

    /**
     * Order is memory cache, then stored version, then file, so the in-memory module is available
     * before disk writes finish.
     */
    internal fun saveModule(context: Context, moduleId: String, version: Int, data: JSONObject): ModuleModel {
        val module = ModuleModel(moduleId, data)
        moduleMap[moduleId] = module
        // If the stored map is null or cannot be cast to a mutable map, a fresh map is used and
        // only this module's version gets written.
        @Suppress("UNCHECKED_CAST")
        val moduleVersionMap = (SharedPreferencesHelper.getModuleVersion(context) as? MutableMap<String, Int>) ?: mutableMapOf()
        moduleVersionMap[moduleId] = version
        SharedPreferencesHelper.putModuleVersion(context, moduleVersionMap)
        InternalStorageHelper.saveModuleFile(context, moduleId, data)
        return module
    }

    /**
     * Chooses the notification icon by read state.
     */
    fun getModuleIconOfNotify(isRead: Boolean) = if (isRead) R.mipmap.module_notify_read else R.mipmap.module_notify_unread

}
