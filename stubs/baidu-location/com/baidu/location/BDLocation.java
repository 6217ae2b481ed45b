// Stand-in for the Baidu location SDK (not served by any registry here): one location fix. The
// stand-in LocationClient builds it from Android's LocationManager. Its address is that of the nearest
// place within Places.NEAR metres in the map stand-in's list of named places, its city that of the
// nearest within Places.CITY_REACH metres (each empty when none is that near); the other address
// texts are empty. Without a fix, latitude and longitude are Double.MIN_VALUE and the type is
// TypeCriteriaException.
package com.baidu.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType = TypeCriteriaException;
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private float radius;
    private double altitude;
    private float speed;
    private float direction;
    private int satelliteNumber;
    private String time = "";
    private final int operators = 0;
    private String addrStr = "";
    private final String province = "";
    private String city = "";
    private final String locationDescribe = "";
    private final List<Poi> poiList = new ArrayList<>();

    BDLocation() {
    }

    BDLocation(int locType, double latitude, double longitude, float radius, double altitude,
               float speed, float direction, int satelliteNumber, String time) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.altitude = altitude;
        this.speed = speed;
        this.direction = direction;
        this.satelliteNumber = satelliteNumber;
        this.time = time;
        LatLng point = new LatLng(latitude, longitude);
        List<PoiInfo> near = Places.near(point);
        if (!near.isEmpty()) addrStr = near.get(0).address;
        city = Places.cityOf(point);
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /** The fix time as "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    /** The mobile operator; 0 is unknown. */
    public int getOperators() {
        return operators;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
