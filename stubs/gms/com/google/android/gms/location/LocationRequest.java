/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval = 5000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
