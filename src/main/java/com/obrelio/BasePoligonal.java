package com.obrelio;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A base (taxi rank): its name and marker position, and the polygon whose corners are in Puntos.
 */
public class BasePoligonal {
    String IdBase;
    String NombreBase;
    double BaseLat;
    double BaseLng;
    Marker BaseMarker;
    ArrayList<LatLng> Puntos = new ArrayList<>();

    BasePoligonal(String idBase, String nombreBase, double baseLat, double baseLng, Marker baseMarker) {
        IdBase = idBase;
        NombreBase = nombreBase;
        BaseLat = baseLat;
        BaseLng = baseLng;
        BaseMarker = baseMarker;
    }
}
