/*
 * Detects which of three external navigation apps are installed and launches the chosen one with a
 * route to a destination. hasMap filters the package names from mapsList through isInstallApk.
 * goNav dispatches on the display names GAODE_MAP, BAIDU_MAP and TENCENT_MAP to a method that puts
 * the URI-encoded destination name and coordinates into an app-specific URI and starts it. Only
 * the BAIDU_MAP path converts the coordinates first, through gaoDeToBaidu.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapNavUtils {
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";// 高德地图包名
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";// 百度地图包名
    public static final String PN_TENCENT_MAP = "com.tencent.map";// 腾讯地图包名
    public static final String GAODE_MAP = "高德地图";
    public static final String BAIDU_MAP = "百度地图";
    public static final String TENCENT_MAP = "腾讯地图";

    public static boolean isGdMapInstalled(Context context) {
        return isInstallApk(context, PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled(Context context) {
        return isInstallApk(context, PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled(Context context) {
        return isInstallApk(context, PN_TENCENT_MAP);
    }

    /**
     * 启动获取到的地图应用
     * @param name 地址
     * @param lat 纬度
     * @param lon 经度
     * @param mapName 地图名称
     * @param context
     */
    public static void goNav(String name, double lat, double lon, String mapName, Context context) {
        // mapName must be non-null, and it is compared with the display names, not the package
        // names; a name matching none of the three launches nothing.
        if (mapName.equals(GAODE_MAP)) { //高德地图
            goGaodeMap(context, lat, lon, name);
        } else if (mapName.equals(BAIDU_MAP)) { //百度地图
            goBaiduMap(context, lat, lon, name);
        } else if (mapName.equals(TENCENT_MAP)) { //腾讯地图
            goTencentMap(context, lat, lon, name);
        }
    }
    /**
     * 判断是否安装目标应用
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    public static boolean isInstallApk(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Scans the whole installed-package list linearly; flag 0 requests no extra package
        // details.
        List<PackageInfo> info = manager.getInstalledPackages(0);
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    public static List<String> mapsList(){
        List<String> list=new ArrayList();
        list.add(PN_GAODE_MAP);
        list.add(PN_BAIDU_MAP);
        list.add(PN_TENCENT_MAP);
        return list;
    }
    /**
     * 百度地图无法解析高德经、纬度，百度经纬度通过百度地图坐标拾取器（http://api.map.baidu.com/lbsapi/getpoint/index.html）获取
     *
     * @param gaodeLng
     * @param gaodeLat
     * @return
     */

    public static double[] gaoDeToBaidu(double gaodeLng, double gaodeLat) {
        // Works in polar form: the radius z and angle theta of the input point each get a small
        // position-dependent perturbation, then the point is converted back and shifted by fixed
        // offsets. Arguments are longitude first, and the result is {lng, lat}.
        double x_pi = Math.PI * 3000.0 / 180.0;
        double[] baidu = new double[2];
        double z = Math.sqrt(gaodeLng * gaodeLng + gaodeLat * gaodeLat) + 0.00002
                * Math.sin(gaodeLat * x_pi);
        double theta = Math.atan2(gaodeLat, gaodeLng) + 0.000003 * Math.cos(gaodeLng * x_pi);
        baidu[0] = z * Math.cos(theta) + 0.0065;// bd_lng
        baidu[1] = z * Math.sin(theta) + 0.006;// bd_lat
        return baidu;
    }
    public static List<String> hasMap(Context context){
        // Returns matching package names in mapsList order, not the display names goNav expects,
        // so callers must map between the two; an empty list means none is installed.
        List<String> list=mapsList();
        List<String> mList=new ArrayList();
        for(int i=0;i<list.size();i++){
            if(isInstallApk(context,list.get(i))){
                mList.add(list.get(i));
            }
        }
        return mList;
    }



    /*调起高德地图导航功能*/
    public static void goGaodeMap(Context context, double lat, double lon, String name) {
        Intent intent = null;
        try {
            // Coordinates are passed unchanged as dlat and dlon and only the name is URI-encoded;
            // a URI that fails to parse is logged, not thrown.
            intent=Intent.getIntent("amapuri://route/plan/?sid=&dname="+Uri.encode(name)+"&dlat="+lat+"&dlon="+lon+"&dev=0&t=0");
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }

    /* 调起百度地图导航功能 */
    public static void goBaiduMap(Context context, double lat, double lon, String name) {
        Intent intent = null;
        // The converted pair comes back as {lng, lat}, so doubles[1] is written first as the
        // latitude of the destination.
        double[] doubles = gaoDeToBaidu(lon, lat);
        try {
            // The #Intent;scheme=...;package=...;end suffix is parsed by Intent.getIntent into the
            // intent's scheme and target package.
            intent = Intent.getIntent("intent://map/direction?destination=latlng:"+doubles[1]+","+doubles[0]+"|name:"+Uri.encode(name)+"&region="+ "&" +
                    "src=#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }

    /*调起腾讯地图导航功能*/
    public static void goTencentMap(Context context, double lat, double lon, String name) {
        Intent intent = null;
        try {
              intent =
                      Intent.getIntent("qqmap://map/routeplan?type=drive&policy=0&referer=exampleapp&to="+Uri.encode(name)+"&tocoord="+lat+","+lon);
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }
}
