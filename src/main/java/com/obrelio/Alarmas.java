/*
 * Plain holder for one received alarm. The constructor sets its package-private fields once, and
 * same-package code reads them directly; the class has no methods or checks.
 */
package com.obrelio;

import com.google.android.gms.maps.model.Marker;

/**
 * Another taxi's panic alarm as received, with its map marker.
 */
public class Alarmas {
    String Nombreapellidos, Telefonoconductor, Idtaxi, Marcataxi, Matriculataxi, Codigotaxi, Colortaxi, Idusuario;
    double Lat, Lng;
    /**
     * Stored as passed; nothing here checks it for null.
     */
    Marker marker;

    Alarmas(String nombreapellidos, String telefonoconductor, String idtaxi, String marcataxi, String matriculataxi, String codigotaxi, String colortaxi, String idusuario, double lat, double lng, Marker marker) {
        Nombreapellidos = nombreapellidos;
        Telefonoconductor = telefonoconductor;
        Idtaxi = idtaxi;
        Marcataxi = marcataxi;
        Matriculataxi = matriculataxi;
        Codigotaxi = codigotaxi;
        Colortaxi = colortaxi;
        Idusuario = idusuario;
        Lat = lat;
        Lng = lng;
        this.marker = marker;
    }
}
