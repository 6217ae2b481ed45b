// Stand-in for the Baidu map SDK (not served by any registry here): the map controller of a
// MapView. It keeps the overlays, the info window, the status (centre and zoom) and the device
// position it is given, and calls the listeners the app sets: status change when its status is
// set or animated (or the view is dragged), marker, my-location and map click when the view is
// tapped, touch on every touch. Screen positions use the Web Mercator projection around the
// current centre.
package com.baidu.mapapi.map;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;
    static final double TILE_SIZE = 256;
    /** Reason given to onMapStatusChangeStart: the app changed the status. */
    private static final int REASON_DEVELOPER_CHANGE = 3;
    /** Reason given to onMapStatusChangeStart: the user dragged the map. */
    private static final int REASON_GESTURE = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    final List<Overlay> overlays = new ArrayList<>();
    MapStatus status = new MapStatus(null, 12f);
    InfoWindow infoWindow;
    MyLocationData locationData;
    MyLocationConfiguration locationConfiguration;
    boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean showMapPoi = true;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMapStatusChangeListener mapStatusChangeListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
        redraw();
    }

    /** The older spelling of setMyLocationConfiguration. */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        setMyLocationConfiguration(configuration);
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (data != null && myLocationEnabled && locationConfiguration != null
                && locationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(data.latitude, data.longitude)));
        }
        redraw();
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void showMapPoi(boolean show) {
        showMapPoi = show;
    }

    public boolean isShowMapPoi() {
        return showMapPoi;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    /** Moves at once: the listener hears start, change and finish before this returns. */
    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.applyTo(status, mapView.getWidth(), mapView.getHeight());
        statusChangeStart();
        status = next;
        redraw();
        statusChangeEnd();
    }

    /** Moves as an animation: start is heard now, change and finish on the main looper after it. */
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus next = update.applyTo(status, mapView.getWidth(), mapView.getHeight());
        statusChangeStart();
        status = next;
        redraw();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                statusChangeEnd();
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay(this);
        overlays.add(overlay);
        redraw();
        return overlay;
    }

    public List<Overlay> addOverlays(List<? extends OverlayOptions> optionsList) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions options : optionsList) {
            added.add(options.createOverlay(this));
        }
        overlays.addAll(added);
        redraw();
        return added;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        overlays.clear();
        infoWindow = null;
        redraw();
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        redraw();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        redraw();
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        redraw();
    }

    void redraw() {
        mapView.invalidate();
    }

    private void statusChangeStart() {
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChangeStart(status);
            mapStatusChangeListener.onMapStatusChangeStart(status, REASON_DEVELOPER_CHANGE);
        }
    }

    private void statusChangeEnd() {
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChange(status);
            mapStatusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    // ---- projection (Web Mercator, world coordinates 0..1) ----

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, status.zoom);
    }

    private LatLng center() {
        return status.target != null ? status.target : new LatLng(0, 0);
    }

    PointF toScreen(LatLng point, int width, int height) {
        LatLng c = center();
        double s = scale();
        return new PointF((float) (width / 2.0 + (worldX(point.longitude) - worldX(c.longitude)) * s),
                (float) (height / 2.0 + (worldY(point.latitude) - worldY(c.latitude)) * s));
    }

    LatLng fromScreen(float x, float y, int width, int height) {
        LatLng c = center();
        double s = scale();
        double wx = worldX(c.longitude) + (x - width / 2.0) / s;
        double wy = worldY(c.latitude) + (y - height / 2.0) / s;
        double longitude = wx * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(latitude, longitude);
    }

    // ---- touches, from MapView ----

    void onTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
    }

    /** A tap: the info window, then a marker, then the device position, then the map itself. */
    void onTap(float x, float y, MapView view) {
        if (infoWindow != null && infoWindow.listener != null && view.infoWindowHit(x, y)) {
            infoWindow.listener.onInfoWindowClick();
            return;
        }
        if (markerClickListener != null) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                Overlay overlay = overlays.get(i);
                if (overlay instanceof Marker && view.markerHit((Marker) overlay, x, y)) {
                    if (markerClickListener.onMarkerClick((Marker) overlay)) return;
                    break;
                }
            }
        }
        if (myLocationClickListener != null && myLocationEnabled && locationData != null
                && view.myLocationHit(x, y)) {
            if (myLocationClickListener.onMyLocationClick()) return;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y, view.getWidth(), view.getHeight()));
        }
    }

    /** A drag: the centre follows the finger. */
    void onDragStart() {
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChangeStart(status);
            mapStatusChangeListener.onMapStatusChangeStart(status, REASON_GESTURE);
        }
    }

    void onDrag(float dx, float dy, int width, int height) {
        status = new MapStatus(fromScreen(width / 2f - dx, height / 2f - dy, width, height), status.zoom);
        redraw();
        if (mapStatusChangeListener != null) mapStatusChangeListener.onMapStatusChange(status);
    }

    void onDragEnd() {
        if (mapStatusChangeListener != null) mapStatusChangeListener.onMapStatusChangeFinish(status);
    }
}
