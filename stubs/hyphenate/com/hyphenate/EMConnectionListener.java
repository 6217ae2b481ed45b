// Stand-in for the Hyphenate chat SDK (com.hyphenate), which no registry here serves.
// Told by EMClient when the chat connection comes up or goes down (with an error code).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
