/*
 * Turns the level and scale extras of each battery broadcast into a whole-number percentage string
 * and stores it in DeviceHelper.
 */
package com.talvidor.crmv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvidor.crmv.helper.DeviceHelper;

public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getExtras().getInt("level");
        int scale = intent.getExtras().getInt("scale");
        // Multiplying first keeps precision under integer division: level 45 and scale 50 give
        // 4500 / 50 = 90.
        int cLevel = level * 100 / scale;
        String batteryPercent = "" + cLevel;
        DeviceHelper.INSTANCE.setBatteryPercent(batteryPercent);
    }
}
