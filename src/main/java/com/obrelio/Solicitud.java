/*
 * Holds one dispatch request as sixteen strings, stored exactly as passed to the constructor.
 * Nothing here parses or checks them, so any code that needs coordinates or importe as numbers
 * must convert them itself, and an empty or non-numeric value is kept unchanged.
 */
package com.obrelio;

/**
 * A request assigned to this taxi. Every field is text as received, coordinates and importe
 * included.
 */
public class Solicitud {
    String idsolicitud, idcliente, nombreapellidoscliente, telefono, dirorigen, referencia;
    String latorigen, lngorigen, latdestino, lngdestino, importe, fechahora, from, osfrom;
    String idestado, estadosolicitud;

    /**
     * Arguments are assigned in the order the fields are declared; since all sixteen are String,
     * swapped arguments still compile but land in the wrong fields.
     */
    Solicitud(String idsolicitud, String idcliente, String nombreapellidoscliente, String telefono, String dirorigen, String referencia,
              String latorigen, String lngorigen, String latdestino, String lngdestino, String importe, String fechahora,
              String from, String osfrom, String idestado, String estadosolicitud) {
        this.idsolicitud = idsolicitud;
        this.idcliente = idcliente;
        this.nombreapellidoscliente = nombreapellidoscliente;
        this.telefono = telefono;
        this.dirorigen = dirorigen;
        this.referencia = referencia;
        this.latorigen = latorigen;
        this.lngorigen = lngorigen;
        this.latdestino = latdestino;
        this.lngdestino = lngdestino;
        this.importe = importe;
        this.fechahora = fechahora;
        this.from = from;
        this.osfrom = osfrom;
        this.idestado = idestado;
        this.estadosolicitud = estadosolicitud;
    }
}
