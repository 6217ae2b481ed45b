// Stand-in for the Baidu search SDK (not served by any registry here): a planned biking route, as
// its BikingSteps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class BikingRouteLine extends RouteLine<BikingRouteLine.BikingStep> {
    public static class BikingStep extends RouteStep {
        public BikingStep(RouteNode entrance, String instructions) {
            super(entrance, instructions);
        }
    }

    public BikingRouteLine(List<BikingStep> allStep) {
        super(allStep);
    }
}
