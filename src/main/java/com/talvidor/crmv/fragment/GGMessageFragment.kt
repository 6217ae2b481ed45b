package com.talvidor.crmv.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.activity.ContactListActivity
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.adapter.GGMessageListAdapter
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.GGMessageListItemModel

/**
 * The message tab: one row each for notifications, bulletins and my workflow tasks, every row with
 * its unread count. The bulletin and task rows show only when the account's menus hold those
 * modules (ModuleHelper learns that from the workbench load, which then calls refreshUnreadNum).
 * The sum of the unread counts is the badge of the message tab in MainActivity.
 */
class GGMessageFragment : Fragment() {

    private var titleTextView: TextView? = null
    private var listView: ListView? = null
    private var listAdapter: GGMessageListAdapter? = null

    private val notifyModel = GGMessageListItemModel(LanguagesHelper.uiMessageNotificationMessage, ModuleHelper.getModuleIcon("notify"), "", "", 0)
    private val bulletinModel = GGMessageListItemModel(LanguagesHelper.uiMessageBulletinMessage, ModuleHelper.getModuleIcon("bulletin"), "", "", 0)
    private val myTaskWFModel = GGMessageListItemModel(LanguagesHelper.uiMessageMyTaskWFMessage, ModuleHelper.getModuleIcon("my_task_wf"), "", "", 0)
    private val contactsModel = GGMessageListItemModel(LanguagesHelper.uiMessageContacts, R.mipmap.module_contact, "", "", 0)

    /** The rows shown, in order; rebuilt by refreshUnreadNum as the module flags allow. */
    private val modelList = mutableListOf(notifyModel)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gg_message, container, false)

        titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        listView = view.findViewById<ListView>(R.id.list_view)

        titleTextView?.text = LanguagesHelper.uiTabBarMessageTitle

        listAdapter = GGMessageListAdapter(requireContext(), modelList)
        listView?.adapter = listAdapter
        listView?.setOnItemClickListener { _, _, position, _ ->
            modelList.getOrNull(position)?.let { itemClickEvent(it) }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reading messages in the list screens changes the counts.
        refreshUnreadNum()
    }

    /**
     * Reloads the unread count of every row, redraws the list and passes the total to the tab
     * badge.
     */
    fun refreshUnreadNum() {
        modelList.clear()
        modelList.add(notifyModel)
        if (ModuleHelper.existBulletinReaders) modelList.add(bulletinModel)
        if (ModuleHelper.existMyTaskWF) modelList.add(myTaskWFModel)
        modelList.add(contactsModel)
        refreshListView()

        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getNotifyUnreadNumUrl(), null) { success, data ->
            if (!success) return@requestOfBgThreadPost
            notifyModel.badgeNum = data.parseInt("data")
            notifyModel.content = if (notifyModel.badgeNum > 0) LanguagesHelper.uiMessageNotificationMessageContent else ""
            refreshListView()
        }

        if (ModuleHelper.existBulletinReaders) {
            // Unread bulletins are the reader rows still to be read ("agency", as the workbench
            // asks for them), newest first; the newest gives the time.
            val params = getListParameters("bulletin_readers", "dateCreated")
            params["agency"] = true
            loadNewest(bulletinModel, "bulletin_readers", params, "dateCreated")
        }

        if (ModuleHelper.existMyTaskWF) {
            // The tasks waiting for me, asked for as the work tab asks for its audit count.
            val params = getListParameters("my_task_wf", "createTime")
            params["isExcludeEmp"] = true
            params["taskType"] = "2"
            loadNewest(myTaskWFModel, "my_task_wf", params, "createTime")
        }
    }

    private fun getListParameters(moduleId: String, sortField: String): MutableMap<String, Any?> {
        val params = LinkedHashMap<String, Any?>()
        params["start"] = 0
        params["page"] = 1
        params["limit"] = 1
        params["dir"] = "DESC"
        params["sort"] = sortField
        params["module_id"] = moduleId
        params["moduleId"] = moduleId
        return params
    }

    /**
     * The list's total is the row's unread count; the newest record gives the row's time.
     */
    private fun loadNewest(model: GGMessageListItemModel, moduleId: String, params: Map<String, Any?>, timeField: String) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl(moduleId), params) { success, data ->
            if (!success) return@requestOfBgThreadPost
            model.badgeNum = data.parseInt("total")
            val newest = data.parseJSONArray("data").toJSONList().firstOrNull()
            model.time = newest?.parseString(timeField)?.toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
            refreshListView()
        }
    }

    private fun refreshListView() {
        listAdapter?.notifyDataSetChanged()
        (activity as? MainActivity)?.setUnreadNumber(modelList.sumOf { it.badgeNum })
    }

    /**
     * Each row opens the list of its module; the contacts row opens the contact list.
     */
    private fun itemClickEvent(model: GGMessageListItemModel) {
        if (model == contactsModel) {
            startActivity(Intent(activity, ContactListActivity::class.java))
            return
        }
        val intent = Intent(activity, ListActivity2::class.java)
        intent.putExtra("ENTER_TITLE", model.title)
        when (model) {
            notifyModel -> {
                intent.putExtra("MODULE_ID", "notify")
                intent.putExtra("ENTER_URL", UrlHelper.getNotifyUnreadUrl())
            }
            bulletinModel -> intent.putExtra("MODULE_ID", "bulletin_readers")
            else -> {
                intent.putExtra("MODULE_ID", "my_task_wf")
                intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId("my_task_wf") + "Mlist")
            }
        }
        startActivity(intent)
    }
}
