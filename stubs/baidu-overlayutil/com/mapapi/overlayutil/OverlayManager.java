// Stand-in for Baidu's overlay util (com.mapapi.overlayutil, not served by any registry here): a
// group of overlays put on a BaiduMap together. Subclasses give the overlay options; this class
// adds them to the map, removes them, and zooms the map to show them all. As a marker click
// listener it consumes clicks on its own markers.
package com.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
    protected final BaiduMap baiduMap;
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<LatLng> points = new ArrayList<>();

    public OverlayManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    /** What this group puts on the map. */
    public abstract List<OverlayOptions> getOverlayOptions();

    public void addToMap() {
        if (baiduMap == null) return;
        removeFromMap();
        List<OverlayOptions> options = getOverlayOptions();
        overlays.addAll(baiduMap.addOverlays(options));
        points.clear();
        points.addAll(pointsOf(options));
    }

    public void removeFromMap() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        overlays.clear();
    }

    public void zoomToSpan() {
        if (baiduMap == null || points.isEmpty()) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return overlays.contains(marker);
    }

    /** The polyline through a route's step entrances, with start and terminal markers. */
    static List<OverlayOptions> routeOptions(RouteLine<? extends RouteStep> route,
                                             BitmapDescriptor startMarker, BitmapDescriptor terminalMarker) {
        List<OverlayOptions> options = new ArrayList<>();
        if (route == null || route.getAllStep() == null) return options;
        List<LatLng> line = new ArrayList<>();
        for (RouteStep step : route.getAllStep()) {
            if (step.getEntrance() != null && step.getEntrance().getLocation() != null) {
                line.add(step.getEntrance().getLocation());
            }
        }
        if (line.isEmpty()) return options;
        if (line.size() > 1) {
            options.add(new PolylineOptions().points(line).width(10));
        }
        options.add(new MarkerOptions().position(line.get(0)).icon(startMarker));
        options.add(new MarkerOptions().position(line.get(line.size() - 1)).icon(terminalMarker));
        return options;
    }

    private static List<LatLng> pointsOf(List<OverlayOptions> options) {
        List<LatLng> result = new ArrayList<>();
        for (OverlayOptions option : options) {
            if (option instanceof PolylineOptions) {
                result.addAll(((PolylineOptions) option).getPoints());
            } else if (option instanceof MarkerOptions) {
                result.add(((MarkerOptions) option).getPosition());
            }
        }
        return result;
    }
}
