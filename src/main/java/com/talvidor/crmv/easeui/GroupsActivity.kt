package com.talvidor.crmv.easeui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMGroup
import com.hyphenate.easeui.widget.EaseTitleBar
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.ChatActivity
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * The group-chat list, opened from the contact list's group-chat entry. It lists the groups the
 * chat client knows; a group opens its conversation, and the entry above the list creates a new group.
 */
class GroupsActivity : Activity() {

    private var listView: ListView? = null
    private var groupList: List<EMGroup> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.em_activity_groups)

        val titleBar = findViewById<EaseTitleBar>(R.id.title_bar)
        titleBar.setTitle(LanguagesHelper.uiMessageGroup)
        titleBar.setLeftLayoutClickListener { finish() }

        val newGroupTextView = findViewById<TextView>(R.id.new_group_text_view)
        newGroupTextView.text = LanguagesHelper.uiMessageAddGroupChat
        newGroupTextView.setOnClickListener {
            startActivity(Intent(this, NewGroupActivity::class.java))
        }

        listView = findViewById(R.id.list_view)
        listView?.setOnItemClickListener { _, _, position, _ ->
            groupList.getOrNull(position)?.let {
                startActivity(Intent(this, ChatActivity::class.java).putExtra("chatType", 2).putExtra("userId", it.groupId))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so a group created or destroyed on the screens opened from
        // here shows at once.
        groupList = EMClient.getInstance().groupManager().allGroups
        listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, groupList.map { it.groupName })
    }
}
