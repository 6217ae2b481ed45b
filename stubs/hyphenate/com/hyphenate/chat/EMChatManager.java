// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The chat manager. No message is sent or stored by the app's code here, so conversations exist
// only in memory and loading them from a local store has nothing to read.
package com.hyphenate.chat;

public class EMChatManager {
    EMChatManager() {
    }

    /** Conversations are held in memory only, so there is no local store to load them from. */
    public void loadAllConversations() {
    }
}
