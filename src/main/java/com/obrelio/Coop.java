/*
 * Groups an id with a url and a port, all kept as strings.
 */
package com.obrelio;

public class Coop {
    String id = "";
    String url = "", port = "";

    Coop(String id, String url, String port) {
        this.id = id;
        this.url = url;
        this.port = port;
    }
}
