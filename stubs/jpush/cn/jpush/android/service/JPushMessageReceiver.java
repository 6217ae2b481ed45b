// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// The push callbacks. It is a BroadcastReceiver for ACTION_RECEIVE_MESSAGE: onReceive reads what
// was delivered from the intent's extras and hands it to the overridden callback. A delivered
// notification is first shown through Android's NotificationManager; tapping it comes back here
// as an opened notification. JPushInterface delivers its own results this way, and a run can
// deliver a push by sending the same broadcast.
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    /** The action every delivery to this receiver carries (the app's manifest filters on it). */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    /** What was delivered: one of the TYPE_ values. */
    public static final String EXTRA_TYPE = "cn.jpush.android.TYPE";
    public static final String TYPE_CONNECTED = "connected";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_ALIAS = "alias";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_NOTIFICATION_OPENED = "notification_opened";

    /** boolean, TYPE_CONNECTED. */
    public static final String EXTRA_CONNECTED = "cn.jpush.android.CONNECTED";
    /** String, TYPE_REGISTER. */
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    /** int, String and int, TYPE_ALIAS. */
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ALIAS = "cn.jpush.android.ALIAS";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";
    /** Strings (and an int notification id), TYPE_MESSAGE and the notification types. */
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_CONTENT = "cn.jpush.android.CONTENT";
    /** The extras of a message or notification, a JSON object as text. */
    public static final String EXTRA_EXTRAS = "cn.jpush.android.EXTRAS";

    private static final String CHANNEL_ID = "jpush_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            return;
        }
        switch (type) {
            case TYPE_CONNECTED:
                onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                break;
            case TYPE_REGISTER:
                onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                break;
            case TYPE_ALIAS:
                onAliasOperatorResult(context, new JPushMessage(intent.getIntExtra(EXTRA_SEQUENCE, 0),
                        intent.getStringExtra(EXTRA_ALIAS), intent.getIntExtra(EXTRA_ERROR_CODE, 0)));
                break;
            case TYPE_MESSAGE: {
                CustomMessage message = new CustomMessage();
                message.messageId = intent.getStringExtra(EXTRA_MSG_ID);
                message.title = intent.getStringExtra(EXTRA_TITLE);
                message.message = intent.getStringExtra(EXTRA_CONTENT);
                message.extra = intent.getStringExtra(EXTRA_EXTRAS);
                onMessage(context, message);
                break;
            }
            case TYPE_NOTIFICATION: {
                NotificationMessage message = notificationMessage(intent);
                showNotification(context, message);
                onNotifyMessageArrived(context, message);
                break;
            }
            case TYPE_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, notificationMessage(intent));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notificationMessage(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.msgId = intent.getStringExtra(EXTRA_MSG_ID);
        // Without an id, pushes get one from their message id (or content), so each shows apart.
        String key = message.msgId != null ? message.msgId : String.valueOf(intent.getStringExtra(EXTRA_CONTENT));
        message.notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, key.hashCode());
        message.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
        message.notificationContent = intent.getStringExtra(EXTRA_CONTENT);
        message.notificationExtras = intent.getStringExtra(EXTRA_EXTRAS);
        return message;
    }

    /** Posts the notification; tapping it sends TYPE_NOTIFICATION_OPENED back to this receiver. */
    private void showNotification(Context context, NotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent opened = new Intent(context, getClass())
                .setAction(ACTION_RECEIVE_MESSAGE)
                .putExtra(EXTRA_TYPE, TYPE_NOTIFICATION_OPENED)
                .putExtra(EXTRA_MSG_ID, message.msgId)
                .putExtra(EXTRA_NOTIFICATION_ID, message.notificationId)
                .putExtra(EXTRA_TITLE, message.notificationTitle)
                .putExtra(EXTRA_CONTENT, message.notificationContent)
                .putExtra(EXTRA_EXTRAS, message.notificationExtras);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, message.notificationId, opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getApplicationInfo().icon;
        String title = message.notificationTitle;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title != null && !title.isEmpty() ? title : appName)
                .setContentText(message.notificationContent)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(message.notificationId, builder.build());
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
