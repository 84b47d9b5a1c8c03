package com.obrelio;

/**
 * One taxi state offered by the server, such as 2 Libre.
 */
public class EstadoTaxis {
    int idEstado;
    String nEstado;

    EstadoTaxis(int idEstado, String nEstado) {
        this.idEstado = idEstado;
        this.nEstado = nEstado;
    }
}
