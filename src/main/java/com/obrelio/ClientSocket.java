/*
 * Keeps one line-based TCP client connection alive and reports each change to the caller's Handler
 * as a Message whose arg1 is a status code. The constructor posts runablereconect on a Handler
 * bound to the creating thread. That runnable checks connectivity and starts ConnectSocket on a
 * worker thread. On success a Socketlistener thread reads lines, and a dropped or failed
 * connection posts runablereconect again after 3 seconds. sendPack records each outgoing pack in
 * sendEvents and may resend it every 3 seconds, until an incoming line with the same text before
 * its first comma removes it. The socket, status code, last line and flags are plain fields shared
 * by these threads.
 */
package com.obrelio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ClientSocket {
    /**
     * An empty value makes ConnectSocket resolve it from url on its next run; once resolved it is
     * kept for later attempts.
     */
    String ip = "";
    String url = "";
    String pack = "";
    /**
     * Set while a connect attempt is in flight, so runablereconect skips overlapping runs; cleared
     * when the attempt ends or a retry is posted.
     */
    boolean conecting = false;
    /**
     * True from construction until close(). The send, listen and reconnect loops each stop once it
     * is false.
     */
    boolean reconect = false;
    /**
     * Only decides whether a connection that was established and then dropped is retried; a failed
     * connect attempt retries whenever reconect is set.
     */
    boolean needReconect = false;
    int netestado = 0;
    int port = 0;
    Context context;
    /**
     * Besides the listed codes, the code also sets 4 when a pack was sent 5 times without a
     * matching reply, 5 on the second run with no network, 6 on the fifth run with no network, and
     * 7 on the fourth run with a network, runs counted since the last successful connect.
     */
    int estado = 0;   // 0- Intentando Conexion, 1- Conectado, 2- No se pudo conectar 3-Mensaje Socket

    Handler handlerMessage;
    NetworkUtilx netUtil;

    /**
     * Replaced by ConnectSocket on each attempt and set to null by the listener or close() once
     * closed, so readers check for null first.
     */
    Socket socket;
    /**
     * Packs waiting for a reply. Entries are matched on their text before the first comma, so a
     * reply "A12,ok" clears the pending "A12,data". Send and cleaner threads use it only while
     * holding its lock.
     */
    ArrayList<String> sendEvents;

    /**
     * Maps the active network to 1 for Wi-Fi, 2 for mobile data and 0 for anything else, including
     * no network at all.
     */
    private class NetworkUtilx {

        public int TYPE_WIFI = 1;
        public int TYPE_MOBILE = 2;
        public int TYPE_NOT_CONNECTED = 0;

        public int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * Turns the same codes into user-facing status text; getConnectivityStatus returns only
         * those three codes, so one branch always matches.
         */
        public String getConnectivityStatusString(Context context) {
            int conn = netUtil.getConnectivityStatus(context);
            String status = null;
            if (conn == netUtil.TYPE_WIFI) {
                status = "Wifi habilitado";
            } else if (conn == netUtil.TYPE_MOBILE) {
                status = "Datos Móviles habilitados";
            } else if (conn == netUtil.TYPE_NOT_CONNECTED) {
                status = "Sin conexión a Internet";
            }
            return status;
        }
    }

    public ClientSocket(Context context, String url, String ip, String port, boolean needReconect, Handler mensaje) {
        this.context = context;
        this.ip = ip;
        this.url = url;
        // Throws NumberFormatException from the constructor when port is not a decimal integer.
        this.port = Integer.valueOf(port);
        this.needReconect = needReconect;
        this.handlerMessage = mensaje;
        // Created on the calling thread, so that thread needs a Looper, and every reconnect run
        // executes there.
        handlerreconect = new Handler();
        reconect = true;
        netUtil = new NetworkUtilx();

        try {
            // Clearing before posting keeps at most one reconnect run pending.
            handlerreconect.removeCallbacks(runablereconect);
        } catch (Exception e) {
        }
        // The first attempt comes half a second after construction; sendEvents is created just
        // below, before that run or any send can use it.
        handlerreconect.postDelayed(runablereconect, 500);
        sendEvents = new ArrayList<String>();
    }

    /**
     * Resolves the host of url with a blocking DNS lookup and returns its numeric address, or an
     * empty string when the url is malformed or the host is unknown. It is only called from the
     * ConnectSocket thread.
     */
    private String ipAddr(String url) {
        String ip = "";
        InetAddress inetAddress = null;

        try {
            URL urlObject = new URL(url);
            try {
                inetAddress = InetAddress.getByName(urlObject.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (inetAddress != null) {
            String InetAddresStr = inetAddress.toString();
            ip = InetAddresStr.substring(
                    (InetAddresStr.indexOf("/")) + 1, InetAddresStr.length());
        }
        return ip;
    }

    /**
     * The code travels in msg.arg1 and the received line in msg.obj, so each message keeps its own
     * line. estado is a shared field and is read when the message is built.
     */
    private void clientNotify() {
        Message msg = new Message();
        msg.arg1 = estado;
        msg.obj = pack;
        handlerMessage.sendMessage(msg);
    }

    /**
     * Writes one pack as a single line on the current socket, from its own thread. When the socket
     * is null or closed, the failure is swallowed and nothing is sent, so callers learn of it only
     * through the missing reply.
     */
    class Socketsender implements Runnable {
        String pk;
        OutputStream outputStream;
        boolean error = false;

        public Socketsender(String pack) {
            pk = pack;
            Log.e("myApp", this.pk);
        }

        public void run() {
            try {
                outputStream = socket.getOutputStream();
            } catch (Exception e) {
            }

            try {
                // Autoflush makes println push the line and its line separator out at once; the
                // writer is not closed, since that would close the socket's stream.
                PrintWriter printWriter = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(outputStream)), true);
                printWriter.println(this.pk);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends one pack and, when needresend is set, repeats it until a reply clears it from
     * sendEvents, up to five sends.
     */
    private class SendThread implements Runnable {
        String pack;
        boolean needresend;
        int intentCounter = 0;

        SendThread(String p, boolean needresend) {
            pack = p;
            this.needresend = needresend;
        }

        public void run() {
            String pk = "";
            synchronized (sendEvents) {
                // Added once before the first send, so an identical pack sent twice leaves two
                // entries, and one reply removes only one of them.
                sendEvents.add(pack);
            }
            intentCounter = 0;
            // Each pass sends, waits 3 seconds and counts one more miss if the pack is still
            // pending. Five unanswered sends take about 15 seconds and leave intentCounter at 5;
            // close() ends the loop early, without code 4.
            while (!Thread.currentThread().isInterrupted() && intentCounter < 5 && reconect) {
                new Thread(new Socketsender(pack)).start();
                // A one-shot send leaves its entry in sendEvents until a matching reply or
                // removeSendEvent clears it.
                if (!needresend) {
                    break;
                }
                try {
                    Thread.currentThread().sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (sendEvents) {
                    if (sendEvents.size() > 0) {
                        boolean found = false;
                        for (int i = 0; i < sendEvents.size(); i++) {
                            try {
                                pk = sendEvents.get(i);
                            } catch (Exception err) {
                                pk = "";
                            }
                            // Pending entries are matched on their whole text here, while the
                            // cleaners match only the part before the first comma.
                            if (pk.equals(pack)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            break;
                        } else {
                            intentCounter++;
                        }
                    } else {
                        break;
                    }
                }
            }
            // Reached only after five unanswered sends with needresend set.
            if (intentCounter >= 5) {
                estado = 4;
                clientNotify();
            }
        }
    }

    private class SendEventCleaner implements Runnable {
        String pack;

        SendEventCleaner(String pack) {
            this.pack = pack;
        }

        /**
         * Returns the text before the first comma: "A12,data" gives "A12", ",x" gives "", and a
         * line with no comma also gives "", since cont is reset to 0.
         */
        private String getSendEvent(String pk) {
            int cont = 0;
            while (cont < pk.length()) {
                if (pk.charAt(cont) == ',') {
                    break;
                }
                cont++;
            }
            if (cont >= pk.length()) {
                cont = 0;
            }
            pk = pk.substring(0, cont);
            return pk;
        }

        /**
         * Removes only the first pending pack whose key equals the received line's key. A reply
         * with no comma has the empty key, so it clears the first pending pack that has no comma
         * or starts with one.
         */
        public void run() {
            String pk;
            pk = getSendEvent(pack);
            synchronized (sendEvents) {
                if (sendEvents.size() > 0) {
                    for (int i = 0; i < sendEvents.size(); i++) {
                        try {
                            pack = sendEvents.get(i);
                        } catch (Exception err) {
                            pack = "";
                        }
                        String tmp = getSendEvent(pack);
                        if (pk.equals(tmp)) {
                            try {
                                sendEvents.remove(i);
                            } catch (Exception err) {
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same removal as SendEventCleaner, but pack is already a key and is compared as given, so an
     * argument that contains a comma never matches any entry.
     */
    private class SendEventCleanerCompat implements Runnable {
        String pack;

        SendEventCleanerCompat(String pack) {
            this.pack = pack;
        }

        private String getSendEvent(String pk) {
            int cont = 0;
            while (cont < pk.length()) {
                if (pk.charAt(cont) == ',') {
                    break;
                }
                cont++;
            }
            if (cont >= pk.length()) {
                cont = 0;
            }
            pk = pk.substring(0, cont);
            return pk;
        }

        public void run() {
            String pk;
            synchronized (sendEvents) {
                if (sendEvents.size() > 0) {
                    for (int i = 0; i < sendEvents.size(); i++) {
                        try {
                            pk = sendEvents.get(i);
                        } catch (Exception err) {
                            pk = "";
                        }
                        pk = getSendEvent(pk);
                        if (pack.equals(pk)) {
                            try {
                                sendEvents.remove(i);
                            } catch (Exception err) {
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads newline-terminated lines until close(), an I/O error, end of stream or an empty line,
     * then closes the socket and reports code 2.
     */
    private class Socketlistener implements Runnable {
        String st = "";
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        InputStream inputStream = null;
        boolean error = false;

        public Socketlistener() {
        }

        public void run() {
            if (socket != null) {
                try {
                    inputStream = socket.getInputStream();
                    if (inputStream != null) {
                        streamReader = new InputStreamReader(inputStream);
                        reader = new BufferedReader(streamReader);
                    } else {
                        error = true;
                    }
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
                if (!error) {
                    while (!Thread.currentThread().isInterrupted() && reconect) {
                        try {
                            // A close() from another thread makes this blocked read throw, which
                            // sets error and ends the loop.
                            st = reader.readLine();
                        } catch (IOException e) {
                            error = true;
                            e.printStackTrace();
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        }
                        // An empty line from the server ends the connection just as end of stream
                        // (null) does.
                        if (error || st == null || st.equals("")) {
                            break;
                        }
                        // Each line becomes the shared pack, is handed to a cleaner thread to
                        // clear its pending send, and is reported with code 3.
                        pack = st;
                        new Thread(new SendEventCleaner(pack)).start();
                        estado = 3;
                        clientNotify();
                    }
                }
            }
            // The field may already be null if close() ran first.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            // A drop after an established connection is retried after 3 seconds only when both
            // flags are set; after close(), reconect is false and nothing is posted.
            if (reconect && needReconect) {
                conecting = false;
                try {
                    handlerreconect.removeCallbacks(runablereconect);
                } catch (Exception e) {
                }
                handlerreconect.postDelayed(runablereconect, 3000);
            }
            // Code 2 is sent on every exit, including after close().
            estado = 2;
            clientNotify();
        }
    }

    private class ConnectSocket implements Runnable {
        /**
         * Sets code 0 when the runnable is built, on the reconnect Handler's thread, without
         * sending a message.
         */
        public ConnectSocket() {
            estado = 0; // Intentando Conexion
        }

        public void run() {
            // Resolved only when no ip was given, and the result is stored, so later attempts
            // reuse it without a new lookup.
            if (ip.equals("") && !url.equals("")) ip = ipAddr(url);
            Log.e("myApp", "Intentando conectar a: IP " + ip + " y Puerto " + String.valueOf(port));
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
            try {
                // Blocks for up to 10 seconds; a timeout or refusal is logged, and the unconnected
                // socket is handled below.
                socket.connect(socketAddress, 1000 * 10);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
            }
            try {
                // The listener starts before code 1 is sent, and counterReconect is reset, so the
                // next series of failures counts from 1.
                if (socket.isConnected()) {
                    new Thread(new Socketlistener()).start();
                    estado = 1;
                    clientNotify();
                    counterReconect = 0;
                    conecting = false;
                } else {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                    // A failed attempt is retried after 3 seconds whenever reconect is set, even
                    // if needReconect is false.
                    if (reconect) {
                        conecting = false;
                        try {
                            handlerreconect.removeCallbacks(runablereconect);
                        } catch (Exception e) {
                        }
                        handlerreconect.postDelayed(runablereconect, 3000);
                    }
                    estado = 2;
                    clientNotify();
                }
            } catch (Exception err) {
            }
        }
    }

    /**
     * Stops the reconnect, send and listen loops and closes the socket, which ends any blocked
     * read. A reconnect run still pending does nothing, since it checks reconect.
     */
    public void close() {
        reconect = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    Handler handlerreconect;
    /**
     * Counts reconnect runs across both branches since the last successful connect. It is also
     * reset on the fourth run with a network or the fifth without.
     */
    int counterReconect = 0;

    /**
     * Runs on handlerreconect's thread for each attempt. With a network it starts ConnectSocket,
     * except on the fourth run, which sends code 7 instead. Without a network it only counts,
     * sending 5 on run 2 and 6 on run 5, and posts itself again every 3 seconds. Example: three
     * failed connects with a network bring the counter to 3, so the next run sends 7 instead of
     * trying again.
     */
    private Runnable runablereconect = new Runnable() {
        public void run() {
            if (!conecting && reconect) {
                Log.e("myApp", "reconecting");
                counterReconect++;
                conecting = true;
                netestado = netUtil.getConnectivityStatus(context);
                if (netestado != netUtil.TYPE_NOT_CONNECTED) {
                    Log.e("myApp", "reconecting 2");
                    // This branch posts no further run and leaves conecting set, so later runs of
                    // this runnable stop at the guard.
                    if (counterReconect == 4) {
                        Log.e("myApp", "reconecting 3");
                        counterReconect = 0;
                        estado = 7;
                        clientNotify();
                    } else {
                        Log.e("myApp", "reconecting 4");
                        try {
                            new Thread(new ConnectSocket()).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without a network no socket is tried, but the counter still advances.
                    if (counterReconect < 5) {
                        Log.e("myApp", "reconecting 5");
                        if (counterReconect == 2) {
                            estado = 5;
                            clientNotify();
                        }
                        conecting = false;
                        try {
                            handlerreconect.removeCallbacks(runablereconect);
                        } catch (Exception e) {
                        }
                        handlerreconect.postDelayed(runablereconect, 3000);
                    } else {
                        Log.e("myApp", "reconecting 6");
                        // Restarts the count, so the cycle of codes 5 and 6 repeats every five
                        // runs, about 15 seconds, while there is no network.
                        counterReconect = 0;
                        estado = 6;
                        conecting = false;
                        handlerreconect.postDelayed(runablereconect, 3000);
                        clientNotify();
                    }
                }
            }
        }
    };

    /**
     * Returns the last received line; it changes each time the listener reads one.
     */
    public String getPack() {
        return pack;
    }

    /**
     * Returns at once; the pack is recorded and sent on a new thread.
     */
    public void sendPack(String pk, boolean needresend) {
        new Thread(new SendThread(pk, needresend)).start();
    }

    /**
     * The null check matters because Socket.isConnected() stays true after a socket that once
     * connected is closed; the closing code sets the field to null.
     */
    public boolean clienteConectado() {
        if (socket != null && socket.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * pk is the key before the first comma, not the full pack.
     */
    public void removeSendEvent(String pk) {
        new Thread(new SendEventCleanerCompat(pk)).start();
    }
}
