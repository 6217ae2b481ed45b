// The Baidu map stand-in's own place data (not a class of the SDK): the small list of named places
// that its address and place searches answer from, as the map service answers from its own data.
// GeoCoder and the location stand-in name the listed places within NEAR metres of a point and the city
// of the nearest within CITY_REACH metres; PoiSearch finds the listed places of a city whose name or
// address holds a keyword.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Places {
    /** How near a listed place must be to a point to name its address, in metres. */
    public static final double NEAR = 300;
    /** How near a listed place must be to a point to name its city, in metres. */
    public static final double CITY_REACH = 50000;

    /** Name, address, city, latitude, longitude. */
    private static final Object[][] LIST = {
            {"Nanjing Road Department Store", "88 Nanjing Road, Huangpu", "Shanghai", 31.2330, 121.4760},
            {"Nanjing Road Metro Station", "300 Nanjing Road, Huangpu", "Shanghai", 31.2352, 121.4718},
            {"People's Square", "120 Xizang Middle Road, Huangpu", "Shanghai", 31.2300, 121.4740},
            {"Bund Quay Ferry Pier", "5 Bund Quay, Huangpu", "Shanghai", 31.2450, 121.4900},
            {"Pudong Avenue Market", "200 Pudong Avenue, Pudong", "Shanghai", 31.3500, 121.6000},
            {"Ningbo Harbour Office", "12 Zhongshan Road, Haishu", "Ningbo", 29.8700, 121.5500},
            {"Nanjing Road Tea House", "9 Nanjing Road, Jiangbei", "Ningbo", 29.8890, 121.5540},
    };

    private Places() {
    }

    /** The listed places within NEAR metres of [point], nearest first. */
    public static List<PoiInfo> near(final LatLng point) {
        List<PoiInfo> found = new ArrayList<>();
        for (Object[] place : LIST) {
            PoiInfo info = info(place);
            if (DistanceUtil.getDistance(point, info.location) <= NEAR) found.add(info);
        }
        found.sort(Comparator.comparingDouble(info -> DistanceUtil.getDistance(point, info.location)));
        return found;
    }

    /** The city of the listed place nearest to [point] within CITY_REACH metres; "" when none is. */
    public static String cityOf(LatLng point) {
        String city = "";
        double nearest = CITY_REACH;
        for (Object[] place : LIST) {
            PoiInfo info = info(place);
            double distance = DistanceUtil.getDistance(point, info.location);
            if (distance <= nearest) {
                nearest = distance;
                city = info.city;
            }
        }
        return city;
    }

    /** The listed places in [city] whose name or address holds [keyword], case ignored, in list order. */
    public static List<PoiInfo> find(String city, String keyword) {
        List<PoiInfo> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (Object[] place : LIST) {
            PoiInfo info = info(place);
            if (!key.isEmpty() && info.city.equalsIgnoreCase(city == null ? "" : city.trim())
                    && (info.name + "\n" + info.address).toLowerCase(Locale.ROOT).contains(key)) {
                found.add(info);
            }
        }
        return found;
    }

    private static PoiInfo info(Object[] place) {
        PoiInfo info = new PoiInfo();
        info.name = (String) place[0];
        info.address = (String) place[1];
        info.city = (String) place[2];
        info.location = new LatLng((Double) place[3], (Double) place[4]);
        return info;
    }
}
