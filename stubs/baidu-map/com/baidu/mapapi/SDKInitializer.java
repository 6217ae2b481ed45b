// Stand-in for the Baidu map SDK (not served by any registry here): SDK start-up. It records the
// application context and the chosen coordinate type; the stand-in map needs no licence check.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context applicationContext;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
