// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The text of a message.
package com.hyphenate.chat;

public class EMTextMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
