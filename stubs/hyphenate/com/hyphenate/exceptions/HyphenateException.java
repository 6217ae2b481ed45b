// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// The checked exception that the chat calls throw when the chat service refuses a request.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String message) {
        super(message);
    }
}
