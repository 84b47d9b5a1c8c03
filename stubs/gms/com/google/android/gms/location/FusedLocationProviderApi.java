/*
 * Stand-in for Google Play services (com.google.android.gms): the real package needs the Google
 * Play services app on the device, which renders the map and computes locations; neither exists
 * here. Only the members the app calls are written.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Hands on to Android's LocationManager and its GPS provider. */
public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = manager(client);
        final android.location.LocationListener gps = listener::onLocationChanged;
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, gps, Looper.getMainLooper());
        client.onDisconnect = () -> manager.removeUpdates(gps);
    }
}
