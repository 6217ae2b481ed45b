// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// The push API. There is no push server here: init hands out a registration id, and the alias
// and tags are kept in memory. Results and notifications reach the app's JPushMessageReceiver as
// broadcasts (see JPushMessageReceiver for the extras). Local notifications wait on the main
// looper until their broadcast time and are then delivered to that receiver, which shows them.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Local notifications waiting for their time, by notification id. */
    private static final Map<Long, Runnable> scheduled = new HashMap<Long, Runnable>();
    /** Local notifications already delivered, by notification id. */
    private static final Set<Long> shown = new HashSet<Long>();
    private static final Set<String> tags = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static volatile String registrationId;
    private static volatile String alias;

    private JPushInterface() {
    }

    /** Registers this device (once) and reports the registration id and the connection. */
    public static void init(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        deliver(context, new Intent().putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_REGISTER)
                .putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, registrationId));
        deliver(context, new Intent().putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_CONNECTED)
                .putExtra(JPushMessageReceiver.EXTRA_CONNECTED, true));
    }

    /** Replaces the alias; the result reaches onAliasOperatorResult with the same sequence. */
    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        deliver(context, new Intent().putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_ALIAS)
                .putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence)
                .putExtra(JPushMessageReceiver.EXTRA_ALIAS, alias)
                .putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0));
    }

    public static void cleanTags(Context context, int sequence) {
        tags.clear();
    }

    /** Replaces the tags. */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        synchronized (JPushInterface.tags) {
            JPushInterface.tags.clear();
            JPushInterface.tags.addAll(tags);
        }
    }

    /**
     * The tags that may be set: non-empty, at most 40 characters, made of letters, digits and
     * _!@#$&*+=.| only. Order is kept.
     */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<String>();
        if (tags == null) {
            return valid;
        }
        for (String tag : tags) {
            if (tag != null && tag.matches("[\\p{L}\\p{N}_!@#$&*+=.|]{1,40}")) {
                valid.add(tag);
            }
        }
        return valid;
    }

    /**
     * Shows the notification at its broadcast time (at once if that has passed). A notification
     * with the id of one still waiting replaces it.
     */
    public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
        final Context app = context.getApplicationContext();
        final long id = notification.getNotificationId();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                synchronized (scheduled) {
                    if (scheduled.get(id) != this) {
                        return;
                    }
                    scheduled.remove(id);
                    shown.add(id);
                }
                deliver(app, new Intent().putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_NOTIFICATION)
                        .putExtra(JPushMessageReceiver.EXTRA_MSG_ID, String.valueOf(id))
                        .putExtra(JPushMessageReceiver.EXTRA_NOTIFICATION_ID, (int) id)
                        .putExtra(JPushMessageReceiver.EXTRA_CONTENT, notification.getContent())
                        .putExtra(JPushMessageReceiver.EXTRA_EXTRAS, notification.getExtras()));
            }
        };
        synchronized (scheduled) {
            Runnable earlier = scheduled.put(id, show);
            if (earlier != null) {
                handler.removeCallbacks(earlier);
            }
        }
        handler.postDelayed(show, Math.max(0L, notification.getBroadcastTime() - System.currentTimeMillis()));
    }

    /** Drops the local notifications still waiting and removes the shown ones. */
    public static void clearLocalNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (scheduled) {
            for (Runnable waiting : scheduled.values()) {
                handler.removeCallbacks(waiting);
            }
            scheduled.clear();
            for (Long id : shown) {
                manager.cancel((int) id.longValue());
            }
            shown.clear();
        }
    }

    private static void deliver(Context context, Intent intent) {
        intent.setAction(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
