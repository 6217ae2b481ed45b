// Stand-in for the Baidu map SDK (not served by any registry here): a point of interest of the
// base map. The stand-in map draws no base map, so it reports no POI taps.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final LatLng position;

    public MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
