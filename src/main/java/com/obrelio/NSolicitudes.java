/*
 * Holds one request's fields, coordinates included, all as strings.
 */
package com.obrelio;

public class NSolicitudes {
    String idSolicitud;
    String dirSolicitud;
    String latSolicitud;
    String lngSolicitud;
    String osSolicitud;
    String fromSolicitud;

    /**
     * The parameter order (id, from, os, lat, lng, dir) differs from the field order, so callers
     * must pass arguments in this order.
     */
    NSolicitudes(String idSolicitudIn,String fromSolicitudIn,String osSolicitudIn,String latSolicitudIn,String lngSolicitudIn,String dirSolicitudIn) {
        idSolicitud=idSolicitudIn;
        fromSolicitud=fromSolicitudIn;

        osSolicitud=osSolicitudIn;
        latSolicitud=latSolicitudIn;
        lngSolicitud=lngSolicitudIn;
        dirSolicitud=dirSolicitudIn;
    }

}
