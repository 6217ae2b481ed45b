// Stand-in for the Baidu map SDK (not served by any registry here): a change of the map's status,
// made by MapStatusUpdateFactory and applied by BaiduMap.setMapStatus/animateMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
        this.status = status;
        this.bounds = bounds;
    }

    /** The status after this update, from the current one and the map view's size in pixels. */
    MapStatus applyTo(MapStatus current, int viewWidth, int viewHeight) {
        if (bounds != null) {
            return new MapStatus(bounds.getCenter(), fitZoom(current.zoom, viewWidth, viewHeight));
        }
        LatLng target = status.target != null ? status.target : current.target;
        float zoom = Float.isNaN(status.zoom) ? current.zoom : status.zoom;
        return new MapStatus(target, zoom);
    }

    /** The largest zoom at which the bounds fit in the view (the current zoom while the view has no size). */
    private float fitZoom(float currentZoom, int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) return currentZoom;
        double spanX = BaiduMap.worldX(bounds.northeast.longitude) - BaiduMap.worldX(bounds.southwest.longitude);
        double spanY = BaiduMap.worldY(bounds.southwest.latitude) - BaiduMap.worldY(bounds.northeast.latitude);
        double zoom = BaiduMap.MAX_ZOOM;
        if (spanX > 0) zoom = Math.min(zoom, log2(viewWidth / (spanX * BaiduMap.TILE_SIZE)));
        if (spanY > 0) zoom = Math.min(zoom, log2(viewHeight / (spanY * BaiduMap.TILE_SIZE)));
        return (float) Math.max(BaiduMap.MIN_ZOOM, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
