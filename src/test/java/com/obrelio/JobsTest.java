/*
 * Each test starts a new Central process in central(), drives the app through AppHost and the
 * static MainActivity.serviceReference, and waits with until(), which alternates AppHost.run with
 * a condition and fails after 30 s of real time with the screen text attached. Helpers build on
 * each other: loggedIn starts the app and logs in, offer has the operator push a request, and
 * accepted combines both and accepts it. A restart is simulated by closing the service's socket
 * and calling AppHost.start again, which replaces the activity and service controller while the
 * app's files stay. loop() advances only looper time, so the service's periodic task fires without
 * real waiting.
 */
package com.obrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * One test per job of the design, through MainActivity, the service and the fragments as the app
 * joins them, against the stubs/ stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Central central;

    @Before
    public void central() throws Exception {
        central = new Central();
    }

    @After
    public void stop() throws Exception {
        // Both checks cover tests that ended before a service or socket existed; the socket is
        // closed before the Central process so the app's connection ends first.
        if (MainActivity.serviceReference != null && MainActivity.serviceReference.clientSocket != null) {
            MainActivity.serviceReference.clientSocket.close();
        }
        central.close();
    }

    static PrimeroDeOctubreService service() {
        return MainActivity.serviceReference;
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("no " + what + "\n" + AppHost.screen());
            AppHost.run(50);
        }
    }

    static String text(String id) {
        return ((TextView) AppHost.view(id)).getText().toString();
    }

    /**
     * A missing view counts as not shown, so waits can poll for views that appear later.
     */
    static boolean shown(String id) {
        try {
            return AppHost.view(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static void login(String user, String clave) throws Exception {
        until("login form", () -> shown("buttonLogin"));
        ((TextView) AppHost.view("editTextLogin")).setText(user);
        ((TextView) AppHost.view("editTextClave")).setText(clave);
        AppHost.view("buttonLogin").performClick();
    }

    static void loggedIn(String user, String clave) throws Exception {
        AppHost.start();
        login(user, clave);
        // actualfragment 1 together with a visible state button marks the main map screen.
        until("map", () -> service().actualfragment == 1 && shown("stateButton"));
        // Ends when the driver URL is non-empty, or at once for an account whose idtaxi is "0".
        until("tariffs and upload URLs", () -> !service().UrlDriver.equals("") || service().idtaxi.equals("0"));
    }

    /** The 20 s loop of the service runs once. */
    static void loop() throws InterruptedException {
        // idleFor moves only looper time, so the 20 s pass instantly; run(300) then gives threads
        // started by the task real time to reach the Central process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppHost.run(300);
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null", so equals checks never meet a null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    void offer() throws Exception {
        central.type("nueva,31,0,0,-2.1920,-79.8850,-2.1700,-79.9000,0,Av. 9 de Octubre 100,Frente al parque");
        until("offer", () -> shown("buttonAceptar"));
    }

    void accepted() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        offer();
        AppHost.view("buttonAceptar").performClick();
        until("detail", () -> shown("buttonEjecutar"));
    }

    /** A server table stored by an earlier start, listing these ports of this machine. */
    static void serverTable(int... ports) throws Exception {
        StringBuilder xml = new StringBuilder("<servidores><primerodeoctubre><conductor>\n");
        for (int i = 0; i < ports.length; i++) {
            xml.append("<servidor").append(i + 1).append("><ip>127.0.0.1</ip><puerto>").append(ports[i]).append("</puerto></servidor").append(i + 1).append(">\n");
        }
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ip_table.xml").toPath(),
                xml.append("</conductor></primerodeoctubre></servidores>").toString());
    }

    @Test
    public void start_connectsInTheForegroundAndFailsOverToTheNextServer() throws Exception {
        // The effect text makes type() wait until the log shows the command took hold, before the
        // app starts.
        central.type("http,off", "http detenido");
        serverTable(6099, 6081);
        AppHost.start();
        // Checked right after start, so the foreground notification must be posted within start's
        // half second.
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        // serverIndex 1 is the second table entry, port 6081, so the app has moved past 6099.
        until("connection to the second server", () -> service().serverIndex == 1 && service().clientSocket.clienteConectado());
        until("Conectado", () -> AppHost.screen().contains("1ro Octubre Conductor / Conectado"));
    }

    @Test
    public void login_refusesAWrongClaveAndLogsInAgainByItselfAfterARestart() throws Exception {
        AppHost.start();
        login("jperez", "0000");
        until("refusal", () -> toast().equals("Login o clave incorrectos."));
        login("jperez", "1234");
        until("map", () -> shown("stateButton"));
        until("extras", () -> service().fotoPerfil != null);
        assertEquals(2, service().Bases.size());
        assertEquals(3, service().tarifas.size());
        assertTrue(new File(service().getFilesDir(), "bases2.txt").exists());
        // Closing the socket and starting again acts as a restart: a new activity and service,
        // while files written so far, such as bases2.txt, remain.
        service().clientSocket.close();

        AppHost.start();
        // No login call here: loged must become true from what the earlier run stored.
        until("login from the stored session", () -> service().loged);
        assertEquals("7", service().idtaxi);
        assertTrue(shown("stateButton"));
    }

    @Test
    public void gps_showsTheTaxiSendsThePositionAndAsksToTurnTheGpsOn() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        until("taxi marker", () -> MainActivity.mapfragment.mytaximarker != null);
        assertEquals(-79.8891, MainActivity.mapfragment.mytaximarker.getPosition().longitude, 1e-9);
        loop();
        // The position reaches the server only after the periodic task runs, hence loop() before
        // this wait.
        until("position at the server", () -> central.log().contains("G,7,-2.1894,-79.8891,#"));
        // Navigation chosen before the map is ready is applied once it is.
        AppHost.menu("Mapa");
        AppHost.view("imageViewNav").performClick();
        // A zoom of 19.5 is how the navigation view is recognised.
        until("navigation view", () -> MainActivity.mapfragment.mMap != null && MainActivity.mapfragment.mMap.getCameraPosition().zoom == 19.5f);

        // GPS is turned off through the service's own LocationManager to bring up the prompt.
        shadowOf((LocationManager) service().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        until("GPS prompt", () -> shown("buttogpsSalir") && shown("buttogpsNoSalir"));
    }

    @Test
    public void state_aLongPressTogglesLibreOcupadoAndEstadosSetsAny() throws Exception {
        loggedIn("jperez", "1234");
        // A 600 ms hold is the long press that switches the state.
        AppHost.hold(AppHost.view("stateButton"), 600);
        until("Ocupado", () -> text("stateButton").equals("OCUPADO"));

        AppHost.menu("Estados");
        until("the server's states", () -> shown("listViewEt2") && ((ListView) AppHost.view("listViewEt2")).getCount() == 5);
        ListView list = (ListView) AppHost.view("listViewEt2");
        // Position 3 of the server's five states is expected to set idestado "5".
        list.performItemClick(null, 3, 3);
        until("Mantenimiento", () -> text("stateButton").equals("MANTENIMIENTO") && service().idestado.equals("5"));
    }

    @Test
    public void bases_enteringJoinsTheQueueAndServerPushesMoveOrRemoveIt() throws Exception {
        // A second driver's packets, sent before this app logs in, leave this taxi second in the
        // queue once loop() reports its GPS point.
        central.driver("#LoginPassword,mlopez,abcd,1,1.1.6,#", "#Cambiardetaxi,8,0,22,#", "#M,8,1,#");
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1900, -79.8800);
        loop();
        until("queue place", () -> shown("layoutCola") && text("textViewBase").equals("Malecon") && text("textViewPosicion").equals("2"));
        // A new raw connection sends a packet that moves this taxi up to place 1; the earlier
        // socket stays open in Central.drivers until close().
        central.driver("#LoginPassword,mlopez,abcd,1,1.1.6,#", "#D,8,1,1,#");
        until("moving up", () -> text("textViewPosicion").equals("1"));
        central.type("sacar,7");
        until("removal", () -> !shown("layoutCola"));

        // 0.0005° of latitude, about 55 m, from the point that was removed puts the taxi back in
        // the queue after the next loop().
        AppHost.gps(-2.1895, -79.8800);
        loop();
        until("queue place again", () -> shown("layoutCola"));
        service().clientSocket.close();
        AppHost.start();
        // The restarted service must restore base and place 1 without any new GPS point.
        until("queue kept after a restart", () -> shown("layoutCola") && text("textViewBase").equals("Malecon") && text("textViewPosicion").equals("1"));
        // A point 0.0055° of latitude further, about 610 m, must take the taxi out of the queue
        // and send the matching packet to the server.
        AppHost.gps(-2.1950, -79.8800);
        loop();
        until("leaving", () -> !shown("layoutCola") && central.log().contains("#D,7,1,1,#"));
    }

    @Test
    public void request_anOfferCanBeAcceptedAndTheDetailOpens() throws Exception {
        accepted();
        assertTrue(AppHost.screen().contains("notification: Nueva Solicitud"));
        assertEquals("Ana Torres", text("textNombre"));
        assertEquals("3", service().Solicitudes.get(service().solicitudactual).idestado);
    }

    @Test
    public void request_aRejectedOfferGoesAndTheNextQueuedOneFollows() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        offer();
        // A second push while the first offer is on screen is queued, so mNSolicitudes holds both.
        central.type("nueva,32,1,0,-2.1960,-79.8830,0,0,0,Calle Chile 210,");
        until("queued offer", () -> service().mNSolicitudes.size() == 2);
        AppHost.view("buttonRechazar").performClick();
        until("rejection at the server", () -> central.log().contains("SR,600,#"));
        // split with limit -1 gives occurrences plus one, even for a match at the very end of the
        // log, so the check below proves seven more seconds brought no second rejection.
        AppHost.run(7000);
        assertEquals(1, central.log().split("SR,600,#", -1).length - 1);
        assertTrue(shown("buttonAceptar") && text("textViewDirSolicitud").equals("Calle Chile 210"));
        assertEquals(1, service().mNSolicitudes.size());
        AppHost.view("buttonAceptar").performClick();
        until("detail", () -> shown("buttonEjecutar"));
        // The detail must still be showing seven seconds after acceptance.
        AppHost.run(7000);
        assertTrue(shown("buttonEjecutar"));
    }

    @Test
    public void request_anOfferTakenByAnotherTaxiOrTimedOutGoes() throws Exception {
        // A second connection accepting request 600 makes the offer vanish with the not-available
        // toast.
        central.driver("#LoginPassword,mlopez,abcd,1,1.1.6,#", "#Cambiardetaxi,8,0,22,#");
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        offer();
        central.driver("#LoginPassword,mlopez,abcd,1,1.1.6,#", "#Aceptarsolicitud,8,600,#");
        until("offer gone", () -> !shown("buttonAceptar") && toast().equals("La solicitud ya no está disponible."));

        offer();
        // 46 s of looper time pass without real waiting, beyond the offer's time-out, after which
        // the buttons and the queue must both be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        until("offer timed out", () -> !shown("buttonAceptar") && service().mNSolicitudes.isEmpty());
    }

    @Test
    public void work_theDetailShowsTheRequestAndItsStatesReachTheServer() throws Exception {
        accepted();
        until("route and fare", () -> text("textDistancia").endsWith("[Km]") && text("textImporte").startsWith("$ "));
        // The destination text is the last field of the operator's push.
        assertEquals("Frente al parque", text("textDirDestino"));
        AppHost.view("buttonLlamar").performClick();
        // The call button is expected to start a dial activity whose data is a tel: URI of the
        // client's number.
        Intent dial = shadowOf(AppHost.activity).getNextStartedActivity();
        assertEquals("tel:0981112233", dial.getData().toString());
        AppHost.view("buttonReubic").performClick();
        until("relocation", () -> toast().equals("Dirección reubicada."));

        AppHost.view("buttonEjecutar").performClick();
        // Two polylines on the map show the route after Ejecutar switches to fragment 1.
        until("route on the map", () -> service().actualfragment == 1 && MainActivity.mapfragment.mMap.getPolylines().size() == 2);
        AppHost.view("solicitudlayout").performClick();
        until("detail to complete", () -> shown("buttonCompletar"));
        // Abort is opened and then cancelled before completing, so the abort path must leave the
        // request in place.
        AppHost.view("buttonAbortar").performClick();
        AppHost.view("buttonCancelarAbortar").performClick();
        AppHost.view("buttonCompletar").performClick();
        until("request completed", () -> service().Solicitudes.isEmpty() && service().actualfragment == 1);
        // Completion is confirmed by the server's reply line for request 600 in the log.
        assertTrue(central.log().contains("#Cambioestadosolicitudconductor,ok,600,7,#"));
    }

    @Test
    public void work_theClientCancellingAlertsTheDriver() throws Exception {
        accepted();
        central.type("cancelar,600");
        until("cancellation", () -> service().Solicitudes.isEmpty() && AppHost.screen().contains("notification: Solicitud Cancelada"));
        assertTrue(shown("stateButton"));
    }

    static void allDayTariff() {
        // Clearing first leaves exactly one tariff, so every fare below follows from its values
        // alone.
        service().tarifas.clear();
        service().tarifas.add(new CTarifa(1, 0, 23, 2.0f, 0.25f, 0.5f, 0.25f, 0.125f, 1.0f));
    }

    static String tarifario(double lngDestino) throws Exception {
        // Origin, destination and estado are set directly instead of by map drags; both points lie
        // on latitude -2.19, so the distance depends only on the longitude gap.
        TarifarioFragment f = (TarifarioFragment) AppHost.activity.getFragmentManager().findFragmentById(R.id.container);
        f.origenLoc = new LatLng(-2.19, -79.88);
        f.destinoLoc = new LatLng(-2.19, lngDestino);
        f.estado = 1;
        AppHost.view("imageButtonCalcular").performClick();
        until("fare", () -> shown("detallesLayout"));
        return text("textViewMony");
    }

    @Test
    public void fare_tarifarioAppliesTheMinimumAndTheBandPast10Km() throws Exception {
        loggedIn("jperez", "1234");
        allDayTariff();
        AppHost.gps(-2.19, -79.88);
        AppHost.menu("Tarifario");
        until("map", () -> shown("imageButtonDestino"));
        // About 1 km: 1.00 + 0.50 is under the minimum of 2.00.
        assertEquals("$ 2.00", tarifario(-79.871));
        AppHost.view("imageButtonReiniciar").performClick();
        // About 12.2 km: 1.00 + 3 x 0.50 + 7 x 0.25 + 2.2 x 0.125 = 4.53, rounded down to 4.50.
        assertEquals("$ 4.50", tarifario(-79.77));
        // 0.11° of longitude at latitude -2.19 is about 0.11 x 111.3 x cos(2.19°) ≈ 12.24 km,
        // which is why the text starts with 12.2.
        assertTrue(text("textViewDistance").startsWith("12.2"));
    }

    @Test
    public void fare_theDetailPricesARequestWithoutImporteAndKeepsAGivenOne() throws Exception {
        loggedIn("jperez", "1234");
        // With this tariff the expected fares, 3.175 shown as 3.15 here and 4.525 as 4.50 in the
        // tarifario test, both agree with cutting down to a multiple of 0.05.
        allDayTariff();
        AppHost.gps(-2.1894, -79.8891);
        // The eighth value after nueva is 0 and the last is empty, so the detail must price the
        // ride itself and show no destination.
        central.type("nueva,31,0,0,-2.19,-79.88,-2.19,-79.8287,0,Av. 9 de Octubre 100,");
        until("offer", () -> shown("buttonAceptar"));
        AppHost.view("buttonAceptar").performClick();
        // About 5.7 km: 1.00 + 3 x 0.50 + 2.7 x 0.25 = 3.18, shown as 3.15.
        until("fare", () -> shown("textImporte") && text("textImporte").equals("$ 3.15"));
        assertEquals("No disponible", text("textDirDestino"));
        AppHost.view("buttonEjecutar").performClick();
        until("map", () -> service().actualfragment == 1);
        AppHost.view("solicitudlayout").performClick();
        until("detail", () -> shown("buttonCompletar"));
        AppHost.view("buttonCompletar").performClick();
        until("completed", () -> service().Solicitudes.isEmpty());

        // The same route with 7.5 in that place: the given importe is shown as $ 7.50 instead of a
        // computed fare.
        central.type("nueva,32,1,0,-2.19,-79.88,-2.19,-79.8287,7.5,Calle Chile 210,Esquina");
        until("offer", () -> shown("buttonAceptar"));
        AppHost.view("buttonAceptar").performClick();
        until("detail", () -> shown("textImporte") && text("textImporte").equals("$ 7.50"));
    }

    @Test
    public void taximeter_runsByTheTariffStopsAtTheMinimumAndSurvivesARestart() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        AppHost.menu("Taxímetro");
        AppHost.hold(AppHost.view("startstop"), 600);
        until("Ocupado", () -> service().estado.equals("Ocupado") && service().looptaximeterruning);
        // Three fixes one second apart, each 0.001° of longitude further, about 111 m per step,
        // add up to roughly 0.33 km.
        for (int i = 1; i <= 3; i++) {
            AppHost.run(1000);
            AppHost.gps(-2.1894, -79.8891 + 0.001 * i);
        }
        until("distance", () -> service().dIstancia > 0.3f && text("textViewDistancia").startsWith("0.3"));
        // About three seconds of running keep the clock under ten seconds, hence the 00:00:0
        // prefix.
        assertTrue(text("textViewClock").startsWith("00:00:0"));
        AppHost.hold(AppHost.view("startstop"), 600);
        until("Libre", () -> service().estado.equals("Libre") && !service().looptaximeterruning);
        // For such a short ride the amount to pay equals the minimum fare.
        assertEquals(service().cMinima, service().aPagar, 0.001);

        AppHost.hold(AppHost.view("startstop"), 600);
        // A third hold restarts the meter, which is saved to taximeterdata.txt; after the restart
        // it must run again in state TERMINAR.
        until("meter saved", () -> service().looptaximeterruning && new File(service().getFilesDir(), "taximeterdata.txt").length() > 0);
        service().clientSocket.close();
        AppHost.start();
        until("meter running after the restart", () -> service().looptaximeterruning && service().taximeterEstate.equals("TERMINAR"));
    }

    @Test
    public void taximeter_doesNotStartWithoutBalance() throws Exception {
        loggedIn("jperez", "1234");
        // A pushed balance of 0.10 is expected to be too low to start the meter.
        central.type("saldo,7,0.10");
        until("balance", () -> service().saldo == 0.10f);
        AppHost.menu("Taxímetro");
        AppHost.hold(AppHost.view("startstop"), 600);
        // The toast and the stopped meter are checked at once after the hold, with no wait.
        assertEquals("Saldo insuficiente. Recargue por favor", toast());
        assertTrue(!service().looptaximeterruning);
    }

    @Test
    public void tarifario_routesTheDraggedPointsAndPricesThem() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        AppHost.menu("Tarifario");
        until("map", () -> shown("imageButtonDestino"));
        View map = AppHost.view("maptarifa");
        // The first drag moves the map before Destino is pressed and the second after it; Calcular
        // then routes between the two points.
        AppHost.drag(map, 100, 50);
        AppHost.view("imageButtonDestino").performClick();
        AppHost.drag(map, -300, -200);
        AppHost.view("imageButtonCalcular").performClick();
        until("fare", () -> shown("detallesLayout") && text("textViewMony").startsWith("$ "));
        assertTrue(text("textViewDistance").endsWith("[Km]"));
        AppHost.view("imageButtonReiniciar").performClick();
        assertTrue(!shown("detallesLayout") && shown("imageButtonDestino"));

        // With no route service the failure is told and Reiniciar starts over.
        central.close();
        AppHost.drag(map, 100, 50);
        AppHost.view("imageButtonDestino").performClick();
        AppHost.drag(map, -300, -200);
        AppHost.view("imageButtonCalcular").performClick();
        // With the Central process closed, the route request fails and the fare details stay
        // hidden.
        until("route failure", () -> toast().equals("No se pudo calcular la ruta") && shown("imageButtonReiniciar"));
        assertTrue(!shown("detallesLayout"));
        AppHost.view("imageButtonReiniciar").performClick();
        assertTrue(shown("imageButtonDestino"));
    }

    @Test
    public void history_listsLastMonthAndShowsATappedRideOnTheMap() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        AppHost.menu("Historial");
        // The server is expected to return three rides, one of them rejected.
        until("history", () -> shown("listViewHistory") && ((ListView) AppHost.view("listViewHistory")).getCount() == 3);
        assertEquals("Carreras del Último mes: 3", text("textViewHistoryCantidad"));
        assertEquals("Rechazadas: 1", text("textViewRechazadasHistory"));
        ListView list = (ListView) AppHost.view("listViewHistory");
        // Tapping the first ride draws one polyline on the map and sets historyState.
        list.performItemClick(null, 0, 0);
        until("ride on the map", () -> service().actualfragment == 1 && MainActivity.mapfragment.mMap.getPolylines().size() == 1);
        assertTrue(service().historyState);
    }

    @Test
    public void clave_refusesEmptyFieldsAMismatchAndAWrongClaveThenChangesIt() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.menu("Clave");
        // Empty fields and unequal new claves are refused locally with an immediate toast; a wrong
        // current clave needs the server's answer, hence the until waits.
        AppHost.view("imageButtonclaveAceptar").performClick();
        assertEquals("Rellene todos los campos por favor.", toast());
        clave("1234", "nueva", "otra");
        assertEquals("Error en las nuevas claves. Por favor introduzcalas nuevamente.", toast());
        clave("0000", "nueva", "nueva");
        until("wrong clave refused", () -> toast().equals("La clave actual no es correcta."));
        clave("1234", "nueva", "nueva");
        until("clave changed", () -> toast().equals("Clave cambiada."));
        // checkSesion returns the stored login and clave joined by a comma, so the new clave must
        // have been stored.
        assertEquals("jperez,nueva", service().checkSesion());
    }

    static void clave(String actual, String nueva1, String nueva2) {
        ((TextView) AppHost.view("editTextActual")).setText(actual);
        ((TextView) AppHost.view("editTextClaveNueva1")).setText(nueva1);
        ((TextView) AppHost.view("editTextClaveNueva2")).setText(nueva2);
        AppHost.view("imageButtonclaveAceptar").performClick();
    }

    @Test
    public void vehiculo_anOwnerChoosesATaxiOrNone() throws Exception {
        // This account has three vehicles to choose from: position 1 selects idtaxi 9 with code
        // 103, and position 2 leaves it with idtaxi 0.
        loggedIn("mlopez", "abcd");
        AppHost.menu("Vehículos");
        until("vehicles", () -> shown("listViewVehiculos") && ((ListView) AppHost.view("listViewVehiculos")).getCount() == 3);
        ((ListView) AppHost.view("listViewVehiculos")).performItemClick(null, 1, 1);
        until("taxi 103", () -> service().idtaxi.equals("9") && service().mCodigotaxi.equals("103"));
        ((ListView) AppHost.view("listViewVehiculos")).performItemClick(null, 2, 2);
        until("no taxi", () -> service().idtaxi.equals("0") && toast().equals("Vehículo cambiado."));
    }

    @Test
    public void foto_takenWithTheFrontCameraIsSavedUploadedAndShown() throws Exception {
        loggedIn("jperez", "1234");
        until("downloaded photo", () -> service().fotoPerfil != null);
        // Without a camera the shutter takes nothing.
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        AppHost.menu("Foto");
        AppHost.view("imageButtonShutt").performClick();
        // device() adds the two lenses back, so the second Foto screen opens camera 1, the front
        // one.
        AppHost.device();
        AppHost.menu("Foto");
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        AppHost.view("imageButtonShutt").performClick();
        // The upload is recognised by the Central log line naming a file that starts with 11-.
        until("upload", () -> central.log().contains("archivo subido 11-"));
        // The frame is brown; the downloaded photo was blue.
        until("photo on the main screen", () -> shown("stateButton") && android.graphics.Color.red(service().fotoPerfil.getPixel(50, 50)) > 150);
        assertTrue(((android.widget.ImageView) AppHost.view("imageViewFoto")).getDrawable() != null);
        assertTrue(new File(service().newFotoPerfilPath).length() > 0);
    }

    @Test
    public void alarma_sendsOwnUntilStoppedAndShowsOthers() throws Exception {
        loggedIn("jperez", "1234");
        AppHost.gps(-2.1894, -79.8891);
        AppHost.menu("Alarma");
        until("alarm sent", () -> toast().equals("Alarma enviada."));
        // 26 s of looper time covers sends at 0, 10 and 25 s; a fourth, at 40 s, would fall
        // outside.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        // Sent at once, after 10 s and every 15 s after that.
        until("alarm repeated", () -> central.log().split("<- conductor 11 taxi 7: #Alarma,Juan Perez").length - 1 == 3);
        // Choosing Alarma again while it runs stops it.
        AppHost.menu("Alarma");
        until("alarm stopped", () -> toast().equals("Alarma desactivada."));

        // Operator pushes an alarm from taxi 8; its marker appears once the alarm is listed.
        central.type("alarma,8");
        until("other taxi's alarm", () -> service().TaxiAlarms.size() == 1 && AppHost.screen().contains("notification: Alarma de Pánico"));
        until("marker", () -> service().TaxiAlarms.get(0).marker != null);
        GoogleMap map = MainActivity.mapfragment.mMap;
        // Centring the camera on the marker puts it where the tap below lands: the middle of the
        // band from 150 px below the top to 300 px above the bottom, y = 150 + 275 = 425 for a
        // 1000 px tall view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(service().TaxiAlarms.get(0).marker.getPosition(), 16));
        View mapView = MainActivity.mapfragment.getChildFragmentManager().findFragmentById(R.id.location_map).getView();
        // The camera's target is drawn at the middle of the area the map's padding leaves.
        AppHost.tap(mapView, mapView.getWidth() / 2f, 150 + (mapView.getHeight() - 450) / 2f);
        until("alarm data", () -> shown("textViewAlarmCodigo") && text("textViewAlarmCodigo").equals("Unidad: 102"));
        AppHost.view("buttonCerrarAlarm").performClick();
        central.type("alarmaoff,8");
        until("alarm ended", () -> service().TaxiAlarms.isEmpty());
    }

    @Test
    public void radio_playsMessagesReplaysTogglesAndSendsWithTheMic() throws Exception {
        loggedIn("jperez", "1234");
        // Operator plays aviso.wav as a radio message; the 1000 ms length from AppHost.device lets
        // playback finish.
        central.type("radio,0,aviso.wav");
        until("message played", () -> text("textViewMsgData").startsWith("Unidad: UCTG-Admin") && !service().voiceDriverMessageHandler.playing);
        assertTrue(service().voiceDriverMessageHandler.DataMessages.get(0).played);
        AppHost.view("FrameLayoutPlay").performClick();
        until("replay", () -> service().voiceDriverMessageHandler.replayingState == 2);
        AppHost.view("imageViewMicUctg").performClick();
        // Tapping the mic turns radio reception off and stops any message that is playing.
        assertTrue(!service().enableRadioReceiveUctg && !service().voiceDriverMessageHandler.playing);
        // Holding the mic for 2 s records a message, whose upload shows in the log as a file
        // starting with 7-0-.
        AppHost.hold(AppHost.view("imageViewMicUctg"), 2000);
        until("voice message sent", () -> central.log().contains("archivo subido 7-0-"));
    }

    @Test
    public void vozCliente_countsListsPlaysAndSendsMessagesInTheDetail() throws Exception {
        accepted();
        central.type("vozcliente,600,aviso.wav");
        // The client message count must reach 1 before its list is opened; the list then holds
        // three entries.
        until("message count", () -> shown("textViewCantMessages") && text("textViewCantMessages").equals("1"));
        until("played", () -> !service().voiceClientMessageHandler.playing);
        AppHost.view("layoutClientMessage").performClick();
        until("list", () -> shown("listViewMensajes") && ((ListView) AppHost.view("listViewMensajes")).getCount() == 3);
        ((ListView) AppHost.view("listViewMensajes")).performItemClick(null, 0, 0);
        until("replayed", () -> service().voiceClientMessageHandler.replaying);
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.hold(AppHost.view("layoutClientMessage"), 2000);
        until("message to the client", () -> central.log().contains("archivo subido 31-"));
    }

    @Test
    public void connection_tableErrorsNoAnswerAndNoNetworkShow() throws Exception {
        central.type("http,off", "http detenido");
        // Only port 6097 is listed, which is expected to give the table error toast.
        serverTable(6097);
        AppHost.start();
        until("table error", () -> toast().equals("Error en la tabla de servidores: ningún servidor responde"));
        service().clientSocket.close();

        serverTable(6098);
        // A socket bound on 6098 lets the connection complete but never replies, so login ends
        // with the no-answer toast; it is closed when the try block ends.
        try (ServerSocket silent = new ServerSocket(6098)) {
            AppHost.start();
            until("connection", () -> service().clientSocket.clienteConectado());
            login("jperez", "1234");
            until("no answer", () -> toast().startsWith("El servidor no responde."));
        }
        // Removing the active network through the service's ConnectivityManager must make the
        // activity swap in NoConectionFragment.
        shadowOf((ConnectivityManager) service().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        until("no-connection screen", () -> AppHost.activity.getFragmentManager().findFragmentById(R.id.container) instanceof NoConectionFragment);
    }

    @Test
    public void pushes_balanceAlertSanctionAndSalir() throws Exception {
        loggedIn("jperez", "1234");
        central.type("saldo,7,12.5");
        until("balance", () -> toast().equals("Su saldo es $ 12.5") && service().saldo == 12.5f);
        central.type("pilas,7");
        // The alert sound counts as played once its player has left the PREPARED state.
        until("alert sound", () -> central.log().contains("#Pilas,#") && shadowOf(service().nsSoundPlayerPilas).getState() != ShadowMediaPlayer.State.PREPARED);
        // Pushing idestado 4 for taxi 7 is expected to bring the sanction toast.
        central.type("estado,7,4");
        until("sanction", () -> toast().equals("Su unidad ha sido sancionada.") && service().idestado.equals("4"));
        AppHost.menu("Salir");
        assertTrue(AppHost.activity.isFinishing());
        // Salir must both finish the activity and make the service stop itself.
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }
}
