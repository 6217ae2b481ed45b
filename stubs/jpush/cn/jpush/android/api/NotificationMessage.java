// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// A shown push notification as JPushMessageReceiver.onNotifyMessageArrived/Opened receive it.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    /** The notification's extras, a JSON object as text, or null. */
    public String notificationExtras;
}
