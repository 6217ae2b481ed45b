// Stand-in for the Baidu search SDK (not served by any registry here): reverse geocoding from the
// stand-in's list of named places (Places). A reverse geocode answers, on the main looper, with the
// point asked about, the address of the nearest listed place within Places.NEAR metres and those
// places as the nearby ones, nearest first, and the city of the nearest listed place within
// Places.CITY_REACH metres. With none within NEAR, the address is empty and the one nearby place is
// the point itself, with no name or address but with that city (callers that take a place or the city
// from the nearby list still get the point and its city). An option without a point is refused (false, no answer).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so an answer still on its way reaches no one. */
    public void destroy() {
        listener = null;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) return false;
        List<PoiInfo> nearby = Places.near(option.location);
        PoiInfo nearest = nearby.isEmpty() ? null : nearby.get(0);
        String city = Places.cityOf(option.location);
        if (nearest == null) {
            PoiInfo point = new PoiInfo();
            point.name = "";
            point.address = "";
            point.city = city;
            point.location = option.location;
            nearby.add(point);
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, option.location,
                nearest == null ? "" : nearest.address,
                new ReverseGeoCodeResult.AddressComponent("", city), "", nearby);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }
}
