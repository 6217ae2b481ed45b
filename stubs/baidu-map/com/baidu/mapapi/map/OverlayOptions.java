// Stand-in for the Baidu map SDK (not served by any registry here): the description of something
// to add to a BaiduMap; BaiduMap.addOverlay turns it into an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay createOverlay(BaiduMap map);
}
