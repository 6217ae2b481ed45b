// Stand-in for the Baidu search SDK (not served by any registry here): a planned route, as its
// steps in order.
package com.baidu.mapapi.search.core;

import java.util.List;

public class RouteLine<T extends RouteStep> {
    private final List<T> allStep;

    public RouteLine(List<T> allStep) {
        this.allStep = allStep;
    }

    public List<T> getAllStep() {
        return allStep;
    }
}
