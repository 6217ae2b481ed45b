/*
 * Keeps a process-wide list of activities that callers add and remove through the single instance,
 * created when the class loads.
 */
package com.talvidor.crmv.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 已打开 Activity 的记录（单例）
 */
public class ExitAppUtils {

    private static final ExitAppUtils instance = new ExitAppUtils();

    /**
     * Each activity stays in the list until delActivity removes it. Adding the same activity twice
     * stores it twice, and one delActivity removes only one copy.
     */
    private final List<Activity> activityList = new LinkedList<>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void delActivity(Activity activity) {
        activityList.remove(activity);
    }
}
