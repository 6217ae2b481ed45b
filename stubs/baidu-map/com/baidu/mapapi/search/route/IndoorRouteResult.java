// Stand-in for the Baidu search SDK (not served by any registry here): the answer to an indoor route search.
// The stand-in RoutePlanSearch makes no such searches, so none is ever delivered.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class IndoorRouteResult extends SearchResult {
    public IndoorRouteResult(ERRORNO error) {
        super(error);
    }
}
