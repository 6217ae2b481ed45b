// Stand-in for the Baidu search SDK (not served by any registry here): the answer to a cross-city public transport route search.
// The stand-in RoutePlanSearch makes no such searches, so none is ever delivered.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
    public MassTransitRouteResult(ERRORNO error) {
        super(error);
    }
}
