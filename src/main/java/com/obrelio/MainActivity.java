/*
 * Hosts the driver screens around a long-running service. onCreate starts and binds the service
 * and hands it a ResultReceiver whose callback passes each packet to processPack on the main
 * thread. The service reference is set once binding completes. It is shared state that the menu,
 * the login button, the offer dialog and each packet handler read and change directly. processPack
 * splits a packet on commas and chooses handlers by its first field. Most handlers swap the
 * fragment through show, which records the showing fragment in actual so that later packets can
 * tell which screen to update.
 */
package com.obrelio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Starts and binds the service, shows one screen at a time in the container and routes every
 * packet that the service hands on (key "pack") to the screen that is showing.
 */
public class MainActivity extends Activity {
    /**
     * Null until onServiceConnected runs. The menu, the buttons and the packet handlers assume
     * binding has finished.
     */
    public static PrimeroDeOctubreService serviceReference;
    public static Intent intent;
    public static FragmentManager fragmentManager;
    /**
     * Replaced by a new instance on every showMap, so identity checks against actual always refer
     * to the latest map.
     */
    public static MyMapFragment mapfragment;
    public static TaximeterFragment taximeterfragment;
    public static NotificationManager nm1;

    /**
     * The fragment last passed to show. It is compared by identity with the typed fields to decide
     * whether a packet's screen is the one on display.
     */
    Fragment actual;
    DetalleSolFragment detallefragment;
    ClaveFragment clavefragment;
    VehiculosFragment vehiculosfragment;
    CustomDialogClass solicitudDialog;
    View loginlayout, container;
    ImageView fotoView;
    /**
     * Result of bindService; onDestroy unbinds only when the bind was accepted.
     */
    boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service runs in this process, so the binder is cast to its LocalBinder to reach
            // the instance directly.
            serviceReference = ((PrimeroDeOctubreService.LocalBinder) binder).getService();
            // Any orientation other than landscape, including undefined, counts as portrait.
            serviceReference.isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        fragmentManager = getFragmentManager();
        nm1 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        fotoView = (ImageView) findViewById(R.id.imageViewFoto);
        container = findViewById(R.id.container);
        loginlayout = findViewById(R.id.loginlayout);
        loginlayout.setVisibility(View.GONE);
        final EditText login = (EditText) findViewById(R.id.editTextLogin);
        final EditText clave = (EditText) findViewById(R.id.editTextClave);
        ((Button) findViewById(R.id.buttonLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceReference.mLogin = login.getText().toString();
                serviceReference.mClave = clave.getText().toString();
                // Packets are comma-separated fields between # markers. For example, login user1
                // and clave pw give #LoginPassword,user1,pw,<imei>,<version>,#. A comma typed into
                // either field would shift every later field.
                String pack = "#LoginPassword," + serviceReference.mLogin + "," + serviceReference.mClave + "," + serviceReference.mImei + "," + serviceReference.version + ",#";
                serviceReference.clientSocket.sendPack(pack, true);
            }
        });

        intent = new Intent(this, PrimeroDeOctubreService.class);
        // The Handler is created on the UI thread, so onReceiveResult runs there and processPack
        // may touch views.
        intent.putExtra("receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    // An error in any one packet, such as a short field list or a null service, is
                    // printed and that packet is dropped, while later packets still arrive.
                    processPack(resultData.getString("pack"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Started before binding, so the service keeps running after onDestroy unbinds it.
        startService(intent);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound) unbindService(connection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each option's index becomes its item id, which onOptionsItemSelected switches on.
        // Reordering this array changes what each id does.
        String[] opciones = {"Mapa", "Taxímetro", "Tarifario", "Historial", "Vehículos", "Estados", "Clave", "Foto", "Alarma", "Salir"};
        for (int i = 0; i < opciones.length; i++) menu.add(Menu.NONE, i, i, opciones[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice first ends history mode, setting mapState back to 1.
        if (serviceReference.historyState) {
            serviceReference.historyState = false;
            serviceReference.mapState = 1;
        }
        switch (item.getItemId()) {
            case 0:
                showMap();
                break;
            case 1:
                taximeterfragment = new TaximeterFragment();
                show(taximeterfragment);
                break;
            case 2:
                show(new TarifarioFragment());
                break;
            case 3:
                serviceReference.cargandohistorial = true;
                show(new HistoryFragment());
                break;
            case 4:
                // Asks the server for the driver's taxis. The #Taxisasignados reply rebuilds the
                // list and replaces this fragment if it is still showing.
                serviceReference.clientSocket.sendPack("#Taxisasignados," + serviceReference.idconductor + ",#", true);
                vehiculosfragment = new VehiculosFragment();
                show(vehiculosfragment);
                break;
            case 5:
                // The state dialog belongs to the map fragment, so the map is brought up first
                // when another screen is showing.
                if (actual != mapfragment) showMap();
                mapfragment.showSwitchStateDialog();
                break;
            case 6:
                clavefragment = new ClaveFragment();
                show(clavefragment);
                break;
            case 7:
                show(new CTakeFotoFragment());
                break;
            case 8:
                // The service's alarmaactiva flag chooses between stopping the alarm and sending
                // one with the driver's and vehicle's details.
                if (serviceReference.alarmaactiva) {
                    serviceReference.stopalarm(serviceReference.idtaxi);
                } else {
                    serviceReference.startalarm(serviceReference.mNombreapellidos, serviceReference.mTelefonoconductor, serviceReference.mMarcataxi,
                            serviceReference.mMatriculataxi, serviceReference.mCodigotaxi, serviceReference.mColortaxi, serviceReference.idtaxi, serviceReference.idusuario);
                }
                break;
            case 9:
                serviceReference.stopRuning();
                finish();
                break;
        }
        return true;
    }

    /**
     * Every screen change passes through here. executePendingTransactions runs the replace at
     * once, so the fragment is attached before the caller uses it, for example
     * showSwitchStateDialog right after showMap.
     */
    void show(Fragment fragment) {
        loginlayout.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        actual = fragment;
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        fragmentManager.executePendingTransactions();
    }

    void showMap() {
        mapfragment = new MyMapFragment();
        show(mapfragment);
    }

    void showLogin() {
        container.setVisibility(View.GONE);
        loginlayout.setVisibility(View.VISIBLE);
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The offer of the request the service holds as current; it stays open until the server
     * answers Aceptar or Rechazar, or the offer goes.
     */
    void showSolicitud() {
        // An open dialog is reused, so a second offer only refreshes the address instead of
        // stacking a new dialog.
        if (solicitudDialog == null || !solicitudDialog.isShowing()) {
            solicitudDialog = new CustomDialogClass(this, R.layout.nuevasolicitud, R.layout.nuevasolicitud, "Nueva Solicitud", R.drawable.noti, false);
            // Not cancelable: it closes only through closeSolicitud, after a server reply or a
            // dropped offer.
            solicitudDialog.setCancelable(false);
            solicitudDialog.show();
            ((Button) solicitudDialog.findViewById(R.id.buttonAceptar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons read idSolicitudActual at click time, so they answer whichever
                    // request the service holds as current then. Rejecting uses the short SR
                    // header.
                    serviceReference.clientSocket.sendPack("#Aceptarsolicitud," + serviceReference.idtaxi + "," + serviceReference.idSolicitudActual + ",#", true);
                }
            });
            ((Button) solicitudDialog.findViewById(R.id.buttonRechazar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serviceReference.clientSocket.sendPack("SR," + serviceReference.idtaxi + "," + serviceReference.idSolicitudActual + ",#", true);
                }
            });
        }
        ((TextView) solicitudDialog.findViewById(R.id.textViewDirSolicitud)).setText(serviceReference.dirSolicitud);
        // While actualfragment is 2, the onMap and onDetalle checks in processPack are false, so
        // map and detail packets are ignored.
        serviceReference.actualfragment = 2;
    }

    void closeSolicitud() {
        // Does nothing when no dialog was ever shown or it is already closed.
        if (solicitudDialog != null && solicitudDialog.isShowing()) solicitudDialog.dismiss();
    }

    /**
     * Closes the offer with that id, takes it out of the queue and stops its notification.
     */
    void endSolicitud(String idsolicitud) {
        closeSolicitud();
        // Walks backwards so that removing an entry doesn't skip the one after it. Every entry
        // with that id is removed.
        for (int i = serviceReference.mNSolicitudes.size() - 1; i >= 0; i--) {
            if (serviceReference.mNSolicitudes.get(i).idSolicitud.equals(idsolicitud)) serviceReference.mNSolicitudes.remove(i);
        }
        serviceReference.stopNotification();
    }

    /**
     * Drops the offer with that id, then shows the map and the next queued offer.
     */
    void dropSolicitud(String idsolicitud) {
        endSolicitud(idsolicitud);
        serviceReference.mapState = 1;
        showMap();
        // The service handles the next queued offer only after the map is showing.
        serviceReference.processNSolicitud();
    }

    /**
     * Removes the assigned request with that id and shows the plain map.
     */
    void removeSolicitud(String idsolicitud) {
        // Same backward walk as in endSolicitud, here over the assigned requests.
        for (int i = serviceReference.Solicitudes.size() - 1; i >= 0; i--) {
            if (serviceReference.Solicitudes.get(i).idsolicitud.equals(idsolicitud)) serviceReference.Solicitudes.remove(i);
        }
        // solicitudactual goes back to 0 once the request is gone.
        serviceReference.solicitudactual = 0;
        serviceReference.mapState = 1;
        showMap();
    }

    void processPack(String pack) {
        // split has no quoting, so a comma inside a text field divides it. String.split also drops
        // trailing empty fields, but the closing # keeps the last real field in place.
        String[] f = pack.split(",");
        String tipo = f[0];
        // A packet reaches the map only when the service reports screen 1 and the showing fragment
        // is the current mapfragment. Screen 9 plays the same role for the detail view.
        boolean onMap = serviceReference.actualfragment == 1 && actual == mapfragment;
        boolean onDetalle = serviceReference.actualfragment == 9 && actual == detallefragment;

        // Restores the profile photo, chooses map or login, and replays a pending offer or
        // cancellation saved on the service.
        if (tipo.equals("#ServiceStarted")) {
            if (serviceReference.fotoPerfil != null) fotoView.setImageBitmap(serviceReference.fotoPerfil);
            // A non-empty saved sesion counts as logged in, so the login form is skipped before
            // the server answers.
            if (serviceReference.loged || !serviceReference.sesion.equals("")) showMap();
            else showLogin();
            String pendiente = serviceReference.getSolPendiente();
            if (pendiente.equals("solicitud")) showSolicitud();
            if (pendiente.equals("cancelada")) {
                showToast("La solicitud fue cancelada por el cliente.");
                serviceReference.setSolPendiente("", false);
            }
        }
        if (tipo.equals("#NoRed") || tipo.equals("#NoRedTimeout")) show(new NoConectionFragment());
        if (tipo.equals("#IpTableError") && !serviceReference.loged) {
            // With more than two fields, f[1] gives the reason; otherwise a fixed text says no
            // server answers. For example, #IpTableError,timeout,# has three fields, so timeout is
            // shown.
            showToast("Error en la tabla de servidores: " + (f.length > 2 ? f[1] : "ningún servidor responde"));
        }
        if (tipo.equals("#LoginPassword")) {
            if (f[1].equals("loginok")) {
                // Only a login made through the form switches to the map. A login answer arriving
                // on another screen leaves that screen alone.
                if (loginlayout.getVisibility() == View.VISIBLE) showMap();
            } else {
                showToast("Login o clave incorrectos.");
                // Clearing sesion keeps the next #ServiceStarted from skipping the login form.
                serviceReference.sesion = "";
                showLogin();
            }
        }
        // G carries a fix, with latitude at f[1] and longitude at f[2]. It is applied only on the
        // map while updates are enabled, and the first fix moves mapState from 0 to 1.
        if (tipo.equals("G") && onMap && serviceReference.enableupdate) {
            mapfragment.updateMyposition(Double.valueOf(f[1]), Double.valueOf(f[2]));
            if (serviceReference.mapState == 0) serviceReference.mapState = 1;
        }
        if (tipo.equals("#GpsDisabled")) {
            serviceReference.showactgps = true;
            // The service's showactgps flag is set even off the map.
            if (onMap) {
                mapfragment.showActGps(true);
                serviceReference.setDelayActGps();
            }
        }
        if (tipo.equals("#GpsEnabled")) {
            serviceReference.showactgps = false;
            if (onMap) mapfragment.showActGps(false);
            serviceReference.removeActgps();
        }
        if (tipo.equals("#CloseApp")) {
            serviceReference.stopRuning();
            finish();
        }
        // Only f[1] is shown, which is the text up to its first comma.
        if (tipo.equals("#Msg")) showToast(f[1]);
        if (tipo.equals("#NuevaSol")) showSolicitud();
        if (tipo.equals("#Aceptarsolicitud") && f[1].equals("ok")) {
            // Fields 2 to 15 build the request with state 3, Asignada, so at least 16 fields are
            // needed, or the packet is dropped by the receiver's catch. The new request becomes
            // the current one, its offer is closed and dequeued, the pending mark is cleared, and
            // the detail screen opens with detalleestado 1.
            serviceReference.Solicitudes.add(new Solicitud(f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15], "3", "Asignada"));
            serviceReference.solicitudactual = serviceReference.Solicitudes.size() - 1;
            endSolicitud(f[2]);
            serviceReference.setSolPendiente("", false);
            serviceReference.detalleestado = 1;
            detallefragment = new DetalleSolFragment();
            show(detallefragment);
        }
        // With 1, the current offer is dropped and the next queued one is handled. With 2, further
        // down, only the map is shown, in mapState 2.
        if (tipo.equals("#SolicitudMapa") && f[1].equals("1")) dropSolicitud(serviceReference.idSolicitudActual);
        if (tipo.equals("#SolicitudNoDisponible")) {
            closeSolicitud();
            showToast("La solicitud ya no está disponible.");
            showMap();
            serviceReference.processNSolicitud();
        }
        if (tipo.equals("#SolicitudMapa") && f[1].equals("2")) {
            serviceReference.mapState = 2;
            showMap();
        }
        if (tipo.equals("#DetalleSolicitud")) {
            // f[1] is parsed as the detail state before the new screen is created.
            serviceReference.detalleestado = Integer.valueOf(f[1]);
            detallefragment = new DetalleSolFragment();
            show(detallefragment);
        }
        if (tipo.equals("#TogleSolicitud")) serviceReference.toglesolicitud = true;
        // On ok, f[3] is the new request state. State 5 keeps the request and shows the map in
        // mapState 2; any other state removes request f[2].
        if (tipo.equals("#Cambioestadosolicitudconductor")) {
            if (f[1].equals("ok")) {
                if (f[3].equals("5")) {
                    serviceReference.mapState = 2;
                    showMap();
                } else {
                    removeSolicitud(f[2]);
                }
            } else {
                showToast("No se pudo cambiar el estado de la solicitud.");
                if (onDetalle) detallefragment.showWait("", false);
            }
        }
        if (tipo.equals("#Ubicardireccion") && f[1].equals("ok")) showToast("Dirección reubicada.");
        // S has two layouts. When f[3] is 0, the flag is at f[4] and the request id at f[5];
        // otherwise both sit one field later. For example, S,a,b,0,F,77,x has seven fields, passes
        // the length check and cancels request 77, while an id of 0 cancels nothing.
        if (tipo.equals("S") && f.length > 6) {
            String idsolicitud = f[3].equals("0") ? f[5] : f[6];
            if ((f[3].equals("0") ? f[4] : f[5]).equals("F") && !idsolicitud.equals("0")) {
                serviceReference.CancelNotify();
                showToast("La solicitud fue cancelada por el cliente.");
                removeSolicitud(idsolicitud);
            }
        }
        if (tipo.equals("#Cambioestadotaxiconductor")) {
            if (f[1].equals("ok")) {
                // The requested state waits on the service in newEstado and newIdEstado and
                // becomes current only after the server accepts it.
                serviceReference.estado = serviceReference.newEstado;
                serviceReference.idestado = serviceReference.newIdEstado;
                if (onMap) {
                    // If CambioEstadoTaxi throws, the map falls back to refreshing only its state
                    // button.
                    try {
                        mapfragment.CambioEstadoTaxi();
                    } catch (Exception e) {
                        mapfragment.updateStateButtom();
                    }
                    mapfragment.dissmisSwitchStateDialog();
                }
            } else {
                showToast("No se pudo cambiar el estado.");
                if (onMap) mapfragment.dissmisSwitchStateDialog();
            }
        }
        if (tipo.equals("#Estadostaxi")) {
            serviceReference.estadostaxis.clear();
            // f[1] gives the count, and each state follows as an id and a name. For example,
            // #Estadostaxi,2,1,Ocupado,2,Libre yields the pairs at f[2]-f[3] and f[4]-f[5]. The
            // count is reparsed at each loop check.
            for (int i = 0; i < Integer.valueOf(f[1]); i++) {
                serviceReference.estadostaxis.add(new EstadoTaxis(Integer.valueOf(f[2 + 2 * i]), f[3 + 2 * i]));
            }
            // When sendedstate is 3, the state dialog is reopened once with the fresh list, and
            // the flag returns to 0.
            if (serviceReference.sendedstate == 3 && onMap) {
                serviceReference.sendedstate = 0;
                mapfragment.dissmisSwitchStateDialog();
                mapfragment.showSwitchStateDialog();
            }
        }
        if (tipo.equals("#Cambiarclave")) {
            // The wait indicator closes whether or not the change succeeded.
            if (actual == clavefragment) clavefragment.showWait("", false);
            if (f[1].equals("ok")) {
                // The new password becomes current and is saved only after the server confirms it.
                serviceReference.mClave = serviceReference.newPass;
                // The login is taken from sesion, up to its first comma.
                serviceReference.mLogin = serviceReference.sesion.substring(0, serviceReference.sesion.indexOf(","));
                serviceReference.SaveSesion();
                showToast("Clave cambiada.");
            } else {
                showToast("La clave actual no es correcta.");
            }
        }
        if (tipo.equals("#Taxisasignados")) {
            serviceReference.Taxis.clear();
            serviceReference.listTaAsignados.clear();
            for (int i = 0; i < Integer.valueOf(f[1]); i++) {
                // Each taxi takes 12 fields starting at index 2, so the second taxi starts at 14.
                // A row is checked when its taxi is the driver's current one.
                int k = 2 + 12 * i;
                Taxi taxi = new Taxi(f[k], f[k + 1], f[k + 2], f[k + 3], f[k + 4], f[k + 5], f[k + 6], f[k + 7], f[k + 8], f[k + 9], f[k + 10], f[k + 11], null);
                serviceReference.Taxis.add(taxi);
                serviceReference.listTaAsignados.add(new Item(taxi.idtaxi.equals(serviceReference.idtaxi) ? R.drawable.checked : R.drawable.unchecked, "Vehículo " + taxi.codigotaxi));
            }
            // A final Ninguno row follows the taxis and is checked when idtaxi is 0.
            serviceReference.listTaAsignados.add(new Item(serviceReference.idtaxi.equals("0") ? R.drawable.checked : R.drawable.unchecked, "Ninguno"));
            // The fragment is replaced only while the vehicle screen is showing.
            if (actual == vehiculosfragment) {
                vehiculosfragment = new VehiculosFragment();
                show(vehiculosfragment);
            }
        }
        if (tipo.equals("#Cambiardetaxi")) {
            if (f[1].equals("ok")) {
                // The code, colour, make and plate are copied from the last #Taxisasignados list.
                // If the new id isn't in that list, the old details stay.
                serviceReference.setIdtaxi(serviceReference.newIdTaxi);
                for (Taxi taxi : serviceReference.Taxis) {
                    if (taxi.idtaxi.equals(serviceReference.newIdTaxi)) {
                        serviceReference.mCodigotaxi = taxi.codigotaxi;
                        serviceReference.mColortaxi = taxi.colortaxi;
                        serviceReference.mMarcataxi = taxi.marcataxi;
                        serviceReference.mMatriculataxi = taxi.matriculataxi;
                    }
                }
                showToast("Vehículo cambiado.");
            } else {
                showToast("No se pudo cambiar de vehículo.");
            }
            // The wait indicator closes on both ok and failure.
            if (actual == vehiculosfragment) vehiculosfragment.showWait("", false);
        }
        // Reloads the history screen by showing a new instance, but only while history is on
        // display.
        if (tipo.equals("#HS") && actual instanceof HistoryFragment) show(new HistoryFragment());
        if (tipo.equals("#DHS")) {
            // History mode is marked so that the next menu choice resets it.
            serviceReference.historyState = true;
            serviceReference.mapState = 2;
            showMap();
        }
        // A new alarm, or an alarm-off that failed, redraws the map's components when the map is
        // showing.
        if ((tipo.equals("#NewAlarm") || (tipo.equals("#Alarmaoff") && !f[1].equals("ok"))) && onMap) mapfragment.updateComponentsMap();
        if (tipo.equals("#Alarma") && f[1].equals("ok")) showToast("Alarma enviada.");
        if (tipo.equals("#Alarmaoff") && f[1].equals("ok")) showToast("Alarma desactivada.");
        if (tipo.equals("#PlayBusy")) {
            // When f[1] is 2, the packet updates the detail screen's PTT control; any other value
            // updates the map's.
            if (f[1].equals("2")) {
                if (onDetalle) detallefragment.UpdatePTT(1);
            } else if (onMap) {
                mapfragment.UpdatePTTUctg(1);
            }
        }
        if (tipo.equals("#ShowLastMsg")) {
            if (onMap && f[1].equals("play")) {
                mapfragment.showLastMsg(0);
                mapfragment.UpdatePTTUctg(0);
            }
            if (onMap && f[1].equals("pause")) mapfragment.showLastMsg(1);
            if (onDetalle && f[1].equals("play")) detallefragment.UpdatePTT(0);
        }
        if (tipo.equals("#StartUpload")) showToast("Enviando mensaje de voz...");
        // Refreshes the client message count only on the detail screen.
        if (tipo.equals("VC") && onDetalle) detallefragment.UpdateNumclientMsgs();
        if (tipo.equals("#Recarga") && f[1].equals("ok")) showToast("Su saldo es $ " + f[2]);
        if (tipo.equals("#Sancionado")) showToast("Su unidad ha sido sancionada.");
        // #CleanTaximetro makes the same call with false.
        if (tipo.equals("#SaveTaximetro")) serviceReference.salvaTaximetro(true);
        if (tipo.equals("#CleanTaximetro")) serviceReference.salvaTaximetro(false);
        if (tipo.equals("#Fotoready")) {
            // Path and URL are copied into finals before the thread starts, so a later change on
            // the service doesn't affect this upload.
            final String path = serviceReference.newFotoPerfilPath;
            final String url = serviceReference.urlToUploadFoto;
            // The upload runs on its own thread, and its status is not checked. The local photo is
            // saved and the map shown without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new HttpFileUploader(url, path).doStart(new FileInputStream(path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            serviceReference.saveBmp(BitmapFactory.decodeFile(path));
            showMap();
        }
        if (tipo.equals("#UpdateFoto")) fotoView.setImageBitmap(serviceReference.fotoPerfil);
    }
}
