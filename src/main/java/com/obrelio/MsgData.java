/*
 * Plain value holder for one message entry: a url string, an hour, minute and second, a played
 * flag and a unit code, all set by the package-private constructor.
 */
package com.obrelio;

public class MsgData {

    String url;
    int hora;
    int minuto;
    int segundo;
    boolean played;
    String codigoUnidad;

    MsgData(String url,int hora, int minuto,int segundo,boolean played,String codigoUnidad) {
        this.url = url;
        this.hora=hora;
        this.minuto=minuto;
        this.segundo=segundo;
        this.played=played;
        this.codigoUnidad=codigoUnidad;
    }
}
