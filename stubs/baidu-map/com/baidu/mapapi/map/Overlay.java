// Stand-in for the Baidu map SDK (not served by any registry here): something drawn on a
// BaiduMap (a marker or a polyline), kept by the map until it is removed or the map is cleared.
package com.baidu.mapapi.map;

public class Overlay {
    final BaiduMap map;
    final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
