/*
 * Plain record for one taxi, with its ids, state, driver phone and vehicle details all held as
 * strings, latitude and longitude included, plus the map Marker that shows it.
 */
package com.obrelio;

import com.google.android.gms.maps.model.Marker;

public class Taxi {
    String idtaxi,imeigps,codigotaxi,idestado,estado,latitud,longitud,idusuario;
    String colortaxi,marcataxi,matriculataxi;
    String telefonoconductor;
    Marker marker;

    /**
     * Copies each argument into the field of the same name, with no checks.
     */
    public Taxi(String idtaxi, String imeigps, String codigotaxi, String idestado, String estado, String latitud, String longitud, String idusuario, String colortaxi, String marcataxi, String matriculataxi, String telefonoconductor, Marker marker) {
        this.idtaxi = idtaxi;
        this.imeigps = imeigps;
        this.codigotaxi = codigotaxi;
        this.idestado = idestado;
        this.estado = estado;
        this.latitud = latitud;
        this.longitud = longitud;
        this.idusuario = idusuario;
        this.marker=marker;
        this.colortaxi = colortaxi;
        this.marcataxi = marcataxi;
        this.matriculataxi = matriculataxi;
        this.telefonoconductor = telefonoconductor;
    }
}
