/*
 * Holds one past request: name, date-time text, state, id, origin and reference addresses, origin
 * coordinates, the movilCliente string, its source and destination coordinates.
 */
package com.obrelio;

public class OldSolicitud {
    String nombreApellidos;
    String fechaHora;
    String estado;
    String idSolicitud;
    String dirOrigen;
    String dirReferencia;
    double latOrigen;
    double lngOrigen;
    String movilCliente;
    String from;
    double latDestino;
    double lngDestino;


    /**
     * Destination coordinates are not constructor parameters; they start at 0.0, and code can
     * assign them later through the package-visible fields.
     */
    OldSolicitud(String nombreApellidosIn,String fechaHoraIn,String estadoIn,String idSolicitudIn, String dirOrigenIn, String dirReferenciaIn, double latOrigenIn, double lngOrigenIn, String movilClienteIn,String fromIn) {
        nombreApellidos=nombreApellidosIn;
        fechaHora=fechaHoraIn;
        estado=estadoIn;
        idSolicitud=idSolicitudIn;
        dirOrigen=dirOrigenIn;
        dirReferencia=dirReferenciaIn;
        latOrigen=latOrigenIn;
        lngOrigen=lngOrigenIn;
        movilCliente=movilClienteIn;
        from=fromIn;
        latDestino=0.0;
        lngDestino=0.0;

    }
}
