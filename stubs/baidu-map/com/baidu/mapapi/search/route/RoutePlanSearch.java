// Stand-in for the Baidu search SDK (not served by any registry here): route planning. There is
// no route server here: a driving search answers, on the main looper, with the straight route from
// its start through each pass-by point to its end (one step entered at each point); the other
// searches answer with RESULT_NOT_FOUND and no route lines.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePlanSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result;
        if (option.from == null || option.to == null) {
            result = new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        } else {
            List<PlanNode> nodes = new ArrayList<>();
            nodes.add(option.from);
            if (option.passBy != null) nodes.addAll(option.passBy);
            nodes.add(option.to);
            List<DrivingRouteLine.DrivingStep> steps = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                steps.add(new DrivingRouteLine.DrivingStep(new RouteNode(nodes.get(i).location),
                        i == nodes.size() - 1 ? "arrive" : "drive to point " + (i + 1)));
            }
            result = new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR,
                    Collections.singletonList(new DrivingRouteLine(steps)));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        final TransitRouteResult result = new TransitRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetTransitRouteResult(result);
            }
        });
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetWalkingRouteResult(result);
            }
        });
        return true;
    }

    public boolean bikingSearch(BikingRoutePlanOption option) {
        final BikingRouteResult result = new BikingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetBikingRouteResult(result);
            }
        });
        return true;
    }

    /** Drops the listener; answers still pending are then not delivered. */
    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
