// Stand-in for the Baidu search SDK (not served by any registry here): route planning. There is
// no route server here: each search (driving, transit, walking, biking) answers, on the main looper,
// with the straight route from its start through each pass-by point (driving only) to its end, one
// step entered at each point; a request without a start or an end answers RESULT_NOT_FOUND with no
// route lines.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePlanSearch {
    /** Makes one step of a route line, entered at a point. */
    private interface StepMaker<T extends RouteStep> {
        T step(RouteNode entrance, String instructions);
    }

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
        List<DrivingRouteLine.DrivingStep> steps = steps(option.from, option.passBy, option.to, "drive", DrivingRouteLine.DrivingStep::new);
        final DrivingRouteResult result = steps == null ? new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, Collections.singletonList(new DrivingRouteLine(steps)));
        answer(() -> listener.onGetDrivingRouteResult(result));
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        List<TransitRouteLine.TransitStep> steps = steps(option.from, null, option.to, "ride", TransitRouteLine.TransitStep::new);
        final TransitRouteResult result = steps == null ? new TransitRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new TransitRouteResult(SearchResult.ERRORNO.NO_ERROR, Collections.singletonList(new TransitRouteLine(steps)));
        answer(() -> listener.onGetTransitRouteResult(result));
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        List<WalkingRouteLine.WalkingStep> steps = steps(option.from, null, option.to, "walk", WalkingRouteLine.WalkingStep::new);
        final WalkingRouteResult result = steps == null ? new WalkingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new WalkingRouteResult(SearchResult.ERRORNO.NO_ERROR, Collections.singletonList(new WalkingRouteLine(steps)));
        answer(() -> listener.onGetWalkingRouteResult(result));
        return true;
    }

    public boolean bikingSearch(BikingRoutePlanOption option) {
        List<BikingRouteLine.BikingStep> steps = steps(option.from, null, option.to, "cycle", BikingRouteLine.BikingStep::new);
        final BikingRouteResult result = steps == null ? new BikingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new BikingRouteResult(SearchResult.ERRORNO.NO_ERROR, Collections.singletonList(new BikingRouteLine(steps)));
        answer(() -> listener.onGetBikingRouteResult(result));
        return true;
    }

    /** Drops the listener; answers still pending are then not delivered. */
    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** The straight route's steps from [from] through [passBy] to [to]; null without a start or an end. */
    private static <T extends RouteStep> List<T> steps(PlanNode from, List<PlanNode> passBy, PlanNode to, String verb, StepMaker<T> maker) {
        if (from == null || to == null) return null;
        List<PlanNode> nodes = new ArrayList<>();
        nodes.add(from);
        if (passBy != null) nodes.addAll(passBy);
        nodes.add(to);
        List<T> steps = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            steps.add(maker.step(new RouteNode(nodes.get(i).location),
                    i == nodes.size() - 1 ? "arrive" : verb + " to point " + (i + 1)));
        }
        return steps;
    }

    /** Hands an answer to the listener on the main looper. */
    private void answer(final Runnable deliver) {
        mainHandler.post(() -> {
            if (listener != null) deliver.run();
        });
    }
}
