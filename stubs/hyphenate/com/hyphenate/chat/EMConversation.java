// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// A conversation as the in-memory chat manager keeps it: its messages, oldest first.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    /** A conversation with one user or in a group. */
    public enum EMConversationType {
        Chat, GroupChat
    }

    private final List<EMMessage> messages;

    EMConversation(List<EMMessage> messages) {
        this.messages = messages;
    }

    /** A copy of the messages, oldest first. */
    public List<EMMessage> getAllMessages() {
        synchronized (messages) {
            return new ArrayList<EMMessage>(messages);
        }
    }
}
