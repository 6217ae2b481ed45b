/*
 * Starts and stops one shared LocationClient held in a static field; each start first stops and
 * discards the previous client, so only the most recent listener is attached. The options ask for
 * GPS, all address data, bd09ll coordinates, high-accuracy mode and a timeout of 10000.
 */
package com.talvidor.crmv.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.geocode.GeoCoder;

public class LocationUtil {
    public static final String TAG = "LocationUtil";
    private static LocationClient locationClient;

    private static GeoCoder geoCoder;

    /**
     * 启动定位
     *
     * @param context
     * @param listener 继承BDLocationListener并重写onReceiveLocation方法
     */
    public static void startLocation(Context context, BDLocationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("invalid listener: " + listener);
        }
        // The static field is overwritten on the next line, so any client from an earlier call
        // must be stopped here first.
        stopLocation();
        locationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");//地址类型
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.SetIgnoreCacheException(true);
        option.setTimeOut(10000);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(listener);
        locationClient.start();
        if(NetworkUtil.isNetworkConnected(context))
            locationClient.requestLocation();
        else
            locationClient.requestLocation();
    }

    /**
     * 推荐使用该方法结束百度定位接口
     */
    public static void stopLocation() {
        if (locationClient != null) {
            locationClient.stop();
            // Clearing the field makes repeated stopLocation calls harmless and lets the next
            // startLocation build a fresh client.
            locationClient = null;
        }
    }

    protected void onDestroy() {
        // 退出时销毁定位
        if (locationClient != null && locationClient.isStarted()) {
            // Unlike stopLocation, this only stops a client that reports it has started.
            locationClient.stop();
            locationClient = null;
        }
    }
}
