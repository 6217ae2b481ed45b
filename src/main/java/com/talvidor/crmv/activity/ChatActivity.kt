package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.hyphenate.easeui.utils.EaseUserUtils
import com.hyphenate.easeui.widget.EaseTitleBar
import com.talvidor.crmv.R

/**
 * The chat screen with one contact, opened from ContactListActivity with "chatType" (1, a single
 * chat) and "userId" (the contact's chat user name). The chat service here carries no messages, so
 * the screen shows whom the conversation is with: the contact's nick in the title bar and body, and
 * the avatar.
 */
class ChatActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val userId = intent.getStringExtra("userId") ?: ""
        val nickTextView = findViewById<TextView>(R.id.chat_nick_text_view)
        EaseUserUtils.setUserNick(userId, nickTextView)
        EaseUserUtils.setUserAvatar(this, userId, findViewById<ImageView>(R.id.chat_avatar_image_view))

        val titleBar = findViewById<EaseTitleBar>(R.id.title_bar)
        titleBar.setTitle(nickTextView.text.toString())
        titleBar.setLeftLayoutClickListener { finish() }
    }
}
