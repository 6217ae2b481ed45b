// Stand-in for the Baidu search SDK (not served by any registry here): reverse geocoding. There is
// no address server here, so a reverse geocode answers, on the main looper, with the point asked
// about, an empty address and one nearby place: the point itself, with no name, address or city
// (callers that take a place from the nearby list still get the point). An option without a point
// is refused (false, no answer).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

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

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) return false;
        PoiInfo point = new PoiInfo();
        point.name = "";
        point.address = "";
        point.city = "";
        point.location = option.location;
        ArrayList<PoiInfo> nearby = new ArrayList<>();
        nearby.add(point);
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR,
                option.location, "", new ReverseGeoCodeResult.AddressComponent("", ""), "", nearby);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }
}
