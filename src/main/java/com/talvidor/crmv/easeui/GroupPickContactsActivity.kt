package com.talvidor.crmv.easeui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.hyphenate.easeui.domain.EaseUser
import com.hyphenate.easeui.widget.EaseTitleBar
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.store.AddressBookStore

/**
 * Picks group members from the address book. The members already in the group ("existMembers")
 * show picked and stay picked; confirming returns RESULT_OK with the newly picked user names as
 * "newmembers" (String[]).
 */
class GroupPickContactsActivity : Activity() {

    private var listView: ListView? = null
    private var contactList: List<EaseUser> = listOf()
    private var existMembers: List<String> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.em_activity_group_pick_contacts)

        existMembers = intent.getStringArrayListExtra("existMembers") ?: listOf()

        val titleBar = findViewById<EaseTitleBar>(R.id.title_bar)
        titleBar.setTitle(LanguagesHelper.uiMessageContacts)
        titleBar.setLeftLayoutClickListener { finish() }

        listView = findViewById(R.id.list_view)
        listView?.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        listView?.setOnItemClickListener { _, _, position, _ ->
            if (existMembers.contains(contactList[position].username)) {
                listView?.setItemChecked(position, true)
            }
        }

        val confirmButton = findViewById<Button>(R.id.confirm_button)
        confirmButton.text = LanguagesHelper.operationConfirm
        confirmButton.setOnClickListener { save() }

        // The address book answers off the main thread.
        AddressBookStore().getContacts { contacts ->
            runOnUiThread { showContacts(contacts) }
        }
    }

    private fun showContacts(contacts: Map<String, EaseUser>) {
        contactList = contacts.values.sortedBy { shownName(it).lowercase() }
        listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, contactList.map { shownName(it) })
        for ((i, user) in contactList.withIndex()) {
            if (existMembers.contains(user.username)) {
                listView?.setItemChecked(i, true)
            }
        }
    }

    private fun shownName(user: EaseUser): String {
        val nick = user.nick
        return if (nick.isNullOrEmpty()) user.username else nick
    }

    private fun save() {
        val checked = listView?.checkedItemPositions ?: return
        val newMembers = contactList.filterIndexed { i, user -> checked[i] && !existMembers.contains(user.username) }
            .map { it.username }
        setResult(Activity.RESULT_OK, Intent().putExtra("newmembers", newMembers.toTypedArray()))
        finish()
    }
}
