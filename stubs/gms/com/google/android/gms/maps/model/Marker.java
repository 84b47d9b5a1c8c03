/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; it leaves the map's list when removed. */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;
    private final Runnable redraw;
    boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> markers, Runnable redraw) {
        this.options = options;
        this.markers = markers;
        this.redraw = redraw;
    }

    public void remove() {
        markers.remove(this);
        redraw.run();
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void showInfoWindow() {
        for (Marker m : markers) m.infoWindowShown = false;
        infoWindowShown = true;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
