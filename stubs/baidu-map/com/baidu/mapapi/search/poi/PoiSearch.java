// Stand-in for the Baidu search SDK (not served by any registry here): POI keyword search in a city,
// from the stand-in's list of named places (Places). A search answers, on the main looper, with the
// listed places of the city whose name or address holds the keyword, at most a page's capacity of
// them; with none, RESULT_NOT_FOUND and no POIs.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so an answer still on its way reaches no one. */
    public void destroy() {
        listener = null;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = Places.find(option.city, option.keyword);
        int capacity = Math.max(1, option.pageCapacity);
        final PoiResult result = found.isEmpty() ? new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, 0)
                : new PoiResult(SearchResult.ERRORNO.NO_ERROR, found.subList(0, Math.min(capacity, found.size())),
                        (found.size() + capacity - 1) / capacity);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetPoiResult(result);
            }
        });
        return true;
    }
}
