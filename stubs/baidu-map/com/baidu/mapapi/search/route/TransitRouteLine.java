// Stand-in for the Baidu search SDK (not served by any registry here): a planned transit route, as
// its TransitSteps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {
    public static class TransitStep extends RouteStep {
        public TransitStep(RouteNode entrance, String instructions) {
            super(entrance, instructions);
        }
    }

    public TransitRouteLine(List<TransitStep> allStep) {
        super(allStep);
    }
}
