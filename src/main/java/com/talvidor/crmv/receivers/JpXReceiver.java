/*
 * Handles JPush push events for the app. When a notification arrives, processReceivedNotification
 * plays a sound and vibrates according to the account or stored settings. Most module ids then
 * raise a launcher badge counter kept under "BagerNum" in the "GG_BadgerNum" preferences. When a
 * notification is tapped, processOpenedNotification brings an existing task of this app to the
 * front and routes by the extras' moduleId to an attendance, bulletin, launch or record-detail
 * screen; when no such task is found, it starts LaunchActivity with the extras. Detail screens
 * open through nested callbacks: module load, then data request, then a mark-as-read call.
 */
package com.talvidor.crmv.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import com.talvidor.crmv.dataModels.ModuleModel;
import com.talvidor.crmv.helper.BadgerManager;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.NotifyHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.StoreHelper;
import com.talvidor.crmv.helper.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public class JpXReceiver extends JPushMessageReceiver {
    public static final String TAG = "JpushReceiver";

    /**
     * Connection state, registration id, alias results and, further down, custom messages are only
     * passed to super and logged; no app state changes.
     */
    @Override
    public void onConnected(Context context, boolean b) {
        super.onConnected(context, b);
        Log.e(TAG, "onConnected");
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        Log.e(TAG, "onRegister");
    }


    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.e(TAG, "onAliasOperatorResult");
    }

    /**
     * Arrival handler: the extras are parsed to JSON when present, sound and vibration come first,
     * and the badge update happens only when the extras parsed.
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        Log.e(TAG, "onNotifyMessageArrived");
        JSONObject jsonObject = null;
        String extras = notificationMessage.notificationExtras;
        if (extras != null) {
            jsonObject = JSONHelper.INSTANCE.toJSONObject(extras);
        }
        // Called even with null extras; processReceivedNotification returns at once in that case,
        // so no sound plays.
        processReceivedNotification(context, jsonObject);
        if (jsonObject == null) {
            return;
        }
        String moduleId = JSONHelper.INSTANCE.parseString(jsonObject, "moduleId");
        // attendance, atdModel and bulletin leave the badge untouched; my_task_wf and every other
        // module id fall into the two identical counter branches below.
        if (moduleId.equals("attendance")) {
        } else if (moduleId.equals("atdModel")) {

        } else if (moduleId.equals("bulletin")) {

        } else if (moduleId.equals("my_task_wf")) {
            //待办消息角标处理--S
            SharedPreferences sharedPreference = context.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE);
            // Read, add one, show and write back: a stored count of 3 shows badge 4 and saves 4,
            // and with no stored value the first notification shows 1.
            int i = sharedPreference.getInt("BagerNum", 0);
            i += 1;
            BadgerManager.setBadgeNum1(context, i);

            SharedPreferences.Editor sharedata = context
                    .getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit();
            sharedata.putInt("BagerNum", i);
            // commit stores the count before returning, so the next arrival reads it from this
            // same file and key.
            sharedata.commit();
            //待办消息角标处理--E
        } else {
            //消息角标处理--S
            SharedPreferences sharedPreference = context.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE);
            // Same counting as the my_task_wf branch on the same key, so both kinds of message add
            // to one badge number.
            int i = sharedPreference.getInt("BagerNum", 0);
            i += 1;
            BadgerManager.setBadgeNum1(context, i);

            SharedPreferences.Editor sharedata = context
                    .getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit();
            sharedata.putInt("BagerNum", i);
            sharedata.commit();
            //消息角标处理--E
        }
    }

    /**
     * Tap handler: only the extras matter for routing, and null extras leave
     * processOpenedNotification with nothing to do.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        Log.e(TAG, "onNotifyMessageOpened");
        String title = notificationMessage.notificationContent;
        String extras = notificationMessage.notificationExtras;
        JSONObject extrasJson = null;
        if (extras != null) {
            extrasJson = JSONHelper.INSTANCE.toJSONObject(extras);
        }
        processOpenedNotification(context, extrasJson);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        Log.e(TAG, "onMessage");
    }

    /**
     * atdModel notifications obey two separate account switches, voice and shock. Any other module
     * uses the single force-notice preference for both the sound and the vibration.
     */
    private void processReceivedNotification(Context context, JSONObject recordData) {
        if (recordData == null) {
            return;
        }
        String moduleId = JSONHelper.INSTANCE.parseString(recordData, "moduleId");

        if ("atdModel".equals(moduleId)) {
            if (LoginHelper.INSTANCE.getAccountModel().getAtdVoice()) {
                receiveWorkAttendance(context, com.talvidor.crmv.R.raw.work_attendance_notify);
            }
            if (LoginHelper.INSTANCE.getAccountModel().getAtdShock()) {
                DeviceHelper.INSTANCE.startVibrator(context);
            }
        } else {
            if (SharedPreferencesHelper.INSTANCE.getForceNotice(context)) {
                receiveWorkAttendance(context, com.talvidor.crmv.R.raw.normal_notify);
                DeviceHelper.INSTANCE.startVibrator(context);
            }
        }
    }

    /**
     * Looks through up to 100 running tasks for one whose top activity belongs to this package.
     * The first match is moved to the front and routed; otherwise the fallback at the end starts
     * the app fresh.
     */
    private void processOpenedNotification(Context context, JSONObject recordData) {
        if (recordData == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : taskInfoList) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(info.id, 0);
                String moduleId = JSONHelper.INSTANCE.parseString(recordData, "moduleId");
                // Routing by moduleId: attendance and atdModel open their attendance screens, and
                // bulletin goes through the readers request. my_task_wf and an empty id go to
                // LaunchActivity, but only my_task_wf passes the extras along as jpush_message.
                // Anything else opens the record detail.
                if (moduleId.equals("attendance")) {
                    Intent intent = new Intent(context, AttendenceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (moduleId.equals("atdModel")) {
                    openWorkAttendance(context);
                } else if (moduleId.equals("bulletin")) {
                    openBulletinReaders(context, recordData);
                } else if (moduleId.equals("my_task_wf")) {

                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.putExtra("jpush_message", recordData.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (moduleId.equals("")) {
                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    openNotifyMessage(context, recordData);
                }
                // Returning here keeps the fallback launch below from also running after a match.
                return;
            }
        }

        // No task of this app was found, so LaunchActivity starts with the whole extras JSON as a
        // string under jpush_message, for every module id.
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("jpush_message", recordData.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Plays a raw sound once; the completion listener releases the player so each call's
     * MediaPlayer frees itself after playback.
     */
    private void receiveWorkAttendance(Context context, int resId) {
        MediaPlayer mp = MediaPlayer.create(context, resId);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    private void openWorkAttendance(Context context) {
        Intent intent = new Intent(context, WorkAttendanceActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context, not
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Resolves the reader record for a bulletin. After the bulletin_readers module is obtained, it
     * posts the notification's objectId as bulletin to the bulletinReaders record URL, opens the
     * first returned row in FormActivity, and then marks that reader row read.
     */
    private void openBulletinReaders(Context context, JSONObject recordData) {
        final String objectId = JSONHelper.INSTANCE.parseString(recordData, "objectId");
        ModuleHelper.INSTANCE.getModule(context, "bulletin_readers", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                String url = UrlHelper.INSTANCE.getRecordUrl("bulletinReaders", "");
                Map<String, String> postValues = new HashMap<>();
                postValues.put("bulletin", objectId);
                HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, postValues, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                        // Only the first row of data is used; when there is no first row, an empty
                        // object stands in, so the form still opens with no values.
                        JSONObject recordData = JSONHelper.INSTANCE.parseJSONArray(jsonObject, "data").optJSONObject(0);
                        if (recordData == null) {
                            recordData = new JSONObject();
                        }

                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", "bulletin_readers");
                        intent.putExtra("VIEW_ID", "bulletinReadersMView");
                        intent.putExtra("FORM_VALUES", recordData.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        // The read mark uses the reader row's own id, not the bulletin objectId
                        // from the notification.
                        final String bulletinReadersId = JSONHelper.INSTANCE.parseString(recordData, "id");
                        // The success flag is ignored; nothing is done after marking read.
                        NotifyHelper.INSTANCE.bulletinToRead(bulletinReadersId, new Function1<Boolean, Unit>() {

                            @Override
                            public Unit invoke(Boolean aBoolean) {
                                return null;
                            }
                        });

                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * 打开通知对应记录的详情页，并将通知标记为已读
     */
    private void openNotifyMessage(Context context, JSONObject extras) {
        // The extras supply three values: moduleId picks the module, objectId the record to load,
        // and id the notification itself to mark read.
        final String moduleId = JSONHelper.INSTANCE.parseString(extras, "moduleId");
        final String moduleHumpId = ModuleHelper.INSTANCE.getSmallHumpModuleId(moduleId);
        final String objectId = JSONHelper.INSTANCE.parseString(extras, "objectId");
        final String id = JSONHelper.INSTANCE.parseString(extras, "id");

        ModuleHelper.INSTANCE.getModule(context, moduleId, new Function1<ModuleModel, Unit>() {

            @Override
            public Unit invoke(ModuleModel moduleModel) {

                // The record load starts only inside the module callback, and the screen opens
                // only in the load callback, so both must invoke their callbacks for anything to
                // show.
                StoreHelper.INSTANCE.loadDataById(moduleId, objectId, new Function2<Boolean, JSONObject, Unit>() {

                    @Override
                    public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", moduleId);
                        // The view id follows the same pattern as the fixed bulletinReadersMView:
                        // the converted module id plus MView.
                        intent.putExtra("VIEW_ID", moduleHumpId + "MView");
                        // aBoolean is not checked; the loaded JSON is passed as form values
                        // whatever the load reported.
                        intent.putExtra("FORM_VALUES", jsonObject.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        ArrayList<String> ids = new ArrayList<>();
                        // notifyToRead takes a list, and here it holds just this notification's
                        // id.
                        ids.add(id);
                        NotifyHelper.INSTANCE.notifyToRead(ids, new Function1<Boolean, Unit>() {

                            @Override
                            public Unit invoke(Boolean aBoolean) {
                                return null;
                            }
                        });

                        return null;
                    }
                });

                return null;
            }
        });
    }
}
