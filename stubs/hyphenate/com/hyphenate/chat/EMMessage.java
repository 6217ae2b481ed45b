// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// A text message: its sender (the current user when it was made), receiver (a user or a group
// id), chat type and text.
package com.hyphenate.chat;

public class EMMessage {
    /** Whether the receiver is a user or a group. */
    public enum ChatType {
        Chat, GroupChat
    }

    private final String from;
    private final String to;
    private final EMTextMessageBody body;
    private ChatType chatType = ChatType.Chat;

    private EMMessage(String from, String to, EMTextMessageBody body) {
        this.from = from;
        this.to = to;
        this.body = body;
    }

    /** A text from the current user to a user (or, with setChatType, a group). */
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(EMClient.getInstance().getCurrentUser(), username, new EMTextMessageBody(content));
    }

    ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    String getTo() {
        return to;
    }

    public EMTextMessageBody getBody() {
        return body;
    }
}
