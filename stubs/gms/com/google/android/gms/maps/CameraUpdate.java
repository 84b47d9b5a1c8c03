/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: either a position, or bounds to fit with a padding in pixels. */
public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
