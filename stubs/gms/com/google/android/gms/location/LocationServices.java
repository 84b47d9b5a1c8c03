/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
