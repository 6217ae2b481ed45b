// Stand-in for EaseUI (com.hyphenate.easeui), the chat UI kit, which no registry here serves.
// The conversation list's adapter, reduced to the two switches the app sets from its menu: whether
// the bulletin-readers and my-task modules exist (so their conversation rows may be offered).
package com.hyphenate.easeui.adapter;

public class EaseConversationAdapter {
    public static boolean existBulletinReaders;
    public static boolean existMyTaskWF;
}
