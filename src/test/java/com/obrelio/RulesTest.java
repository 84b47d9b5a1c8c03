/*
 * Drives the app's service and helpers under Robolectric and checks the rules they keep. The
 * network tests point the service's dispatch connection at a local ServerSocket. push() writes a
 * line to the app and then calls AppHost.run, and sent() polls for the next line the app writes
 * back. restarted() builds a fresh service over the same files directory, which is how the tests
 * check what survives a restart. The other tests call the parsers, views and taximeter directly,
 * and close() shuts both socket ends after every test.
 */
package com.obrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the jobs rest on: packets read by the service, fares, tariffs by the hour, base
 * polygons, the dispatch socket, the server table, routes, the drawn digits and what is kept in
 * files. The dispatch server here is this test's own socket.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The service under test. connected() sets it; tests that only call restarted() keep theirs in
     * a local and leave this null, which close() allows for.
     */
    PrimeroDeOctubreService service;
    /**
     * Bound to port 0, so the system picks a free port that connected() then hands to the app.
     */
    ServerSocket server;
    /**
     * Lines the app writes to the dispatch connection, read by sent().
     */
    BufferedReader fromApp;
    /**
     * Built with autoflush, so each println reaches the app at once.
     */
    PrintWriter toApp;

    /**
     * The fields are split on commas between the '#' marks. The test reads the third field (11) as
     * the driver id, the fourth as the name, the seventh (7) as the taxi id, the ninth (101) as
     * the taxi code, the eleventh as the state, the twelfth as the latitude, and the seventeenth
     * and eighteenth as the plate and phone.
     */
    static final String LOGIN = "#LoginPassword,loginok,11,Juan Perez,21,3,7,356938035643809,101,2,Libre,-2.1894,-79.8891,0,Amarillo,Hyundai,GSA-1234,0991234567,#";
    /**
     * After the count 2, each base gives its name, its id, one lat/lng pair and a point count,
     * then that many lat/lng pairs. Malecon has four points and Triangulo has three:
     * (-2.2040,-79.8910), (-2.2040,-79.8890) and (-2.2060,-79.8890).
     */
    static final String BASES = "#BC,2,Malecon,1,-2.1900,-79.8800,4,-2.1890,-79.8810,-2.1890,-79.8790,-2.1910,-79.8790,-2.1910,-79.8810,"
            + "Triangulo,2,-2.2050,-79.8900,3,-2.2040,-79.8910,-2.2040,-79.8890,-2.2060,-79.8890,#";

    @After
    public void close() throws Exception {
        // Closes the app's end first, then the listening socket, so the next test starts with
        // neither open.
        if (service != null && service.clientSocket != null) service.clientSocket.close();
        if (server != null) server.close();
    }

    /** A started service; its dispatch connection goes to this test's socket. */
    PrimeroDeOctubreService connected() throws Exception {
        service = restarted();
        server = new ServerSocket(0);
        // Replaces the service's connection with one aimed at the local port. It carries the
        // service's own fromClientSocketMessage handler, so replies go through the same path as in
        // normal use.
        service.clientSocket = new ClientSocket(service, "", "127.0.0.1", String.valueOf(server.getLocalPort()), true, service.fromClientSocketMessage);
        // Called before accept, which blocks until the app's socket connects.
        AppHost.run(600);
        Socket socket = server.accept();
        // With this read timeout, a silent socket makes a read throw SocketTimeoutException
        // instead of hanging; sent() turns that into null.
        socket.setSoTimeout(4000);
        fromApp = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        toApp = new PrintWriter(socket.getOutputStream(), true);
        return service;
    }

    /** The service after a restart: a new instance on the same files. */
    static PrimeroDeOctubreService restarted() throws Exception {
        AppHost.device();
        // Builds a new instance and runs onCreate. The files directory belongs to the shared
        // Robolectric application, so files written by an earlier instance are still there.
        PrimeroDeOctubreService s = Robolectric.buildService(PrimeroDeOctubreService.class).create().get();
        // Stores the newest instance in MainActivity's static reference, so it replaces any
        // earlier one there.
        MainActivity.serviceReference = s;
        return s;
    }

    void push(String pack) throws Exception {
        toApp.println(pack);
        // Gives the app time to read and handle the line before the caller asserts on it.
        AppHost.run(300);
    }

    /** The next packet the app sends, or null when none comes within the time. */
    String sent(int millis) throws Exception {
        // Polls ready() instead of blocking in readLine, calling AppHost.run for 50 ms between
        // checks. A short wait such as sent(800) returning null is how tests show that nothing was
        // sent.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (fromApp.ready()) return fromApp.readLine();
            } catch (SocketTimeoutException e) {
                return null;
            }
            AppHost.run(50);
        }
        return null;
    }

    static CTarifa allDay() {
        // The arguments follow the field order of an "OT" tariff: number 1, hours 0 to 23, minimum
        // 2.00, four rates, then the start charge 1.00. The fares expected below fit 0.50 per km
        // for the first 3 km, 0.25 up to 10 km and 0.125 beyond that, with 0.25 per waiting
        // minute.
        return new CTarifa(1, 0, 23, 2.0f, 0.25f, 0.5f, 0.25f, 0.125f, 1.0f);
    }

    @Test
    public void loginPacket_readsADriverWithATaxiAndOneWithout() throws Exception {
        connected();
        // The driver id comes from the third field, the name from the fourth and the taxi id from
        // the seventh.
        push(LOGIN);
        assertEquals("11", service.idconductor);
        assertEquals("Juan Perez", service.mNombreapellidos);
        assertEquals("7", service.idtaxi);
        assertEquals("101", service.mCodigotaxi);
        assertEquals("Libre", service.estado);
        assertEquals("-2.1894", service.lat);
        assertEquals("GSA-1234", service.mMatriculataxi);
        assertEquals("0991234567", service.mTelefonoconductor);
        assertTrue(service.loged);
        // Once logged in, the app asks for the bases.
        assertEquals("#BC,#", sent(2000));
        // A profile photo address that gives no picture crashes nothing.
        List<Throwable> crashes = new ArrayList<>();
        // Keeps the old handler to put back afterwards. Meanwhile, errors thrown on any thread are
        // collected instead of ending the run.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The fields after the name are phone, email and cooperative, then the photo address. Here
        // it points at a local text file, so loading it gives no picture.
        push("#Extras,0912345678,jperez@correo.example,1ro de Octubre," + new File(service.getFilesDir(), "driverdata.txt").toURI() + ",#");
        AppHost.run(1000);
        // Restored before the assertion, so a failure does not leave the collecting handler
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);

        // A shorter login packet: a taxi id of 0 gives a driver without a taxi, and the next field
        // is read as isowner.
        push("#LoginPassword,loginok,12,Maria Lopez,22,3,0,1,#");
        assertEquals("0", service.idtaxi);
        assertEquals("1", service.isowner);
        assertEquals("Maria Lopez", service.mNombreapellidos);
        // A failed login keeps the values from the previous packet.
        push("#LoginPassword,loginerror,#");
        assertEquals("0", service.idtaxi);
    }

    @Test
    public void basesAndTariffPackets_areReadAndAnEmptyBaseListDeletesTheStoredOne() throws Exception {
        connected();
        push(BASES);
        // Both bases are read, and each polygon keeps its own point count.
        assertEquals(2, service.Bases.size());
        assertEquals("Triangulo", service.Bases.get(1).NombreBase);
        assertEquals("2", service.Bases.get(1).IdBase);
        assertEquals(3, service.Bases.get(1).Puntos.size());
        assertEquals(-79.8890, service.Bases.get(1).Puntos.get(2).longitude, 1e-9);
        // After the bases, the app asks for tariffs. This request has no leading '#'.
        assertEquals("OT,#", sent(2000));
        // The count 2 is followed by nine fields per tariff: number, start hour, end hour,
        // minimum, five rates. Tariff 2 reads as hours 12 to 23, minimum 1.75, a third rate of
        // 0.40 kept as Ckm3_10, and 0.50 last as CArranque.
        push("OT,2,0,11,1.50,0.08,0.40,0.35,0.30,0.40,12,23,1.75,0.10,0.45,0.40,0.35,0.50,#");
        assertEquals(2, service.tarifas.size());
        CTarifa t = service.tarifas.get(1);
        assertEquals(2, t.numero);
        assertEquals(12, t.hInicio);
        assertEquals(23, t.hFin);
        assertEquals(1.75f, t.CMinima, 0);
        assertEquals(0.40f, t.Ckm3_10, 0);
        assertEquals(0.50f, t.CArranque, 0);
        // After the tariffs, the app sends the next request.
        assertEquals("#U,#", sent(2000));

        // Receiving the bases packet stored them in this file.
        File stored = new File(service.getFilesDir(), "bases2.txt");
        assertTrue(stored.exists());
        // A base count of 0 deletes the stored file instead of writing an empty one.
        push("#BC,0,#");
        assertFalse(stored.exists());
    }

    @Test
    public void tariff_isChosenByTheHourWithBothEndsIncluded() throws Exception {
        connected();
        // The three tariffs cover 0 to h-1, h to h, and h+1 to 24. Only tariff 2 contains the
        // current hour h, and only when both of its ends count as inside.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        push("OT,3,0," + (h - 1) + ",1.00,0.1,0.1,0.1,0.1,0.1," + h + "," + h + ",2.00,0.2,0.2,0.2,0.2,0.2," + (h + 1) + ",24,3.00,0.3,0.3,0.3,0.3,0.3,#");
        assertEquals(2, service.tArifa);
        // The chosen tariff's minimum is copied into the service's working fare.
        assertEquals(2.00f, service.cMinima, 0);
        service.tarifas.clear();
        // The replacement tariff starts exactly at h. One meter tick is enough to pick it again
        // and copy its start charge into aRanque.
        service.tarifas.add(new CTarifa(5, h, 23, 4.0f, 0.4f, 0.4f, 0.4f, 0.4f, 0.4f));
        service.runableloopTaximeter();
        assertEquals(5, service.tArifa);
        assertEquals(0.4f, service.aRanque, 0);
    }

    @Test
    public void historyPackets_countTheStatesAndFillTheTappedRide() throws Exception {
        connected();
        // The count 4 is followed by four fields per ride: id, name, date and time, state. Each of
        // the four state words adds to one counter; Reasignada counts as Aceptadas.
        push("#HS,4,501,Ana Torres,2026-12-14 08:15,Completada,502,Luis Vera,2026-12-12 19:40,Cancelada,"
                + "503,Ana Torres,2026-12-08 12:05,Reasignada,504,Luis Vera,2026-12-01 10:30,Abortada,#");
        assertEquals(4, service.TotalCarrerasHistory);
        assertEquals(1, service.Completadas);
        assertEquals(1, service.Canceladas);
        assertEquals(1, service.Aceptadas);
        assertEquals(1, service.Abortadas);
        assertEquals("Luis Vera", service.arrHistorial.get(1).nombreApellidos);
        assertEquals("2026-12-12 19:40", service.arrHistorial.get(1).fechaHora);

        // The details go to the ride with id 502, the second in the list. The fields are origin,
        // reference, lat, lng, phone and from. The empty reference field is kept as "", so the
        // fields after it stay in place.
        push("#DHS,502,Calle Chile 210,,-2.1960,-79.8830,0984445566,1,#");
        OldSolicitud ride = service.arrHistorial.get(1);
        assertEquals("Calle Chile 210", ride.dirOrigen);
        assertEquals("", ride.dirReferencia);
        assertEquals(-79.8830, ride.lngOrigen, 1e-9);
        assertEquals("0984445566", ride.movilCliente);
        assertEquals("1", ride.from);
        // A history count of 0 empties the list.
        push("#HS,0,#");
        assertEquals(0, service.arrHistorial.size());
    }

    @Test
    public void offers_needAPositionQueueInOrderAndGoWhenTaken() throws Exception {
        connected();
        // mLatitud and mLongitud are not set yet, so this offer is not queued at all.
        push("NS,600,0,0,-2.1920,-79.8850,Av. 9 de Octubre 100,#");
        assertEquals(0, service.mNSolicitudes.size());
        service.mLatitud = -2.1894;
        service.mLongitud = -79.8891;
        // Offer 600 arrives twice but is queued once; 601 is added after it, for two offers in
        // all.
        push("NS,600,0,0,-2.1920,-79.8850,Av. 9 de Octubre 100,#");
        push("NS,600,0,0,-2.1920,-79.8850,Av. 9 de Octubre 100,#");
        push("NS,601,1,0,-2.1960,-79.8830,Calle Chile 210,#");
        assertEquals(2, service.mNSolicitudes.size());
        // The first queued offer becomes the current one. Its address and latitude come from the
        // sixth and fourth fields.
        assertEquals("600", service.idSolicitudActual);
        assertEquals("Av. 9 de Octubre 100", service.dirSolicitud);
        assertEquals("-2.1920", service.latSolicitud);
        // "AS" with an offer id takes that offer out of the queue.
        push("AS,600,#");
        assertEquals(1, service.mNSolicitudes.size());
        // The next queued offer becomes current. Its first field after the id (1) is read as
        // fromSolicitudActual.
        service.processNSolicitud();
        assertEquals("601", service.idSolicitudActual);
        assertEquals("1", service.fromSolicitudActual);

        // Lines that arrive together are each read.
        toApp.print("NS,602,0,0,-2.1930,-79.8860,Av. Quito 300,#\n#Recarga,ok,5.00,#\n");
        toApp.flush();
        // The sleep lets both lines arrive before the app runs. The queue grows back to 2 with
        // offer 602, and the top-up packet sets saldo to 5.00.
        Thread.sleep(500);
        AppHost.run(300);
        assertEquals(2, service.mNSolicitudes.size());
        assertEquals(5.0f, service.saldo, 0);
    }

    @Test
    public void radioPackets_followTheReceptionSwitchesButTheOperatorAlwaysGetsThrough() throws Exception {
        connected();
        // With UCTG reception off, the next packet, whose last field is 0, is not kept.
        service.enableRadioReceiveUctg = false;
        push("#V,8,http://www.conductor.example/archivos/a.amr,102,0,#");
        assertEquals(0, service.voiceDriverMessageHandler.DataMessages.size());
        // From the unit UCTG-Admin, with first field 0, this packet is kept even though UCTG
        // reception is off.
        push("#V,0,http://www.conductor.example/archivos/b.wav,UCTG-Admin,0,#");
        // Kept, since cooperative reception is still on and the last field is 1.
        push("#V,8,http://www.conductor.example/archivos/c.amr,102,1,#");
        service.enableRadioReceiveCoop = false;
        // The same kind of packet sent after cooperative reception is switched off is not kept, so
        // two messages remain.
        push("#V,8,http://www.conductor.example/archivos/d.amr,102,1,#");
        assertEquals(2, service.voiceDriverMessageHandler.DataMessages.size());
        assertEquals("UCTG-Admin", service.voiceDriverMessageHandler.DataMessages.get(0).codigoUnidad);
        assertEquals("http://www.conductor.example/archivos/c.amr", service.voiceDriverMessageHandler.DataMessages.get(1).url);
    }

    @Test
    public void statePackets_setTheStateLeaveTheQueueAndKeepACancellationForLater() throws Exception {
        connected();
        // The fourth field is the state id and the fifth is its name.
        push("S,0,C,3,Ocupado,N,0,#");
        assertEquals("3", service.idestado);
        assertEquals("Ocupado", service.estado);
        // The service is put in a base queue first, so the test can show this state packet taking
        // it out.
        service.inBase = true;
        service.posColaInBase = 2;
        push("S,0,C,4,Sancionado,N,0,#");
        assertFalse(service.inBase);
        assertEquals(0, service.posColaInBase);
        // This form keeps state id 4 and stores a pending cancellation for ride 600, which
        // getSolPendiente reports as "cancelada".
        push("S,0,C,0,F,600,#");
        assertEquals("4", service.idestado);
        assertEquals("cancelada", service.getSolPendiente());
    }

    @Test
    public void taximeter_faresByBandWithWaitingTimeRoundDownToFiveCents() throws Exception {
        PrimeroDeOctubreService s = restarted();
        s.tarifas.add(allDay());
        // Pairs of km and expected fare. 2 km gives 1.00+2×0.50=2.00, the same as the minimum. 5
        // km gives 1.00+1.50+2×0.25=3.00. 12 km gives 1.00+1.50+1.75+2×0.125=4.50.
        double[][] cases = {{2, 2.00}, {5, 3.00}, {12, 4.50}};
        for (double[] c : cases) {
            s.dIstancia = (float) c[0];
            s.runableloopTaximeter();
            assertEquals("km " + c[0], c[1], s.aPagar, 0.001);
        }
        // Zero distance, time and speed. Each of the 90 ticks then counts one waiting second, for
        // 1 minute 30 seconds in all.
        s.dIstancia = 0;
        s.iSegundo = 0;
        s.eSperaSeg = 0;
        s.vElocidad = 0;
        for (int i = 0; i < 90; i++) s.runableloopTaximeter();
        // 1.00 plus 1.5 minutes at 0.25 is 1.375, shown as 1.35.
        assertEquals(1.35f, s.aPagar, 0.001);
        assertEquals(1, s.iMinuto);
        assertEquals(30, s.iSegundo);
        // A moving tick still advances the clock to 31 seconds but adds no waiting time.
        s.vElocidad = 10;
        s.runableloopTaximeter();
        assertEquals(30, s.eSperaSeg);
        assertEquals(31, s.iSegundo);
    }

    @Test
    public void basePolygon_joinsInsideLeavesOutsideAndIgnoresTheRest() throws Exception {
        connected();
        push(BASES);
        // Takes the tariff request off the line, so the later sent() calls see only base messages.
        assertEquals("OT,#", sent(2000));
        service.idtaxi = "7";
        // At longitude -79.8905, the slanted side from (-2.2040,-79.8910) to (-2.2060,-79.8890)
        // lies at -2.2045. A latitude of -2.2055 is south of it, so the point is outside.
        service.checkInBase2(-2.2055, -79.8905);
        assertNull("outside the triangle's slanted side", sent(800));
        // At -79.8895 the triangle spans -2.2040 to -2.2055, so -2.2045 is inside. The join names
        // taxi 7 and base 2.
        service.checkInBase2(-2.2045, -79.8895);
        assertEquals("#M,7,2,#", sent(2000));
        // The server's reply gives the queue position, and the service marks itself in that base.
        push("#M,3,#");
        assertTrue(service.inBase);
        assertEquals("Triangulo", service.NombreBase);
        assertEquals(3, service.posColaInBase);
        service.checkInBase2(-2.2045, -79.8892);
        assertNull("still inside", sent(800));
        // The point is outside the triangle, so leaving is reported with taxi id, base id and
        // queue position.
        service.checkInBase2(-2.1900, -79.8800);
        assertEquals("#D,7,2,3,#", sent(2000));
        // Only the server's confirmation clears inBase.
        push("#D,ok,#");
        assertFalse(service.inBase);
    }

    @Test
    public void dispatchSocket_resendsUntilAReplyOfTheSameNameReportsNoAnswerAndReconnectsAfterEachDrop() throws Exception {
        connected();
        // Both packets are sent with the flag set that the test name links to resending.
        service.clientSocket.sendPack("#HS,7,#", true);
        service.clientSocket.sendPack("#U,#", true);
        List<String> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + 17000;
        while (System.currentTimeMillis() < end) {
            String line = sent(500);
            if (line == null) continue;
            lines.add(line);
            // The first copy gets a reply with another name, which does not stop the resending.
            // The second copy gets a reply named like the packet, and no third copy follows.
            if (line.equals("#HS,7,#") && lines.stream().filter(line::equals).count() == 1) toApp.println("#Estadostaxi,0,#");
            if (line.equals("#HS,7,#") && lines.stream().filter(line::equals).count() == 2) toApp.println("#HS,0,#");
        }
        assertEquals(2, lines.stream().filter("#HS,7,#"::equals).count());
        // Never answered, "#U,#" is seen five times in the window. The service's notification 1337
        // then reads "Desconectado".
        assertEquals(5, lines.stream().filter("#U,#"::equals).count());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Desconectado", shadowOf(nm).getNotification(1337).extras.getCharSequence("android.text").toString());

        // However many times the connection drops, the same server is reached again.
        ClientSocket first = service.clientSocket;
        // A short accept timeout lets the loop keep calling AppHost.run between tries.
        server.setSoTimeout(50);
        for (int drop = 1; drop <= 3; drop++) {
            // Closing the writer closes the socket, which drops the app's connection.
            toApp.close();
            Socket again = null;
            for (long until = System.currentTimeMillis() + 8000; again == null && System.currentTimeMillis() < until; ) {
                AppHost.run(100);
                try {
                    again = server.accept();
                } catch (SocketTimeoutException e) {
                }
            }
            assertTrue("connection after drop " + drop, again != null);
            toApp = new PrintWriter(again.getOutputStream(), true);
        }
        // The same ClientSocket object reconnects each time; it is not replaced.
        assertTrue(first == service.clientSocket);
    }

    static List<String> table(String conductor) throws Exception {
        // The download address is port 1 of the local host. In the calls that use it, the results
        // come from the stored file written below.
        return table(conductor, "http://127.0.0.1:1/dirtables.xml");
    }

    /** The server table read from ip_table.xml after a download from this address, and the codes it reports. */
    static List<String> table(String conductor, String download) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first section, under another name, also has a server entry; the result shows it is
        // not read.
        Files.writeString(new File(context.getFilesDir(), "ip_table.xml").toPath(),
                "<servidores><otra><conductor><servidor1><ip>10.0.0.9</ip><puerto>1</puerto></servidor1></conductor></otra>\n"
                        + "<primerodeoctubre><conductor>" + conductor + "</conductor></primerodeoctubre></servidores>");
        List<String> codes = new ArrayList<>();
        // Records each message's arg1 and "msg" text, so "1 " is code 1 with an empty text.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.arg1 + " " + msg.getData().getString("msg"));
            }
        };
        ConexionManager manager = new ConexionManager(context, "primerodeoctubre", download, handler);
        AppHost.run(500);
        // Drops whatever the constructor reported, so only loadIpTable's codes remain.
        codes.clear();
        manager.loadIpTable();
        AppHost.run(50);
        List<String> result = new ArrayList<>();
        // Servers can be null, for example when the table is broken.
        for (int i = 0; manager.Servers != null && i < manager.Servers.size(); i++) {
            result.add(manager.Servers.get(i).Ip + ":" + manager.Servers.get(i).Port);
        }
        result.addAll(codes);
        return result;
    }

    static String servers(int... numbers) {
        StringBuilder sb = new StringBuilder();
        for (int n : numbers) sb.append("\n <s").append(n).append("><ip>10.0.0.").append(n).append("</ip><puerto>60").append(n).append("</puerto></s").append(n).append('>');
        return sb.append('\n').toString();
    }

    @Test
    public void serverTable_readsNumberedEntriesOfItsOwnNameUntilTheNumberingStops() throws Exception {
        assertEquals(List.of("10.0.0.1:601", "10.0.0.2:602", "1 "), table(servers(1, 2)));
        // With 3 missing, the numbering stops, so s4 is not read.
        assertEquals(List.of("10.0.0.1:601", "10.0.0.2:602", "1 "), table(servers(1, 2, 4)));
        // Ten entries give nine servers plus one code, so s10 is not read.
        assertEquals(9, table(servers(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)).size() - 1);
        // A table that starts at s2 reads no servers and reports code 2.
        assertEquals(List.of("2 #IpTableError,Servers Array Vacio,#"), table(servers(2)));
        // Text inside an entry ahead of its ip tag makes the parser fail, and the error name is
        // reported with code 2.
        List<String> broken = table("<s1>texto<ip>10.0.0.1</ip></s1>");
        assertTrue(broken.toString(), broken.get(broken.size() - 1).startsWith("2 #IpTableError,XmlPullParserException"));

        // A download cut halfway leaves the stored table whole.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // A chunked reply that announces 0x40 bytes, sends fewer and then closes.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n<servidores><primerodeoctubre>".getBytes());
                } catch (Exception e) {
                }
            }).start();
            // The stored table still gives its one server after the cut download.
            assertEquals(List.of("10.0.0.1:601", "1 "), table(servers(1), "http://127.0.0.1:" + cut.getLocalPort() + "/dirtables.xml"));
        }
    }

    @Test
    public void directions_decodesEveryStepOfEveryRoute() throws Exception {
        // Two routes: the first has two steps, the second has one step.
        String json = "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_mqNvxq`@\"}}]}]},{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"??\"}}]}]}]}";
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(json));
        assertEquals(2, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // The first step gives two points and the second step one, for three points in the route.
        assertEquals(3, path.size());
        assertEquals(38.5, Double.parseDouble(path.get(0).get("lat")), 1e-9);
        assertEquals(-120.2, Double.parseDouble(path.get(0).get("lng")), 1e-9);
        assertEquals(40.7, Double.parseDouble(path.get(1).get("lat")), 1e-9);
        assertEquals(-120.95, Double.parseDouble(path.get(1).get("lng")), 1e-9);
        // Each step starts again from 0,0: the third point is the second step's first.
        assertEquals(2.552, Double.parseDouble(path.get(2).get("lat")), 1e-9);
        assertEquals(-5.503, Double.parseDouble(path.get(2).get("lng")), 1e-9);
        assertEquals("0.0", routes.get(1).get(0).get("lat"));
    }

    /** The digit drawn at each named position of the view, -1 where nothing is drawn. */
    static List<Integer> drawnDigits(View view, String... positions) {
        // Runs pending main-looper work so the latest value is laid out before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // Specs of 0 are UNSPECIFIED, so the view takes its own size.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap drawn = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] digits = {R.drawable.cero, R.drawable.uno, R.drawable.dos, R.drawable.tres, R.drawable.cuatro,
                R.drawable.cinco, R.drawable.seis, R.drawable.siete, R.drawable.ocho, R.drawable.nueve};
        // The digit width, read from the view's field through reflection.
        int width = ReflectionHelpers.getField(view, "Digitos_Zise_X");
        List<Integer> result = new ArrayList<>();
        for (String position : positions) {
            // Samples the centre of each named slot at mid-height.
            int x = (int) ReflectionHelpers.getField(view, position) + width / 2;
            int color = drawn.getPixel(x, drawn.getHeight() / 2);
            int digit = -1;
            // Compares that pixel with the centre pixel of each digit image. The last match wins,
            // and -1 stays when none match.
            for (int d = 0; d < 10; d++) {
                Bitmap b = BitmapFactory.decodeResource(view.getResources(), digits[d]);
                if (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color) digit = d;
            }
            result.add(digit);
        }
        return result;
    }

    @Test
    public void displays_drawTheDigitsOfTheirValue() throws Exception {
        // isPortrait is set on a fresh service before any view is made.
        restarted().isPortrait = true;
        Context context = RuntimeEnvironment.getApplication();
        String[] five = {"digito1_pos", "digito2_pos", "digito3_pos", "digito4_pos", "digito5_pos"};
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(screen);
        screen.setContentView(row);
        ToPay toPay = new ToPay(context, null);
        row.addView(toPay);
        toPay.setValue(123.5f);
        // Three integer slots and two decimals: 123.5 draws 1 2 3 5 0.
        assertEquals(List.of(1, 2, 3, 5, 0), drawnDigits(toPay, five));
        toPay.setValue(45.75f);
        // Slots before the first nonzero integer digit stay blank: 45.75 leaves the first slot
        // empty.
        assertEquals(List.of(-1, 4, 5, 7, 5), drawnDigits(toPay, five));
        toPay.setValue(7.25f);
        assertEquals(List.of(-1, -1, 7, 2, 5), drawnDigits(toPay, five));
        toPay.setValue(2.35f);
        assertEquals(List.of(-1, -1, 2, 3, 5), drawnDigits(toPay, five));
        Extras extras = new Extras(context, null);
        row.addView(extras);
        extras.setValue(1.5f);
        // Three slots, one integer and two decimals: 1.5 draws 1 5 0 and 1.05 draws 1 0 5.
        assertEquals(List.of(1, 5, 0), drawnDigits(extras, "digito1_pos", "digito2_pos", "digito3_pos"));
        extras.setValue(1.05f);
        assertEquals(List.of(1, 0, 5), drawnDigits(extras, "digito1_pos", "digito2_pos", "digito3_pos"));
        Tarifa tarifa = new Tarifa(context, null);
        row.addView(tarifa);
        tarifa.setValue(3);
        assertEquals(List.of(3), drawnDigits(tarifa, "digito1_pos"));
    }

    @Test
    public void names_breakIntoLinesAtTheFirstSpacePastEachStep() {
        MyMapFragment map = new MyMapFragment();
        // The expected map breaks fall at the first space at or after index 10, then at or after
        // 20. In the first name that is the space at 11; the longer name breaks at 14 and 21.
        assertEquals("Juan Carlos\nPerez Lopez\n", map.prosCadena("Juan Carlos Perez Lopez"));
        assertEquals("Maria Fernanda\nde los\nAngeles Lopez\n", map.prosCadena("Maria Fernanda de los Angeles Lopez"));
        assertEquals("Ana Torres\n", map.prosCadena("Ana Torres"));
        DetalleSolFragment detalle = new DetalleSolFragment();
        // Here the only break is at the space at 24, the first at or after index 20, with nothing
        // past 40.
        assertEquals("Avenida Nueve de Octubre\ny Pedro Carbo\n", detalle.prosCadena("Avenida Nueve de Octubre y Pedro Carbo"));
    }

    @Test
    public void bearing_followsTheQuadrantOfTheMove() {
        MyMapFragment map = new MyMapFragment();
        // Each row is a latitude change, a longitude change and the expected bearing. A move with
        // no latitude change gives 0 in either direction.
        double[][] moves = {{1, 1, 45}, {0, -2, 0}, {1, -1, -45}, {-1, 1, 135}, {-1, -1, -135}, {0, 1, 0}};
        for (double[] m : moves) {
            float bearing = map.getBearin(map.oldLat + m[0], map.oldLng + m[1]);
            assertEquals("move " + m[0] + "," + m[1], m[2], bearing, 1e-4);
        }
    }

    @Test
    public void files_keepDriverQueueSessionBasesTariffsAndTheRunningMeter() throws Exception {
        connected();
        push(BASES);
        push("OT,1,0,23,2.00,0.25,0.5,0.25,0.125,1.0,#");
        service.mLogin = "jperez";
        service.mClave = "1234";
        push(LOGIN);
        // Puts the driver third in the queue of base 1.
        service.resetDriverCola(3, "1");
        service.iMinuto = 2;
        service.dIstancia = 1.5f;
        // Saves the meter state to file.
        service.salvaTaximetro(true);

        // The new instance must find everything set above only in the files.
        PrimeroDeOctubreService again = restarted();
        assertEquals("7", again.idtaxi);
        assertEquals("-2.1894", again.lat);
        assertEquals("-79.8891", again.lng);
        assertEquals("0991234567", again.mTelefonoconductor);
        assertEquals("1", again.idBase);
        assertEquals(3, again.posColaInBase);
        assertTrue(again.inBase);
        // The base name comes from the stored bases list, matched by id 1.
        assertEquals("Malecon", again.NombreBase);
        assertEquals("Triangulo", again.Bases.get(1).NombreBase);
        assertEquals(3, again.Bases.get(1).Puntos.size());
        // The session is kept as login and password separated by a comma.
        assertEquals("jperez,1234", again.sesion);
        assertTrue(again.readTaximeterData());
        assertEquals(1, again.tarifas.size());
        assertEquals(1.0f, again.aRanque, 0);
        assertEquals(1.5f, again.dIstancia, 0.001);
        // At least 2, since the restored meter is running again.
        assertTrue(again.iMinuto >= 2);
        assertEquals("TERMINAR", again.taximeterEstate);
        assertTrue(again.looptaximeterruning);
        // Stops the restored meter so its loop does not go on past the test.
        again.stopTaximeter();
    }
}
