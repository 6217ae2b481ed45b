// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// A local notification to show at a set time (JPushInterface.addLocalNotification): its id,
// content, extras (a JSON object as text), builder id and broadcast time.
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {
    private long builderId;
    private String content;
    private String extras;
    private long notificationId;
    private long broadcastTime;

    /** Which notification style to build; this stand-in has one style, so the id is only kept. */
    public long getBuilderId() {
        return builderId;
    }

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /** A later notification added with the same id replaces the earlier one. */
    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    /** When to show it, in milliseconds since the epoch. */
    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(Date date) {
        this.broadcastTime = date.getTime();
    }
}
