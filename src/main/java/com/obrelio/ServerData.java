package com.obrelio;

/**
 * One dispatch server from the server table. Port stays text; ClientSocket parses it.
 */
public class ServerData {
    String Ip;
    String Port;

    ServerData(String ip, String port) {
        Ip = ip;
        Port = port;
    }
}
