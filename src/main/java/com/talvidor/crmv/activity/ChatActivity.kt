package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.utils.EaseUserUtils
import com.hyphenate.easeui.widget.EaseTitleBar
import com.talvidor.crmv.R
import com.talvidor.crmv.easeui.GroupDetailsActivity
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * A conversation, opened with "chatType" (1 with a contact, 2 in a group) and "userId" (the
 * contact's chat user name, or the group's id): its messages, oldest first, each under its sender's
 * nick, and a text box whose text the send button hands to the chat service. In a group the row
 * under the title opens the group's details; when they end the group, the conversation closes.
 */
class ChatActivity : Activity() {

    private val rows = ArrayList<Map<String, String>>()
    private lateinit var adapter: SimpleAdapter
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val userId = intent.getStringExtra("userId") ?: ""
        val isGroup = intent.getIntExtra("chatType", 1) == 2
        val titleBar = findViewById<EaseTitleBar>(R.id.title_bar)
        titleBar.setTitle(if (isGroup) EMClient.getInstance().groupManager().getGroup(userId)?.groupName ?: userId else nick(userId))
        titleBar.setLeftLayoutClickListener { finish() }

        val groupInfoTextView = findViewById<TextView>(R.id.group_info_text_view)
        groupInfoTextView.visibility = if (isGroup) View.VISIBLE else View.GONE
        groupInfoTextView.text = LanguagesHelper.uiMessageGroupInfo
        groupInfoTextView.setOnClickListener {
            startActivityForResult(Intent(this, GroupDetailsActivity::class.java).putExtra("groupId", userId), 0)
        }

        listView = findViewById(R.id.list_view)
        adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("from", "text"), intArrayOf(android.R.id.text1, android.R.id.text2))
        listView.adapter = adapter
        val type = if (isGroup) EMConversation.EMConversationType.GroupChat else EMConversation.EMConversationType.Chat
        EMClient.getInstance().chatManager().getConversation(userId, type, true).allMessages.forEach { show(it) }

        val editText = findViewById<EditText>(R.id.chat_edit_text)
        val sendButton = findViewById<Button>(R.id.chat_send_button)
        sendButton.text = LanguagesHelper.uiMessageSend
        sendButton.setOnClickListener {
            val text = editText.text.toString()
            if (text.isBlank()) return@setOnClickListener
            val message = EMMessage.createTxtSendMessage(text, userId)
            if (isGroup) message.setChatType(EMMessage.ChatType.GroupChat)
            EMClient.getInstance().chatManager().sendMessage(message)
            show(message)
            editText.setText("")
        }
    }

    /** The sender's nick, or the user name of a user the app has not registered. */
    private fun nick(username: String) = EaseUserUtils.getUserInfo(username)?.nick?.takeIf { it.isNotEmpty() } ?: username

    private fun show(message: EMMessage) {
        rows.add(mapOf("from" to nick(message.from), "text" to message.body.message))
        adapter.notifyDataSetChanged()
        listView.setSelection(rows.size - 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The details screen answers RESULT_OK when the group has been destroyed.
        if (resultCode == Activity.RESULT_OK) finish()
    }
}
