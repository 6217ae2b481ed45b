// Stand-in for the Baidu search SDK (not served by any registry here): the answer to an address
// search. The stand-in GeoCoder makes no address searches, so none is ever delivered.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    public GeoCodeResult(ERRORNO error) {
        super(error);
    }
}
