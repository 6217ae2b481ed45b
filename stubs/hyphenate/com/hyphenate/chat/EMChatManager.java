// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The chat manager: there is no chat server, so a message sent is kept in memory in its
// conversation (one per pair of users, or per group), where both ends find it; no reply is made up.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMChatManager {
    private final EMClient client;
    private final Map<String, List<EMMessage>> conversations = new ConcurrentHashMap<String, List<EMMessage>>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /** Conversations are held in memory only, so there is no local store to load them from. */
    public void loadAllConversations() {
    }

    /** The current user's conversation with a user or a group; null when it has no message and is not to be created. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        String key = key(client.getCurrentUser(), id, type == EMConversation.EMConversationType.GroupChat);
        List<EMMessage> messages = createIfNotExists ? messages(key) : conversations.get(key);
        return messages == null ? null : new EMConversation(messages);
    }

    /** Delivers the message: it joins the conversation of its sender and receiver (or group). */
    public void sendMessage(EMMessage message) {
        messages(key(message.getFrom(), message.getTo(), message.getChatType() == EMMessage.ChatType.GroupChat)).add(message);
    }

    private List<EMMessage> messages(String key) {
        List<EMMessage> messages = conversations.get(key);
        if (messages == null) {
            conversations.putIfAbsent(key, Collections.synchronizedList(new ArrayList<EMMessage>()));
            messages = conversations.get(key);
        }
        return messages;
    }

    /** A group's conversation is the group's; two users share theirs, whichever of them asks. */
    private static String key(String user, String other, boolean group) {
        if (group) {
            return "group/" + other;
        }
        return user.compareTo(other) < 0 ? user + "/" + other : other + "/" + user;
    }
}
