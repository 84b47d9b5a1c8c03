/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines and the camera in memory and draws them on its view as plain dots and
 * lines, on a flat projection of 256 * 2^zoom pixels for 360 degrees. Dragging the view pans the
 * camera; a tap clicks the nearest marker.
 */
public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int padLeft, padTop, padRight, padBottom;
    private OnMarkerClickListener markerClickListener;
    final MapView view;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Returns nothing here, whereas the real GoogleMap returns a Polyline that can later be
     * changed or removed.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            LatLngBounds b = update.bounds;
            LatLng center = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            // Before layout, the view size falls back to 320 pixels per side. The real GoogleMap
            // instead throws IllegalStateException for newLatLngBounds when the map has no size
            // yet.
            double w = Math.max(width() - padLeft - padRight - 2 * update.padding, 1);
            double h = Math.max(height() - padTop - padBottom - 2 * update.padding, 1);
            double spanLng = b.northeast.longitude - b.southwest.longitude;
            double spanLat = b.northeast.latitude - b.southwest.latitude;
            float zoom = camera.zoom;
            if (spanLng > 0 || spanLat > 0) {
                double ppd = Math.min(spanLng > 0 ? w / spanLng : Double.MAX_VALUE, spanLat > 0 ? h / spanLat : Double.MAX_VALUE);
                zoom = (float) Math.min(21, Math.log(ppd * 360 / 256) / Math.log(2));
            }
            camera = new CameraPosition(center, zoom, 0, 0);
        }
        view.invalidate();
    }

    /**
     * This jumps at once, like moveCamera, while the real GoogleMap animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        view.invalidate();
    }

    /** No traffic layer is drawn here. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The real GoogleMap has no such method.
     */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : 320;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : 320;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    private float x(LatLng p) {
        return (float) (padLeft + (width() - padLeft - padRight) / 2.0 + (p.longitude - camera.target.longitude) * pixelsPerDegree());
    }

    private float y(LatLng p) {
        return (float) (padTop + (height() - padTop - padBottom) / 2.0 - (p.latitude - camera.target.latitude) * pixelsPerDegree());
    }

    final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY, moved;

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 232, 222));
            for (PolylineOptions line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                List<LatLng> pts = line.getPoints();
                for (int i = 0; i + 1 < pts.size(); i++) {
                    canvas.drawLine(x(pts.get(i)), y(pts.get(i)), x(pts.get(i + 1)), y(pts.get(i + 1)), paint);
                }
            }
            paint.setTextSize(24);
            for (Marker m : new ArrayList<>(markers)) {
                int cx = (int) x(m.getPosition()), cy = (int) y(m.getPosition());
                if (m.getIcon() != null && m.getIcon().getResourceId() != 0) {
                    Drawable icon = getContext().getDrawable(m.getIcon().getResourceId());
                    icon.setBounds(cx - 12, cy - 12, cx + 12, cy + 12);
                    icon.draw(canvas);
                } else {
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(cx, cy, 12, paint);
                }
                if (m.isInfoWindowShown() && m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), cx + 14, cy - 14, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    moved += Math.abs(dx) + Math.abs(dy);
                    LatLng t = camera.target;
                    camera = new CameraPosition(new LatLng(t.latitude + dy / pixelsPerDegree(), t.longitude - dx / pixelsPerDegree()),
                            camera.zoom, camera.tilt, camera.bearing);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (moved < 10) tap(event.getX(), event.getY());
                    break;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        private void tap(float tx, float ty) {
            Marker nearest = null;
            double best = 48;
            for (Marker m : markers) {
                double d = Math.hypot(x(m.getPosition()) - tx, y(m.getPosition()) - ty);
                if (d < best) {
                    best = d;
                    nearest = m;
                }
            }
            if (nearest == null) return;
            if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
                nearest.showInfoWindow();
                camera = new CameraPosition(nearest.getPosition(), camera.zoom, camera.tilt, camera.bearing);
                invalidate();
            }
        }
    }
}
