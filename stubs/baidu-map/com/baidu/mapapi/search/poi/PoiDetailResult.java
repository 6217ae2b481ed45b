// Stand-in for the Baidu search SDK (not served by any registry here): the answer to the details of one POI.
// The stand-in PoiSearch makes only city keyword searches, so none is ever delivered.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    public PoiDetailResult(ERRORNO error) {
        super(error);
    }
}
