/*
 * Holds one taxi with its driver, vehicle and device details, a driver photo bitmap and its map
 * Marker; unlike Taxi, it keeps the position as double latitude and longitude.
 */
package com.obrelio;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;

public class Taxi2 {
    /**
     * The only constructor assigns every field, so these initial values are always replaced, null
     * arguments included.
     */
    boolean Selected = false;
    String NombreChofer = "";
    String TelefonoChofer = "";
    String MarcaCarro = "";
    String ColorCarro = "";
    String MatriculaCarro = "";
    String CodigoVehiculo = "";
    String GastoCombustible = "";
    String fotoUrl = "";
    String Iemei = "";
    String Codigo = "";
    String IdUsuarioConductor = "";
    String Idconductor = "";
    String IdTaxi;
    Marker Marker;

    Bitmap FotoChofer;

    double Latitud;
    double Longitud;

    /**
     * Package-private, so only code in com.obrelio can create instances; each argument maps one to
     * one onto a field.
     */
    Taxi2(boolean selected, String nombreChofer, String telefonoChofer, String marcaCarro, String colorCarro, String matriculaCarro, String codigoVehiculo, String gastoCombustible, String fotoUrl, String iemei, String codigo, String idUsuarioConductor, String idconductor, String idTaxi, Marker marker, Bitmap fotoChofer, double latitud, double longitud) {
        Selected = selected;
        NombreChofer = nombreChofer;
        TelefonoChofer = telefonoChofer;
        MarcaCarro = marcaCarro;
        ColorCarro = colorCarro;
        MatriculaCarro = matriculaCarro;
        CodigoVehiculo = codigoVehiculo;
        GastoCombustible = gastoCombustible;
        this.fotoUrl = fotoUrl;
        Iemei = iemei;
        Codigo = codigo;
        IdUsuarioConductor = idUsuarioConductor;
        Idconductor = idconductor;
        IdTaxi = idTaxi;
        Marker = marker;
        FotoChofer = fotoChofer;
        Latitud = latitud;
        Longitud = longitud;
    }
}
