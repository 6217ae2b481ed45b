// Stand-in for the Baidu map SDK (not served by any registry here): the map view. It holds its
// BaiduMap and draws what the map keeps (no base map: a plain background, the polylines, the
// markers, the device position and the info window) around the map's centre and zoom. A tap is
// reported to the map's click listeners, a drag moves the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends View {
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Nothing to resume: the stand-in draws only in onDraw. */
    public void onResume() {
        invalidate();
    }

    /** Nothing to pause: the stand-in has no drawing thread. */
    public void onPause() {
    }

    /** Drops what the map holds. */
    public void onDestroy() {
        // Only the overlays and the info window are dropped, and the view and its map stay usable;
        // the real view also releases its renderer, after which the map is not meant to be used.
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(Color.rgb(232, 238, 240));
        for (Overlay overlay : map.overlays) {
            if (overlay.options instanceof PolylineOptions) {
                drawPolyline(canvas, (PolylineOptions) overlay.options, width, height);
            }
        }
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Marker) {
                drawMarker(canvas, (Marker) overlay, width, height);
            }
        }
        if (map.myLocationEnabled && map.locationData != null) {
            PointF p = map.toScreen(myLocation(), width, height);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setColor(Color.rgb(30, 110, 240));
            canvas.drawCircle(p.x, p.y, 7 * density, paint);
        }
        Rect window = infoWindowRect();
        if (window != null) {
            Drawable drawable = infoWindowDrawable();
            if (drawable != null) {
                drawable.setBounds(window);
                drawable.draw(canvas);
            }
        }
    }

    private void drawPolyline(Canvas canvas, PolylineOptions options, int width, int height) {
        List<LatLng> points = options.points;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.width);
        paint.setPathEffect(options.dottedLine
                ? new DashPathEffect(new float[]{options.width * 2f, options.width * 2f}, 0) : null);
        for (int i = 0; i + 1 < points.size(); i++) {
            paint.setColor(options.color);
            PointF a = map.toScreen(points.get(i), width, height);
            PointF b = map.toScreen(points.get(i + 1), width, height);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
        paint.setPathEffect(null);
    }

    private void drawMarker(Canvas canvas, Marker marker, int width, int height) {
        if (marker.getPosition() == null) return;
        Rect rect = markerRect(marker, width, height);
        Drawable drawable = marker.icon != null ? marker.icon.toDrawable(getContext()) : null;
        if (drawable != null) {
            drawable.setBounds(rect);
            drawable.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f, paint);
        }
    }

    /** A marker's icon stands on its position: bottom centre at the point. */
    private Rect markerRect(Marker marker, int width, int height) {
        PointF p = map.toScreen(marker.getPosition(), width, height);
        int size = (int) (32 * density);
        Drawable drawable = marker.icon != null ? marker.icon.toDrawable(getContext()) : null;
        int w = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int h = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        return new Rect((int) (p.x - w / 2f), (int) (p.y - h), (int) (p.x + w / 2f), (int) p.y);
    }

    private Drawable infoWindowDrawable() {
        InfoWindow window = map.infoWindow;
        if (window == null) return null;
        if (window.view != null) {
            return BitmapDescriptorFactory.fromView(window.view).toDrawable(getContext());
        }
        return window.bitmapDescriptor != null ? window.bitmapDescriptor.toDrawable(getContext()) : null;
    }

    /** The info window stands above its position, raised by its y offset (negative is up). */
    private Rect infoWindowRect() {
        InfoWindow window = map.infoWindow;
        if (window == null || window.position == null) return null;
        Drawable drawable = infoWindowDrawable();
        if (drawable == null) return null;
        PointF p = map.toScreen(window.position, getWidth(), getHeight());
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        int bottom = (int) (p.y + window.yOffset);
        return new Rect((int) (p.x - w / 2f), bottom - h, (int) (p.x + w / 2f), bottom);
    }

    private LatLng myLocation() {
        return new LatLng(map.locationData.latitude, map.locationData.longitude);
    }

    boolean infoWindowHit(float x, float y) {
        Rect rect = infoWindowRect();
        return rect != null && rect.contains((int) x, (int) y);
    }

    boolean markerHit(Marker marker, float x, float y) {
        return marker.getPosition() != null
                && markerRect(marker, getWidth(), getHeight()).contains((int) x, (int) y);
    }

    boolean myLocationHit(float x, float y) {
        PointF p = map.toScreen(myLocation(), getWidth(), getHeight());
        float r = 16 * density;
        return Math.abs(p.x - x) <= r && Math.abs(p.y - y) <= r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        // Only one-finger taps and drags are handled, and second-finger events fall to the default
        // branch; the real map also zooms, rotates and tilts by gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    map.onDragStart();
                }
                if (dragging) {
                    map.onDrag(event.getX() - lastX, event.getY() - lastY, getWidth(), getHeight());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.onDragEnd();
                } else {
                    performClick();
                    map.onTap(event.getX(), event.getY(), this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.onDragEnd();
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
