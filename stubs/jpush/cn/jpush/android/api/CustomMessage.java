// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// A custom (silent) push message as JPushMessageReceiver.onMessage receives it.
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String title;
    public String message;
    /** The message's extras, a JSON object as text. */
    public String extra;
}
