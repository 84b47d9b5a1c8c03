/*
 * Fetches a server table over HTTP, stores it in the app's private files and picks out the address
 * and port entries listed for one name, reporting the outcome to a Handler. The constructor starts
 * DownloadIpTable at once. Its thread downloads to a temporary file, moves it into place and then
 * runs loadIpTable, which parses the stored file with parseXML and fills Servers. Each outcome is
 * a Message whose arg1 is 0, 1 or 2 and whose Bundle carries an error text under "msg", empty on
 * success.
 */
package com.obrelio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConexionManager {
    /**
     * Text of the last failure, reused in the message sent to the Handler.
     */
    String cause = "";
    /**
     * Set by a tag named after nombre and cleared when the next conductor tag is read, so only
     * that one conductor block is collected.
     */
    private boolean found = false;
    private String nombre = "";
    /**
     * Rebuilt at the start of each parse and filled on the download thread.
     */
    public ArrayList<ServerData> Servers;
    private Context context;
    private String download_file_path;
    private Handler msg;

    ConexionManager(Context ctxt, String nom, String downloadpath, Handler mensaje) {
        download_file_path = downloadpath;
        nombre = nom;
        msg = mensaje;
        context = ctxt;
        DownloadIpTable();
    }

    /**
     * Expects the entries under the first conductor tag after the tag named nombre. They are
     * children whose names end in 1, 2, 3 and so on, each holding an address element and then a
     * port element; names inside a child are not checked, only their order.
     */
    private void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Servers = new ArrayList();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    Log.e("myApp", "name 1 " + name);
                    // With namespace processing off, names are compared as written, including any
                    // prefix.
                    if (name.equals(nombre)) {
                        found = true;
                        Log.e("myApp", "Founded");
                    }
                    if (name.equals("conductor")) {

                        if(found) {
                            ServerData sr = new ServerData("", "");
                            int i = 1;
                            int m = 0;
                            found = false;
                            // Moves onto the first child; nextTag throws on non-whitespace text,
                            // which loadIpTable reports as code 2.
                            parser.nextTag();
                            do {
                                name = parser.getName();
                                try {
                                    // Only the last character is read, so children must be
                                    // numbered in order from 1. A gap, a repeat or a tenth child
                                    // (whose name ends in 0) stops the list, and so does the
                                    // closing conductor tag, whose last letter is not a digit.
                                    m = Integer.valueOf(name.substring(name.length() - 1, name.length()));
                                } catch (Exception err) {
                                    m = 0;
                                }
                                Log.e("myApp", "Number " + String.valueOf(m));
                                if (m == i) {
                                    // From the child's start tag: step into the address element
                                    // and read its text, then step into the port element and read
                                    // its text.
                                    parser.nextTag();
                                    sr.Ip = parser.nextText();

                                    parser.nextTag();
                                    sr.Port = parser.nextText();

                                    Log.e("myApp", "Ip-Port " + sr.Ip + " " + sr.Port);

                                    // The first call reaches the child's end tag, the second the
                                    // next child or the closing conductor tag.
                                    parser.nextTag();
                                    parser.nextTag();
                                    Servers.add(new ServerData(sr.Ip,sr.Port));
                                    i++;
                                } else {
                                    break;
                                }
                            } while (true);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;

            }
            eventType = parser.next();
        }
        // Always true once the loop ends; code 1 is sent only when at least one entry was
        // collected, otherwise code 2.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            if (Servers.size() > 0) {
                for(int i=0; i < Servers.size(); i++) {
                    Log.e("myApp", "IP: " + Servers.get(i).Ip + " Port: " + Servers.get(i).Port);
                }
                conexionNotify(1, "");
            } else {
                cause = "Servers Array Vacio";
                conexionNotify(2, "#IpTableError," + cause + ",#");
                Log.e("myApp", "Servers Array Vacio");
            }
        }
    }

    /**
     * Returns true only when parsing finished without an exception. parseXML itself sends the
     * success or empty-list message, and each exception here sends code 2 with its text.
     */
    boolean loadIpTable() {
        boolean ok = false;
        FileInputStream fIn = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            fIn = context.openFileInput("ip_table.xml");
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the file.
            parser.setInput(fIn, null);
            parseXML(parser);
            ok = true;

        } catch (XmlPullParserException e) {
            Log.e("myApp", "XmlPullParserException " + e.getMessage());
            cause = "XmlPullParserException " + e.getMessage();
            conexionNotify(2, "#IpTableError," + cause + ",#");
            e.printStackTrace();

        } catch (IOException e) {
            Log.e("myApp", "IOException 1 " + e.getMessage());
            cause = "IOException 1 " + e.getMessage();
            conexionNotify(2, "#IpTableError," + cause + ",#");
            e.printStackTrace();

        } catch (Exception e) {
            Log.e("myApp", "Exception 11 " + e.getMessage());
            cause = "Exception 11 " + e.getMessage();
            conexionNotify(2, "#IpTableError," + cause + ",#");
            e.printStackTrace();
        } finally {
            try {
                if (fIn != null) fIn.close();
            } catch (IOException e) {
            }
        }
        return ok;
    }

    /**
     * Each call starts a new thread, so the caller's thread does no network work.
     */
    void DownloadIpTable() {
        new Thread(new Runnable() {
            boolean error = false;

            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                FileOutputStream fileOutput = null;
                try {
                    URL url = new URL(download_file_path);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.connect();

                    inputStream = urlConnection.getInputStream();
                    File file = new File(context.getFilesDir(), "ip_table.xml");
                    // Written beside the stored table and moved over it only when complete, so a
                    // download cut halfway leaves the previous table whole.
                    File part = new File(context.getFilesDir(), "ip_table.xml.part");
                    fileOutput = new FileOutputStream(part);
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();
                    part.renameTo(file);
                } catch (MalformedURLException e1) {
                    error = true;
                    Log.e("myApp", "MalformedURLException " + e1.getMessage());
                    cause = "MalformedURLException " + e1.getMessage();
                    conexionNotify(2, "#IpTableError," + cause + ",#");
                    e1.printStackTrace();
                } catch (IOException e2) {
                    error = true;
                    Log.e("myApp", "IOException 2 " + e2.getMessage());
                    cause = "IOException 2 " + e2.getMessage();
                    conexionNotify(2, "#IpTableError," + cause + ",#");
                    e2.printStackTrace();
                } catch (Exception err) {
                    Log.e("myApp", "Exception 1" + err.getMessage());
                    cause = "Exception 1" + err.getMessage();
                    conexionNotify(2, "#IpTableError," + cause + ",#");
                    error = true;
                } finally {
                    try {
                        if (fileOutput != null) fileOutput.close();
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                    }
                    if (urlConnection != null) urlConnection.disconnect();
                }
                // A failed download sends code 2 from its catch block and then code 0 here, so the
                // Handler gets both; the stored table is not parsed in that case.
                if(!error) {
                    try {
                        loadIpTable();
                    } catch (Exception err) {
                        Log.e("myApp", "Exception 3 " + err.getMessage());
                        cause = "Exception 3 " + err.getMessage();
                        conexionNotify(2, "#IpTableError," + cause + ",#");
                    }
                } else {
                    // Retorna un estado de que no se han podido cargar las conexiones y se usará la anterior
                    try {
                        conexionNotify(0, "#IpTableError," + cause + ",#");
                    } catch (Exception err) {
                        Log.e("myApp", "Exception 4 " + err.getMessage());
                        cause = "Exception 4 " + err.getMessage();
                        conexionNotify(2, "#IpTableError," + cause + ",#");
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a fresh Message each time and sends it through the caller's Handler, so the result is
     * handled on that Handler's thread.
     */
    private void conexionNotify(int estado, String text) {
        Message msgi = new Message();
        msgi.arg1 = estado; // 0- No se realizo la actualizacion, puedo usar la anterior; 1- La Actualiacion fue exitosa, se puede usar la nueva, 2- Error o lista en 0
        Bundle b = new Bundle();
        b.putString("msg", text);
        msgi.setData(b);
        msg.sendMessage(msgi);
    }

}
