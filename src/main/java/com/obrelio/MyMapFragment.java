/*
 * Runs a taxi driver's map screen: the driver's own taxi marker and state button, a request's
 * origin, destination and routes, taxi alarms and bases, and controls for recording and replaying
 * voice messages. It keeps almost no state of its own. It reads and writes fields of the shared
 * object MainActivity.serviceReference, such as mapState, mypos, estado, Solicitudes, TaxiAlarms
 * and enableupdate. onCreateView wires the widgets, and onViewCreated asks for the map
 * asynchronously; onMapReady then stores mMap and runs setUpMap, which draws according to
 * mapState, so any method that touches mMap must not run before that callback. Position fixes come
 * in through updateMyposition. Routes go from updateMap to DownloadTask, which fetches directions
 * JSON off the UI thread, and then to ParserTask, which parses it and draws a polyline.
 */
package com.obrelio;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyMapFragment extends Fragment {


    /**
     * Root of the inflated layout, cast to LinearLayout in onCreateView.
     */
    View view;
    Button stateButton;
    GoogleMap mMap;
    /**
     * mytaximarker is kept so each redraw can remove the old taxi marker before adding one at the
     * new position. updateMap also assigns the origin marker to myDestinymarker, so after a valid
     * origin it points at an origin marker rather than the destination.
     */
    Marker mylocationmarker, myDestinymarker, mytaximarker;
    LatLng mypos;
    Button si, no;
    ImageButton solCall;

    /**
     * Set by updateMap and kept between calls; they feed the bounds and route URLs only while
     * nodestino or noorigen is false.
     */
    LatLng destinoLoc, origenLoc;
    /**
     * Replaced by new instances on every updateMap call, because an AsyncTask instance can be
     * executed only once.
     */
    DownloadTask downloadTask1, downloadTask2;

    /**
     * Position that getBearin last measured from. It starts at 0,0 and is reseeded by setUpMap in
     * mapStates 1 and 3 before the first bearing is computed.
     */
    double oldLat = 0, oldLng = 0;
    /**
     * Last bearing used. It is reused by updateComponentsMap and by the first camera placement in
     * mapState 1.
     */
    float mapbearing = 0;
    float Dmin = 5;
    /**
     * Minimum change in degrees of latitude or longitude before getBearin computes a new heading;
     * at 0, any difference at all counts as movement.
     */
    float Amin = 0;
    ImageView btNavegar, MicUctg;
    /**
     * Set by the long press so that the click Android still delivers on release (onLongClick
     * returns false) is swallowed instead of showing the hint message.
     */
    boolean statelongclick = false;
    /**
     * False until the camera has first jumped to the taxi. The first fix uses moveCamera at zoom
     * 16.5; later fixes animate and keep the current zoom and tilt.
     */
    boolean cameraseted = false;
    /**
     * Set by updateMap when the destination or origin coordinates parse to 0; a missing point is
     * left out of the camera bounds and route requests.
     */
    boolean nodestino = false;
    boolean noorigen = false;
    /**
     * Local mirror of serviceReference.toglenavigation. While it is true, updateMyposition rotates
     * the camera to the heading from getBearin instead of north-up.
     */
    boolean navegacion = false;
    /**
     * Set by the microphone long press. It stops the click that follows release from toggling
     * reception, and it tells ACTION_UP to stop the recording.
     */
    boolean miclongclickUctg = false;
    boolean miclongclickCoop = false;

    ProgressBar progPlayMsg;
    ImageView msgPlay;
    View msgPlayFrameLayout, msgDataLayout;

    TextView msgData, msgDataClose, waitext, waitext2, solNombre, solEstado, base, posicionCola;
    View colalayout, actgpslayout, waitlayaut2, solicitudlayout, waitlayaut;
    ListView listViewEstadosTaxis;
    ImageView solEstadoView;
    Handler delay;
    /**
     * Index in DataMessages that the close button removes; it starts at 0, the oldest entry.
     */
    int pos = 0;
    /**
     * Kept as fields so the dialogs' own button handlers and dissmisSwitchStateDialog can dismiss
     * them later.
     */
    CustomDialogClass SwitchState, AlarmData;
    boolean showactgps = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showactgps = MainActivity.serviceReference.showactgps;
        delay = new Handler();
        // Clears the new-profile-photo flag whenever the map screen is built.
        if (MainActivity.serviceReference != null)
            MainActivity.serviceReference.newFotoPerfil =false;
        // The cast requires map_fragment's root to be a LinearLayout; any other root throws
        // ClassCastException.
        view = (LinearLayout) inflater.inflate(R.layout.map_fragment,
                container, false);

        stateButton = (Button) view.findViewById(R.id.stateButton);

        // Colours the state button from the current estado before the map has loaded.
        updateStateButtom();

        btNavegar = (ImageView) view.findViewById(R.id.imageViewNav);

        // Restores the navigation icon and local flag from the shared toggle, so a rebuilt
        // fragment keeps the mode; setUpMap later applies the matching camera through
        // setNavegacion.
        if (MainActivity.serviceReference.toglenavigation) {
            btNavegar.setImageResource(R.drawable.ic_nav2);
            navegacion = true;
        } else {
            btNavegar.setImageResource(R.drawable.ic_nav);
            navegacion = false;
        }


        // Both branches first clear enableupdate. setNavegacion then schedules it back to true 5 s
        // later, but only when the map exists; otherwise the flag stays false until setUpMap sets
        // it again.
        btNavegar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (MainActivity.serviceReference.toglenavigation) {//está en navegacion entonces desactivamos e ir de true a false
                    MainActivity.serviceReference.enableupdate = false;
                    MainActivity.serviceReference.toglenavigation = false;
                    btNavegar.setImageResource(R.drawable.ic_nav);
                    setNavegacion(false);
                } else {
                    MainActivity.serviceReference.enableupdate = false;
                    MainActivity.serviceReference.toglenavigation = true;
                    btNavegar.setImageResource(R.drawable.ic_nav2);
                    setNavegacion(true);
                }

            }
        });

        // A short tap only sends a hint through sendToMain; the state actually changes on a long
        // press.
        stateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {


                if (statelongclick) {
                    statelongclick = false;
                } else {
                    MainActivity.serviceReference.sendToMain("#Msg,Para cambiar de estado mantenga presionado el botón.,#");


                }

            }
        });

        // A long press flips between Libre and Ocupado through changeState. Returning false lets
        // the normal click fire afterwards, which is why statelongclick is set first.
        stateButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                statelongclick = true;
                changeState();
                return false;
            }

        });
        // The spinner stays hidden except between starting a message and showLastMsg(1) reporting
        // that playback began.
        progPlayMsg = (ProgressBar) view.findViewById(R.id.progressBarPlayMsg);
        progPlayMsg.setVisibility(View.GONE);
        msgPlay = (ImageView) view.findViewById(R.id.imageViewPlayMsg);
        msgPlay.setBackgroundResource(R.drawable.msgplay);


        msgDataLayout = (View) view.findViewById(R.id.lastMsgLayout);
        msgDataLayout.setVisibility(View.GONE);


        msgPlayFrameLayout = (View) view
                .findViewById(R.id.FrameLayoutPlay);


        // Play control is a small state machine on replayingState. 0 (idle) starts the newest
        // message, shows the spinner and sets 1. 2 (playing) pauses and sets 3. 3 (paused) resumes
        // and sets 2. State 1, while a message is loading, and any other value are ignored.
        msgPlayFrameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                int replayingstate = MainActivity.serviceReference.voiceDriverMessageHandler.replayingState;
                switch (replayingstate) {
                    case 0:
                        // The playing flag stops a second tap from starting another playback while
                        // one is in progress.
                        if (!MainActivity.serviceReference.voiceDriverMessageHandler.playing) {

                            MainActivity.serviceReference.voiceDriverMessageHandler.playing = true;
                            int lenghtarray = MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages
                                    .size();

                            try {
                                // The index size - 1 selects the newest message in DataMessages.
                                MainActivity.serviceReference.voiceDriverMessageHandler.playMsg(lenghtarray - 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Nothing plays, so the button stays ready for another tap.
                                MainActivity.serviceReference.voiceDriverMessageHandler.playing = false;
                                break;
                            }
                            msgPlay.setVisibility(View.GONE);
                            progPlayMsg.setVisibility(View.VISIBLE);
                            // Stays 1 until showLastMsg(1) moves it to 2 once the player has
                            // actually started.
                            MainActivity.serviceReference.voiceDriverMessageHandler.replayingState = 1;
                        }
                        break;

                    case 2:
                        MainActivity.serviceReference.voiceDriverMessageHandler.replayingState = 3;
                        msgPlay.setBackgroundResource(R.drawable.msgplay);

                        MainActivity.serviceReference.voiceDriverMessageHandler.mediaPlayer.pause();
                        break;

                    case 3:
                        MainActivity.serviceReference.voiceDriverMessageHandler.mediaPlayer.start();
                        msgPlay.setBackgroundResource(R.drawable.msgpause);
                        MainActivity.serviceReference.voiceDriverMessageHandler.replayingState = 2;

                        break;
                    default:
                        break;
                }

            }


        });

        msgData = (TextView) view.findViewById(R.id.textViewMsgData);
        msgDataClose = (TextView) view.findViewById(R.id.textViewCloseMsgData);

        // Works only while nothing is playing. It removes the entry at pos only when another entry
        // follows it, so with size 1 and pos 0 the last message is kept. It then resets the replay
        // state and hides the panel after 250 ms.
        msgDataClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (!MainActivity.serviceReference.voiceDriverMessageHandler.playing) {
                    if (MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages.size() > pos + 1) {
                        MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages.remove(pos);

                    }
                    // Blue is a short feedback colour before the panel hides; showLastMsg paints
                    // it red again for the next message.
                    msgDataClose.setTextColor(Color.BLUE);
                    MainActivity.serviceReference.voiceDriverMessageHandler.replayingState = 0;
                    MainActivity.serviceReference.voiceDriverMessageHandler.actualplaying = 0;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgDataLayout.setVisibility(View.GONE);
                        }
                    }, 250);
                }
            }


        });
        MicUctg = (ImageView) view.findViewById(R.id.imageViewMicUctg);

        // Icon shows the reception flag: micclient1 when voice messages are received, micclient4
        // when they are not.
        if (MainActivity.serviceReference.enableRadioReceiveUctg) {
            MicUctg.setImageResource(R.drawable.micclient1);
        } else {
            MicUctg.setImageResource(R.drawable.micclient4);
        }


        // A tap toggles reception of voice messages unless it is the release that ends a recording
        // long press.
        MicUctg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (miclongclickUctg) {
                    miclongclickUctg = false;
                } else {

                    if (MainActivity.serviceReference.enableRadioReceiveUctg) {
                        MainActivity.serviceReference.enableRadioReceiveUctg = false;//se desactiva la recepcion mientras no present el boton
                        MicUctg.setImageResource(R.drawable.micclient4);
                        Toast.makeText(getActivity(), "Recepción de mensajes de voz \"Desactivada\"", Toast.LENGTH_SHORT).show();
                        // Turning reception off also stops any message that is playing.
                        MainActivity.serviceReference.voiceDriverMessageHandler.stopPlayAll();

                    } else {
                        MainActivity.serviceReference.enableRadioReceiveUctg = true;
                        MicUctg.setImageResource(R.drawable.micclient1);
                        Toast.makeText(getActivity(), "Recepción de mensajes de voz \"Activada\"", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A long press records a message to the driver URL. It runs only when saldo is at least
        // saldomin and no message is playing. toUnionMsg and ToUploadUrl are set before
        // startRecording so the recording knows its target.
        MicUctg.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                miclongclickUctg = true;
                if (MainActivity.serviceReference.saldo >= MainActivity.serviceReference.saldomin) {
                    if (!MainActivity.serviceReference.voiceDriverMessageHandler.playing) {
                        MainActivity.serviceReference.toUnionMsg = true;
                        // micclient2 marks recording until ACTION_UP restores the idle icon.
                        MicUctg.setImageResource(R.drawable.micclient2);
                        MainActivity.serviceReference.ToUploadUrl = MainActivity.serviceReference.UrlDriver;
                        MainActivity.serviceReference.voiceDriverMessageHandler.startRecording();
                    }
                } else {
                    Toast.makeText(getActivity(), "Saldo insuficiente. Recargue por favor", Toast.LENGTH_LONG).show();

                }

                return false;
            }

        });

        // On ACTION_DOWN it clears the long-press flag and, when UrlDriver is still empty, asks
        // the server for it with "#U, #" so the URL can arrive before a long press records. On
        // ACTION_UP it restores the idle icon and stops recording only if a long press started
        // one.
        MicUctg.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {

                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    miclongclickUctg = false;
                    if (MainActivity.serviceReference.UrlDriver.equals("")) {

                        MainActivity.serviceReference.clientSocket.sendPack("#U, #", true);

                    }
                }


                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (MainActivity.serviceReference.enableRadioReceiveUctg) {
                        MicUctg.setImageResource(R.drawable.micclient1);
                    } else {
                        MicUctg.setImageResource(R.drawable.micclient4);
                    }

                    if (miclongclickUctg) {
                        if (MainActivity.serviceReference.voiceDriverMessageHandler.recording) {
                            MainActivity.serviceReference.voiceDriverMessageHandler.stopRecording();
                        }
                    }
                }

                // Returning false leaves the event to the click and long-click detectors, which
                // need it to fire.
                return false;
            }

        });


        solNombre = (TextView) view.findViewById(R.id.textViewUser);
        solEstado = (TextView) view.findViewById(R.id.textViewEstado);
        base = (TextView) view.findViewById(R.id.textViewBase);
        posicionCola = (TextView) view.findViewById(R.id.textViewPosicion);
        solEstadoView = (ImageView) view.findViewById(R.id.imageViewEstadoSol);


        solCall = (ImageButton) view.findViewById(R.id.imageButtonSolCall);
        // Clears the request and navigation toggles, then opens the dialer. Any exception from
        // doCall, such as a failed lookup of the current request, is only printed.
        solCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.serviceReference.toglesolicitud = false;
                MainActivity.serviceReference.toglenavigation = false;
                try {
                    doCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        colalayout = (View) view.findViewById(R.id.layoutCola);
        colalayout.setVisibility(View.GONE);


        solicitudlayout = (View) view.findViewById(R.id.solicitudlayout);
        solicitudlayout.setVisibility(View.GONE);


        // Opens the request detail through sendToMain: idestado "3" sends "#DetalleSolicitud,1,#",
        // "5" sends "#DetalleSolicitud,2,#", and any other state sends nothing.
        solicitudlayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.serviceReference.toglesolicitud = false;
                MainActivity.serviceReference.toglenavigation = false;
                String idestado = MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idestado;

                if (idestado.equals("3")) {//Asignada
                    MainActivity.serviceReference.sendToMain("#DetalleSolicitud,1,#");
                }
                if (idestado.equals("5")) {//Enproceso
                    MainActivity.serviceReference.sendToMain("#DetalleSolicitud,2,#");
                }

            }
        });


        waitlayaut = (View) view.findViewById(R.id.waitlayout);
        waitlayaut.setVisibility(View.GONE);
        waitext = (TextView) view.findViewById(R.id.waittext);

        actgpslayout = (View) view.findViewById(R.id.actgpslayout);
        actgpslayout.setVisibility(View.GONE);

        si = (Button) view.findViewById(R.id.buttogpsSalir);


        // Hides the GPS prompt and opens the system location settings.
        si.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showActGps(false);

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        no = (Button) view.findViewById(R.id.buttogpsNoSalir);

        // Declining the prompt hides it, drops the pending prompt in the service and asks the main
        // activity to close the app.
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showActGps(false);
                MainActivity.serviceReference.removeActgps();
                MainActivity.serviceReference.sendToMain("#CloseApp,#");
            }
        });


        // mapStates 0 and 1 wait for a position fix, and 2 waits for the request route. The banner
        // is hidden by updateMyposition, setUpMap or ParserTask.
        if ((MainActivity.serviceReference.mapState == 0) || (MainActivity.serviceReference.mapState == 1)) {
            showWait("Geolocalizando...", true);
        }

        if (MainActivity.serviceReference.mapState == 2) {//es de solicitud

            showWait("Dibujando solicitud...", true);
        }

        return view;
    }

    /**
     * Uses ACTION_DIAL, so the dialer opens with the current request's number filled in after
     * "tel:" and the user still has to press call. Errors from looking up solicitudactual
     * propagate to the caller.
     */
    void doCall() throws Exception {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono));
        startActivity(intent);
    }


    /**
     * State 0 restores the idle icon according to the reception flag, and 1 shows micclient3;
     * other values leave the icon unchanged.
     */
    public void UpdatePTTUctg(int state) {

        switch (state) {
            case 0:
                if (MainActivity.serviceReference.enableRadioReceiveUctg) {
                    MicUctg.setImageResource(R.drawable.micclient1);
                } else {
                    MicUctg.setImageResource(R.drawable.micclient4);
                }
                break;

            case 1:
                MicUctg.setImageResource(R.drawable.micclient3);

                break;
            default:
                break;


        }
    }


    /**
     * tipo 0 shows the newest message's header, "Unidad: <code> HH:MM", and resets the play button
     * to idle. With an empty DataMessages the panel is left as it was. tipo 1 switches to the
     * pause icon and sets replayingState to 2, so the next tap pauses.
     */
    public void showLastMsg(int tipo) {
        switch (tipo) {
            case 0:

                int lenghtarray = MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages
                        .size();
                if (lenghtarray > 0) {
                    int hora = MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages
                            .get(lenghtarray - 1).hora;
                    int minuto = MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages
                            .get(lenghtarray - 1).minuto;

                    String varhora;
                    String varminuto;

                    // Zero-pads single digits: hora 7 and minuto 5 become "07:05"; values of 10 or
                    // more are used as they are.
                    if (hora < 10) {
                        varhora = "0" + String.valueOf(hora);
                    } else {
                        varhora = String.valueOf(hora);
                    }


                    if (minuto < 10) {
                        varminuto = "0" + String.valueOf(minuto);
                    } else {
                        varminuto = String.valueOf(minuto);
                    }
                    String codigouni = MainActivity.serviceReference.voiceDriverMessageHandler.DataMessages
                            .get(lenghtarray - 1).codigoUnidad;
                    msgData.setText("Unidad: " + codigouni + " " + varhora + ":" + varminuto + " ");
                    progPlayMsg.setVisibility(View.GONE);
                    msgPlay.setBackgroundResource(R.drawable.msgplay);
                    msgPlay.setVisibility(View.VISIBLE);
                    // Red marks a fresh message; the close button turns it blue.
                    msgDataClose.setTextColor(Color.RED);
                    msgDataLayout.setVisibility(View.VISIBLE);


                }

                break;

            case 1:

                msgPlay.setBackgroundResource(R.drawable.msgpause);
                progPlayMsg.setVisibility(View.GONE);
                msgPlay.setVisibility(View.VISIBLE);
                MainActivity.serviceReference.voiceDriverMessageHandler.replayingState = 2;

                break;
            default:
                break;
        }
    }

    public void dissmisSolicitud() {

        solicitudlayout.setVisibility(View.GONE);

    }

    public void showSolicitud() throws Exception {
        // Fills the request card from the entry at solicitudactual, but makes it visible only for
        // states "3" and "5"; for other states the card keeps whatever visibility it had. An empty
        // list changes nothing.
        if (MainActivity.serviceReference.Solicitudes.size() > 0) {
            int solactual = MainActivity.serviceReference.solicitudactual;


            // The client's name is wrapped onto several lines by prosCadena.
            solNombre.setText(prosCadena(MainActivity.serviceReference.Solicitudes.get(solactual).nombreapellidoscliente));
            solEstado.setText(MainActivity.serviceReference.Solicitudes.get(solactual).estadosolicitud);
            // getSolicitudesIcon parses idestado with Integer.valueOf, so a non-numeric value
            // throws; this method passes that exception on to its caller.
            solEstadoView.setImageResource(getSolicitudesIcon(MainActivity.serviceReference.Solicitudes.get(solactual).idestado));
            String idestado = MainActivity.serviceReference.Solicitudes.get(solactual).idestado;
            if (idestado.equals("3") || idestado.equals("5")) {
                solicitudlayout.setVisibility(View.VISIBLE);
            }

        }

    }

    // Splits the name into lines of roughly ten characters at the spaces
    String prosCadena(String nombre) {

        // espacio collects the positions of up to 20 spaces. espaciofinal holds the chosen
        // line-break positions, followed by the end of the name.
        int espacio[] = new int[20];
        int espaciofinal[] = new int[21];
        for (int a = 0; a < 20; a++) {
            espacio[a] = 0;

        }


        // w counts spaces, and space number w is stored at index w - 1.
        int w = 0;

        for (int h = 0; h < nombre.length(); h++) {
            if (nombre.charAt(h) == ' ') {
                w++;
                espacio[w - 1] = h;

            }
        }

        // A space becomes a break when its index exceeds 10 * con, and con grows after each break,
        // so breaks fall after indexes 10, 20, 30 and so on. For "aaaa bbbbbbb ccccc dddd" the
        // spaces are at 4, 12 and 18: only 12 qualifies, so hh becomes 1. The loop stops at the
        // first 0 in espacio.
        int con = 1;
        int hh = 0;
        int b = 0;
        while (espacio[b] != 0) {
            if (espacio[b] > 10 * con) {

                espaciofinal[hh] = espacio[b];
                con++;
                hh++;
            }
            b++;

        }

        // The end of the name closes the last line; in the example espaciofinal becomes [12, 23].
        espaciofinal[hh] = nombre.length();


        // The first line runs up to the first break: "aaaa bbbbbbb\n" in the example. With no
        // qualifying space, hh is 0 and the whole name becomes one line ending in "\n".
        String finalname = nombre.substring(0, espaciofinal[0]) + "\n";

        int inde = 0;
        while (inde < hh) {
            // The +1 skips the space at the break, so the example's second line is substring(13,
            // 23), "ccccc dddd". Every line, including the last, ends with "\n".
            finalname = finalname + nombre.substring(espaciofinal[inde] + 1, espaciofinal[inde + 1]) + "\n";
            inde++;
        }

        return finalname;
    }


    /**
     * Maps request states to drawables: 1 and 2 give solasignada, 3 gives solaceptada, and 5 gives
     * solenproceso. Any other number gives 0, meaning no drawable, and Integer.valueOf throws on
     * text that is not a number.
     */
    int getSolicitudesIcon(String idestado) {
        int ident = 0;

        switch (Integer.valueOf(idestado)) {
            case 1:

                ident = R.drawable.solasignada;
                break;
            case 2:
                ident = R.drawable.solasignada;

                break;

            case 3://asignada
                ident = R.drawable.solaceptada;
                break;
            case 5:
                ident = R.drawable.solenproceso;
                break;
            default:


                break;

        }

        return ident;

    }


    public void showActGps(boolean enable) {

        if (enable) {
            actgpslayout.setVisibility(View.VISIBLE);

        } else {
            actgpslayout.setVisibility(View.GONE);

        }
    }


    /**
     * waitlayaut2 and waitext2 are set only by showSwitchStateDialog, so this works only after
     * that dialog has been built. The text is written in both branches, so hiding with "" also
     * clears it.
     */
    public void showWait2(String msg, boolean show) {


        if (show) {
            waitlayaut2.setVisibility(View.VISIBLE);
            waitext2.setText(msg);
        } else {
            waitlayaut2.setVisibility(View.GONE);
            waitext2.setText(msg);
        }
    }

    /**
     * The text is written in both branches, so showWait("", false) hides the banner and clears its
     * text.
     */
    public void showWait(String msg, boolean show) {


        if (show) {
            waitlayaut.setVisibility(View.VISIBLE);
            waitext.setText(msg);
        } else {
            waitlayaut.setVisibility(View.GONE);
            waitext.setText(msg);
        }
    }


    /**
     * mMap.clear() removes every marker and route line, including requests, alarms and bases. Only
     * the taxi marker is added back, at the new position, with the camera animated to zoom 16.5.
     */
    public void CambiardeTaxi(double lat, double lng) {
        mypos = new LatLng(lat, lng);
        mMap.clear();

        mytaximarker = mMap.addMarker(new MarkerOptions()
                .position(mypos)
                .title(MainActivity.serviceReference.estado)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                .anchor(0.5f, 1));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mypos, 16.5f));//pongo el nivel de zoom aca
    }


    /**
     * Redraws the taxi marker in place with the current estado as title and the matching icon.
     * mytaximarker must already exist. Unlike the other taxi markers it is draggable, and its info
     * window is opened to show the new state.
     */
    public void CambioEstadoTaxi() {


        LatLng lastpos = mytaximarker.getPosition();
        mytaximarker.remove();


        mytaximarker = mMap.addMarker(new MarkerOptions()
                .position(lastpos)
                .title(MainActivity.serviceReference.estado)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                .anchor(0.5f, 1));
        mytaximarker.showInfoWindow();
        updateStateButtom();


    }

    public void clearMap() {

        mMap.clear();

    }

    /**
     * Shows the base name and the queue position, or hides the queue card. In either case it ends
     * by setting enableupdate to true.
     */
    public void showPosInBase(boolean state) {

        if (state) {

            base.setText(MainActivity.serviceReference.NombreBase);
            posicionCola.setText(String.valueOf(MainActivity.serviceReference.posColaInBase));

            colalayout.setVisibility(View.VISIBLE);
        } else {

            colalayout.setVisibility(View.GONE);
        }

        MainActivity.serviceReference.enableupdate = true;

    }


    /**
     * An empty estado is shown as Libre. Libre, Ocupado, Mantenimiento and FueradeServicio each
     * get their own colour and label; any other name, for example "Sancionado", leaves the button
     * as it was.
     */
    public void updateStateButtom() {

        String mystate;

        if (MainActivity.serviceReference.estado.equals("")) {
            mystate = "Libre";
        } else {
            mystate = MainActivity.serviceReference.estado;

        }


        if (mystate.equals("Libre")) {
            stateButton.setBackgroundResource(R.drawable.button_shape_green);
            stateButton.setTextColor(Color.WHITE);

            stateButton.setText("LIBRE");
        }
        if (mystate.equals("Ocupado")) {
            stateButton.setBackgroundResource(R.drawable.button_shape_blue);
            stateButton.setTextColor(Color.WHITE);

            stateButton.setText("OCUPADO");
        }
        if (mystate.equals("Mantenimiento")) {
            stateButton.setBackgroundResource(R.drawable.button_shape_orange);
            stateButton.setTextColor(Color.WHITE);

            stateButton.setText("MANTENIMIENTO");
        }

        if (mystate.equals("FueradeServicio")) {
            stateButton.setBackgroundResource(R.drawable.button_shape_black);
            stateButton.setTextColor(Color.WHITE);

            stateButton.setText("FUERA DE SERVICIO");
        }
    }


    /**
     * Called for each new fix; it hides the wait banner and stores the position, then acts on
     * mapState. In every case it ends by recolouring the state button.
     */
    public void updateMyposition(double lat, double lng) {


        LatLng pos = new LatLng(lat, lng);
        mypos = pos;
        CameraPosition cameraPosition;
        showWait("", false);
        switch (MainActivity.serviceReference.mapState) {
            case 0://es el estado inicial

                // After the first fix the camera animates to the new point and keeps the user's
                // zoom and tilt. The bearing comes from getBearin while navigating and is 0
                // (north-up) otherwise.
                if (cameraseted) {
                    if (navegacion) {
                        mapbearing = getBearin(lat, lng);
                    } else {
                        mapbearing = 0;
                    }

                    CameraPosition cameraPos = new CameraPosition(pos, mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, mapbearing);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));

                } else {

                    // The first fix jumps without animation to zoom 16.5, flat and north-up.
                    cameraPosition = new CameraPosition(pos, 16.5f, 0, 0);
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    cameraseted = true;

                }
                mypos = pos;
                if (mytaximarker != null) {
                    mytaximarker.remove();
                }
                String mystate;


                // An empty estado becomes the title "Libre", and an empty idestado becomes "2",
                // which getIconTaxi maps to taxi_libre. This lets the marker draw before the
                // server has sent a state.
                if (MainActivity.serviceReference.estado.equals("")) {
                    mystate = "Libre";
                } else {
                    mystate = MainActivity.serviceReference.estado;

                }
                String Idestadotaxi;
                if (MainActivity.serviceReference.idestado.equals("")) {
                    Idestadotaxi = "2";
                } else {
                    Idestadotaxi = MainActivity.serviceReference.idestado;

                }
                mytaximarker = mMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(mystate)
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(Idestadotaxi)))
                        .anchor(0.5f, 1));
                mytaximarker.showInfoWindow();

                break;


            // When alarms exist, the whole scene is rebuilt by updateComponentsMap so the alarms
            // stay framed. Otherwise it follows the taxi as in state 0, using estado and idestado
            // as they are.
            case 1://aqui sea re dibuja el map de nuevo

                if (MainActivity.serviceReference.TaxiAlarms.size() > 0) {
                    updateComponentsMap();

                } else {
                    if (cameraseted) {
                        if (navegacion) {
                            mapbearing = getBearin(lat, lng);
                        } else {
                            mapbearing = 0;
                        }

                        cameraPosition = new CameraPosition(pos,
                                mMap.getCameraPosition().zoom,
                                mMap.getCameraPosition().tilt, mapbearing);
                        mMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(cameraPosition));
                    } else {

                        // Unlike state 0, the first placement here reuses the last mapbearing
                        // instead of 0.
                        cameraPosition = new CameraPosition(pos, 16.5f, 0,
                                mapbearing);
                        mMap.moveCamera(CameraUpdateFactory
                                .newCameraPosition(cameraPosition));
                        cameraseted = true;

                    }

                    mypos = pos;
                    if (mytaximarker != null) {
                        mytaximarker.remove();
                    }

                    mytaximarker = mMap.addMarker(new MarkerOptions()
                            .position(pos)
                            .title(MainActivity.serviceReference.estado)
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                            .anchor(0.5f, 1));
                    mytaximarker.showInfoWindow();
                }

                break;
            // While a request is shown only the taxi marker moves; the camera keeps the framing
            // that updateMap chose, so the route stays in view.
            case 2:

                mypos = pos;
                if (mytaximarker != null) {
                    mytaximarker.remove();
                }

                mytaximarker = mMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(MainActivity.serviceReference.estado)
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                        .anchor(0.5f, 1));
                mytaximarker.showInfoWindow();

                break;
            default:
                break;

        }


        updateStateButtom();

    }

    /**
     * Redraws the scene from scratch: the taxi at serviceReference.mypos, each alarm and each
     * base, storing every marker back on its object. With alarms, the camera fits the taxi and all
     * alarms with 100 px padding; bases are not in the bounds. Without alarms, it follows the taxi
     * with the current zoom, tilt and mapbearing. It ends by setting enableupdate to true.
     */
    public void updateComponentsMap() {

        mMap.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        String mystate;


        if (MainActivity.serviceReference.estado.equals("")) {
            mystate = "Libre";
        } else {
            mystate = MainActivity.serviceReference.estado;

        }
        String Idestadotaxi;
        if (MainActivity.serviceReference.idestado.equals("")) {
            Idestadotaxi = "2";
        } else {
            Idestadotaxi = MainActivity.serviceReference.idestado;

        }


        mytaximarker = mMap.addMarker(new MarkerOptions()
                .position(MainActivity.serviceReference.mypos)
                .title(mystate)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(Idestadotaxi)))
                .anchor(0.5f, 1));

        bounds.include(MainActivity.serviceReference.mypos);

        if (MainActivity.serviceReference.TaxiAlarms.size() > 0) {
            for (int i = 0; i < MainActivity.serviceReference.TaxiAlarms.size(); i++) {

                MainActivity.serviceReference.TaxiAlarms.get(i).marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(MainActivity.serviceReference.TaxiAlarms.get(i).Lat, MainActivity.serviceReference.TaxiAlarms.get(i).Lng))
                        .title(MainActivity.serviceReference.TaxiAlarms.get(i).Codigotaxi)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_alarma))
                        .anchor(0.5f, 1));

                bounds.include(new LatLng(MainActivity.serviceReference.TaxiAlarms.get(i).Lat, MainActivity.serviceReference.TaxiAlarms.get(i).Lng));

            }
        }


        if (MainActivity.serviceReference.Bases.size() > 0) {

            for (int i = 0; i < MainActivity.serviceReference.Bases.size(); i++) {

                MainActivity.serviceReference.Bases.get(i).BaseMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(MainActivity.serviceReference.Bases.get(i).BaseLat, MainActivity.serviceReference.Bases.get(i).BaseLng))
                        .title(MainActivity.serviceReference.Bases.get(i).NombreBase)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.base_marker))
                        .anchor(0.5f, 1));
                // Google Maps keeps only one info window open at a time, so only the last base's
                // label stays visible.
                MainActivity.serviceReference.Bases.get(i).BaseMarker.showInfoWindow();
            }
        }

        // The bounds always contain at least the taxi position, so build() has a point to use; the
        // fitted update is applied only when alarms exist.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
        if (MainActivity.serviceReference.TaxiAlarms.size() > 0) {
            mMap.moveCamera(cu);
        } else {
            CameraPosition cameraPosition = new CameraPosition(MainActivity.serviceReference.mypos, mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt, mapbearing);
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }

        MainActivity.serviceReference.enableupdate = true;
    }

    /**
     * Draws a request, or the history entry at historyactual when historyState is set. It shows
     * the taxi, origin and destination markers and fits the camera to them with 150 px padding. It
     * then starts two downloads: taxi to origin in red and origin to destination in green.
     */
    void updateMap(int position) {
        downloadTask1 = new DownloadTask();
        downloadTask2 = new DownloadTask();

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        mMap.clear();

        mypos = MainActivity.serviceReference.mypos;

        bounds.include(mypos);
        mytaximarker = mMap.addMarker(new MarkerOptions()
                .position(mypos)
                .title(MainActivity.serviceReference.estado)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                .anchor(0.5f, 1));
        // Coordinates are stored as strings and parsed with Double.valueOf, so non-numeric text
        // throws here.
        if (MainActivity.serviceReference.historyState) {
            origenLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).latOrigen), Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).lngOrigen));
        } else {
            origenLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).latorigen), Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).lngorigen));
        }
        // This origin marker is added whatever the coordinates are; the later check adds another
        // origin marker only when both values are non-zero.
        mylocationmarker = mMap.addMarker(new MarkerOptions()
                .position(origenLoc)
                .title("Origen")
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.origen))
                .anchor(0.5f, 1));


        if (MainActivity.serviceReference.historyState) {
            // A destination counts as missing when either coordinate parses to 0. Then no
            // destination marker is drawn, it stays out of the bounds and no second route is
            // requested.
            if ((Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).latDestino) != 0) && (Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).lngDestino) != 0)) {
                destinoLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).latDestino), Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).lngDestino));


                myDestinymarker = mMap.addMarker(new MarkerOptions()
                        .position(destinoLoc)
                        .title("Destino")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.destino))
                        .anchor(0.5f, 1));
                nodestino = false;
            } else {
                nodestino = true;
                if (myDestinymarker != null) {
                    myDestinymarker.remove();
                }


            }

            if ((Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).latOrigen) != 0) && (Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).lngOrigen) != 0)) {
                origenLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).latOrigen), Double.valueOf(MainActivity.serviceReference.arrHistorial.get(MainActivity.serviceReference.historyactual).lngOrigen));
                myDestinymarker = mMap.addMarker(new MarkerOptions()
                        .position(origenLoc)
                        .title("Origen")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.origen))
                        .anchor(0.5f, 1));
                noorigen = false;
            } else {


                noorigen = true;


            }

            if (!nodestino) {
                bounds.include(destinoLoc);
            }

            if (!noorigen) {
                bounds.include(origenLoc);

            }
            // The bounds always include the taxi, plus the origin and destination when present;
            // 150 is the padding in pixels.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 150);
            mMap.moveCamera(cu);
            cameraseted = true;
            if (!noorigen) {
                // No route is requested without a valid origin. url2 is built only when a
                // destination exists, and stays null otherwise.
                String url1 = getDirectionsUrl(mypos, origenLoc);
                String url2 = null;

                if (!nodestino) {
                    url2 = getDirectionsUrl(origenLoc, destinoLoc);

                }
                // Start downloading json data from Google Directions
                // API
                downloadTask1.setcolorline(0);
                downloadTask1.execute(url1);

                if (!nodestino) {
                    downloadTask2.setcolorline(1);
                    downloadTask2.execute(url2);

                }
            }


        } else {

            // Same rules as the history branch, reading the request at position instead.
            if ((Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).latdestino) != 0) && (Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).lngdestino) != 0)) {

                destinoLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).latdestino), Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).lngdestino));

                myDestinymarker = mMap.addMarker(new MarkerOptions()
                        .position(destinoLoc)
                        .title("Destino")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.destino))
                        .anchor(0.5f, 1));
                nodestino = false;
            } else {
                nodestino = true;
                if (myDestinymarker != null) {
                    myDestinymarker.remove();
                }


            }

            if ((Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).latorigen) != 0) && (Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).lngorigen) != 0)) {

                origenLoc = new LatLng(Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).latorigen), Double.valueOf(MainActivity.serviceReference.Solicitudes.get(position).lngorigen));
                myDestinymarker = mMap.addMarker(new MarkerOptions()
                        .position(origenLoc)
                        .title("Origen")
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.origen))
                        .anchor(0.5f, 1));

                noorigen = false;
            } else {


                noorigen = true;


            }


            if (!nodestino) {
                bounds.include(destinoLoc);
            }

            if (!noorigen) {
                bounds.include(origenLoc);

            }
            // Marking the camera as set keeps a later state-0 or state-1 fix from jumping back to
            // zoom 16.5.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 150);
            mMap.moveCamera(cu);
            cameraseted = true;
            if (!noorigen) {
                String url1 = getDirectionsUrl(mypos, origenLoc);
                String url2 = null;

                if (!nodestino) {
                    url2 = getDirectionsUrl(origenLoc, destinoLoc);

                }
                // Start downloading json data from Google Directions
                // API
                downloadTask1.setcolorline(0);
                downloadTask1.execute(url1);

                if (!nodestino) {
                    downloadTask2.setcolorline(1);
                    downloadTask2.execute(url2);

                }
            }
        }
    }

    /**
     * Returns a heading in degrees clockwise from north, in the range -180 to 180, for the move
     * from oldLat/oldLng to the new point. Equal steps give 45 to the north-east, 135 to the
     * south-east, -135 to the south-west and -45 to the north-west. The stored point is updated
     * only when the move exceeds Amin.
     */
    float getBearin(double lat, double lng) {
        double lastlat = oldLat;
        double lastlng = oldLng;

        // Differences are previous minus current, so moving north or east makes them negative.
        double Y2Y1 = lastlat - lat;
        double X2X1 = lastlng - lng;
        float result;

        if ((Math.abs(Y2Y1) > Amin) || (Math.abs(X2X1) > Amin)) {

            oldLat = lat;
            oldLng = lng;

            float Angulo;

            // North-east case: 90 minus the angle of dLat over dLng. Equal steps give 90 - 45 =
            // 45, and a nearly northward move gives close to 0.
            if (Y2Y1 < 0 && X2X1 < 0) {

                Angulo = 90 - (float) Math.toDegrees(Math.atan(-Y2Y1 / -X2X1));

            } else {
                // Starts the other quadrants from 0. When either difference is exactly 0, no
                // quadrant test below matches and the result is 0.
                Angulo = 0;
            }

            // North-west case: -90 plus the angle. Equal steps give -90 + 45 = -45.
            if (Y2Y1 < 0 && X2X1 > 0) {
                Angulo = -90 + Angulo + (float) Math.toDegrees(Math.atan(-Y2Y1 / X2X1));
            }

            // South-west case: equal steps give -90 - 45 = -135.
            if (Y2Y1 > 0 && X2X1 > 0) {
                Angulo = -90 - (float) Math.toDegrees(Math.atan(Y2Y1 / X2X1));
            }

            // South-east case: equal steps give 90 + 45 = 135.
            if (Y2Y1 > 0 && X2X1 < 0) {
                Angulo = 90 + (float) Math.toDegrees(Math.atan(Y2Y1 / -X2X1));
            }

            result = Angulo;
        } else {
            // Without movement, the camera keeps its current bearing.
            result = mMap.getCameraPosition().bearing;
        }


        return result;
    }

    /**
     * With the map ready, it animates to the taxi position: zoom 19.5 and tilt 90 for navigation,
     * or zoom 16.5, flat and north-up otherwise. It also schedules enableupdate back to true after
     * 5 s. cameraseted is set so the next fix animates instead of jumping.
     */
    public void setNavegacion(boolean enabled) {
        // Before onMapReady only the mode is kept; setUpMap applies it once the map is there.
        if (mMap == null) {
            navegacion = enabled;
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after 5s = 5000ms, unless this map's view is gone by then
                if (getView() != null) MainActivity.serviceReference.enableupdate = true;
            }
        }, 5000);

        if (enabled) {

            CameraPosition cameraPosition = new CameraPosition(
                    MainActivity.serviceReference.mypos, 19.5f, 90f, 0f);
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
            cameraseted = true;

            navegacion = true;

        } else {
            CameraPosition cameraPosition = new CameraPosition(
                    MainActivity.serviceReference.mypos, 16.5f, 0,
                    0);
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
            cameraseted = true;
            navegacion = false;

        }

    }

    /**
     * Fetches one directions response on a background thread, then hands it to a new ParserTask on
     * the UI thread with the same line colour. setcolorline must be called before execute; the
     * default colour 0 is red.
     */
    public class DownloadTask extends AsyncTask<String, Void, String> {
        int color;

        public void setcolorline(int color) {
            this.color = color;

        }

        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            try {
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A separate ParserTask per download keeps the two routes' colours apart.
            ParserTask parserTask = new ParserTask();
            parserTask.colorline(color);

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);

        }
    }

    /**
     * A class to parse the Google Directions response in JSON format
     */

    private class ParserTask extends
            AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        int colorline;

        public void colorline(int color) {
            this.colorline = color;

        }

        /**
         * Parsing runs in the background. Any exception, including an empty or non-JSON response,
         * is printed and leaves the result null.
         */
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(
                String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        /**
         * Builds a polyline for each route, but only the options of the last route survive the
         * loop. It draws only while actualfragment is 1, the map screen. It then hides the wait
         * banner and re-enables updates; a null result goes to the catch and is only logged.
         */
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            PolylineOptions lineOptions = new PolylineOptions();

            try {
                // Traversing through all the routes
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<LatLng>();
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(5);
                    // Colour 0 is red, used for taxi to origin; any other value is green, used for
                    // origin to destination.
                    if (colorline == 0) {
                        lineOptions.color(Color.RED);
                    } else {
                        lineOptions.color(Color.GREEN);
                    }

                }

                // Drawing the polyline of the last route in the Google Map

                if (MainActivity.serviceReference.actualfragment == 1) {
                    showWait("", false);
                    mMap.addPolyline(lineOptions);
                    MainActivity.serviceReference.enableupdate = true;


                }
            } catch (Exception e) {
                Log.e("myApp", "Error map " + e.getMessage());
            }


        }
    }

    /**
     * Builds a Directions API URL from origin, destination, sensor=false and the waypoints,
     * followed by the key parameter. With origin (1.5, 2.5), destination (3.0, 4.0) and two
     * markerPoints, the query is "origin=1.5,2.5&destination=3.0,4.0&sensor=false&", which ends in
     * "&" because waypoints is empty.
     */
    static String getDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + ","
                + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + ","
                + dest.longitude;

        // Waypoints
        String waypoints = "";
        // Entries 0 and 1 of markerPoints are skipped. The first used point adds the "waypoints="
        // prefix, and every point, including the last, ends with "|".
        for (int i = 2; i < MainActivity.serviceReference.markerPoints.size(); i++) {
            LatLng point = MainActivity.serviceReference.markerPoints.get(i);
            if (i == 2)
                waypoints = "waypoints=";
            waypoints += point.latitude + "," + point.longitude + "|";
        }

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor
                + "&" + waypoints;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"
                + output + "?" + parameters + "&key=YOUR_API_KEY";


        return url;
    }

    /**
     * Maps taxi states to marker icons: 2 Libre, 3 Ocupado, 4 Sancionado, 5 Mantenimiento, 6 fuera
     * de servicio. 1 and any other number give 0. Integer.valueOf throws on empty or non-numeric
     * text, which is why callers substitute "2" for an empty idestado.
     */
    static int getIconTaxi(String IDestado) {


        int id = 0;

        switch (Integer.valueOf(IDestado)) {
            case 1:
                break;

            case 2://Libre
                id = R.drawable.taxi_libre;
                break;
            case 3://Ocupado
                id = R.drawable.taxi_ocupado;
                break;

            case 4://Sancionado
                id = R.drawable.taxi_sancionado;

                break;
            case 5://Mantenimiento
                id = R.drawable.taxi_mantenimiento;


                break;
            case 6://fuera de s
                id = R.drawable.taxi_fuera;

                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Runs once from onMapReady, after mMap is set. Padding of 150 px at the top and 300 px at the
     * bottom shrinks the area in which the camera centres and fits bounds. It then installs the
     * alarm click handler and draws the scene for the current mapState.
     */
    void setUpMap() {

        mMap.setPadding(0, 150, 0, 300);


        if (MainActivity.serviceReference.togletraffic) {
            mMap.setTrafficEnabled(true);

        }


        // Clicking the driver's own marker, whose title equals estado, does nothing extra. Other
        // markers are matched by title against each alarm's Codigotaxi; a match opens a dialog
        // with that driver's details.
        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker arg0) {

                if (!arg0.getTitle().equals(MainActivity.serviceReference.estado)) {
                    if (MainActivity.serviceReference.TaxiAlarms.size() > 0) {
                        // A title that matches no alarm, such as a base name, leaves pos at -1,
                        // and no alarm is shown.
                        int pos = -1;
                        for (int a = 0; a < MainActivity.serviceReference.TaxiAlarms.size(); a++) {

                            // No break, so if several alarms share a code, the last match wins.
                            if (MainActivity.serviceReference.TaxiAlarms.get(a).Codigotaxi.equals(arg0.getTitle())) {
                                pos = a;
                            }

                        }
                        // Returning false keeps the map's default marker behaviour of centring the
                        // camera and opening the info window.
                        if (pos < 0) return false;
                        String mytype = "Alarma  ";
                        int mytypeicon = R.drawable.warning;
                        // The dialog is shown before its fields are filled, so findViewById can
                        // reach the inflated views.
                        AlarmData = new CustomDialogClass(getActivity(), R.layout.alarm_data, R.layout.alarm_data, mytype, mytypeicon, false);// cargar vista alarmas
                        AlarmData.show();

                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmNombre)).setText(MainActivity.serviceReference.TaxiAlarms.get(pos).Nombreapellidos);
                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmCodigo)).setText("Unidad: " + MainActivity.serviceReference.TaxiAlarms.get(pos).Codigotaxi);
                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmMovil)).setText("Telef: " + MainActivity.serviceReference.TaxiAlarms.get(pos).Telefonoconductor);
                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmMarca)).setText("Marca: " + MainActivity.serviceReference.TaxiAlarms.get(pos).Marcataxi);
                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmColor)).setText("Color: " + MainActivity.serviceReference.TaxiAlarms.get(pos).Colortaxi);
                        ((TextView) AlarmData.findViewById(R.id.textViewAlarmMatricula)).setText("Placa: " + MainActivity.serviceReference.TaxiAlarms.get(pos).Matriculataxi);

                        Button cancel = (Button) AlarmData.findViewById(R.id.buttonCerrarAlarm);
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AlarmData.dismiss();
                            }
                        });

                    }
                }
                return false;
            }
        });


        // mapState 0 waits for a fix, 1 redraws the normal map from shared state, 2 draws the
        // current request route, and 3 centres on a fixed coordinate.
        switch (MainActivity.serviceReference.mapState) {

            case 0:
                // No taxi marker yet; the first updateMyposition adds it. The GPS prompt appears
                // only when the service asks for it.
                showWait("Geolocalizando...", true);
                if (MainActivity.serviceReference.showactgps) {
                    showActGps(true);
                    MainActivity.serviceReference.setDelayActGps();
                }
                MainActivity.serviceReference.enableupdate = true;

                break;
            case 1:

                // Seeds getBearin with the current position, so the first heading is measured from
                // here rather than from 0,0.
                oldLat = MainActivity.serviceReference.mypos.latitude;
                oldLng = MainActivity.serviceReference.mypos.longitude;


                // Each base's previous marker is removed before a new one replaces it.
                if (MainActivity.serviceReference.Bases.size() > 0) {

                    for (int i = 0; i < MainActivity.serviceReference.Bases.size(); i++) {
                        if (MainActivity.serviceReference.Bases.get(i).BaseMarker != null) {
                            MainActivity.serviceReference.Bases.get(i).BaseMarker.remove();
                        }
                        MainActivity.serviceReference.Bases.get(i).BaseMarker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(MainActivity.serviceReference.Bases.get(i).BaseLat, MainActivity.serviceReference.Bases.get(i).BaseLng))
                                .title(MainActivity.serviceReference.Bases.get(i).NombreBase)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.base_marker))
                                .anchor(0.5f, 1));
                    }

                }


                CameraPosition cameraPosition;
                // With alarms, the camera fits every alarm and the taxi position with 100 px
                // padding. Without alarms, it jumps to the taxi at zoom 16.5.
                if (MainActivity.serviceReference.TaxiAlarms.size() > 0) {
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                    for (int i = 0; i < MainActivity.serviceReference.TaxiAlarms.size(); i++) {
                        if (MainActivity.serviceReference.TaxiAlarms.get(i).marker != null) {
                            MainActivity.serviceReference.TaxiAlarms.get(i).marker.remove();
                        }

                        MainActivity.serviceReference.TaxiAlarms.get(i).marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(MainActivity.serviceReference.TaxiAlarms.get(i).Lat, MainActivity.serviceReference.TaxiAlarms.get(i).Lng))
                                .title(MainActivity.serviceReference.TaxiAlarms.get(i).Codigotaxi)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_alarma))
                                .anchor(0.5f, 1));

                        bounds.include(new LatLng(MainActivity.serviceReference.TaxiAlarms.get(i).Lat, MainActivity.serviceReference.TaxiAlarms.get(i).Lng));

                    }

                    // The own marker is drawn only for an idtaxi other than "0", but the taxi
                    // position is included in the bounds either way.
                    if (!MainActivity.serviceReference.idtaxi.equals("0")) {//si mi taxi es valido lo pongo
                        mytaximarker = mMap.addMarker(new MarkerOptions()
                                .position(MainActivity.serviceReference.mypos)
                                .title(MainActivity.serviceReference.estado)
                                .draggable(false)
                                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                                .anchor(0.5f, 1));
                    }


                    bounds.include(MainActivity.serviceReference.mypos);

                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
                    mMap.moveCamera(cu);

                } else {

                    cameraPosition = new CameraPosition(MainActivity.serviceReference.mypos, 16.5f, 0, 0);
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    cameraseted = true;
                    if (!MainActivity.serviceReference.idtaxi.equals("0")) {//si mi taxi es valido lo pongo

                        mytaximarker = mMap.addMarker(new MarkerOptions()
                                .position(MainActivity.serviceReference.mypos)
                                .title(MainActivity.serviceReference.estado)
                                .draggable(false)
                                .icon(BitmapDescriptorFactory.fromResource(getIconTaxi(MainActivity.serviceReference.idestado)))
                                .anchor(0.5f, 1));
                    }

                }


                showWait("", false);
                if (MainActivity.serviceReference.showactgps) {
                    showActGps(true);
                    MainActivity.serviceReference.setDelayActGps();
                }
                MainActivity.serviceReference.enableupdate = true;
                // Reapplies the stored navigation mode. When it is on, this animates to the 19.5
                // zoom view and replaces the framing chosen above; either way enableupdate is
                // scheduled to true again after 5 s.
                setNavegacion(navegacion);


                break;
            case 2:


                // Route drawing follows the request at solicitudactual; the wait banner stays up
                // until ParserTask hides it.
                updateMap(MainActivity.serviceReference.solicitudactual);


                break;

            case 3:
                LatLng latLng1 = new LatLng(-2.133492, -79.897434);

                // oldLat and oldLng are seeded with the same point, so the first heading is
                // measured from it.
                oldLat = -2.133492;
                oldLng = -79.897434;

                // Keeps the map's current tilt and uses zoom 16.5, north-up.
                CameraPosition cameraPos = new CameraPosition(latLng1, 16.5f, mMap.getCameraPosition().tilt, 0);
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                cameraseted = true;
                break;

        }

        updateStateButtom();

    }


    /**
     * Flips between Libre (id "2") and Ocupado (id "3"). Libre, or an empty estado, which the
     * button shows as Libre, goes to Ocupado; any other state goes to Libre. Only newEstado and
     * newIdEstado are set; estado itself is not changed here.
     */
    void changeState() {
        if (MainActivity.serviceReference.estado.equals("Libre") || MainActivity.serviceReference.estado.equals("")) {
            MainActivity.serviceReference.newEstado = "Ocupado";
            MainActivity.serviceReference.newIdEstado = "3";
        } else {
            MainActivity.serviceReference.newEstado = "Libre";
            MainActivity.serviceReference.newIdEstado = "2";
        }

        // The packet has the form
        // "#Cambioestadotaxiconductor,<idtaxi>,<newIdEstado>,<newEstado>,#". For idtaxi 12 while
        // Libre it becomes "#Cambioestadotaxiconductor,12,3,Ocupado,#".
        String sendpack = "#Cambioestadotaxiconductor,"
                + MainActivity.serviceReference.idtaxi
                + "," + MainActivity.serviceReference.newIdEstado + ","
                + MainActivity.serviceReference.newEstado + ",#";
        MainActivity.serviceReference.clientSocket.sendPack(sendpack, true);


    }

    /**
     * Returns the text before the first comma. "#Msg,hola,#" gives "#Msg", and a pack with no
     * comma gives "".
     */
    private String getSendEvent(String pack) {
        String part = "";
        int i = 0;
        while (i < pack.length()) {
            if (pack.charAt(i) == ',') {
                part = pack.substring(0, i);
                break;
            }
            i = i + 1;

        }
        return part;
    }

    /**
     * Touches the dialog only when one exists and is showing; the main wait banner is hidden in
     * every case.
     */
    public void dissmisSwitchStateDialog() {
        if (SwitchState != null) {

            if (SwitchState.isShowing()) {
                SwitchState.dismiss();

            }
        }
        showWait("", false);

    }

    /**
     * Shows a dialog listing the taxi states, with the current idestado checked. Picking a state
     * sends the change packet and shows a wait text inside the dialog. When no states are loaded,
     * it asks the server for them instead.
     */
    void showSwitchStateDialog() {


        String mytype = "Cambio de Estado ";
        int mytypeicon = R.drawable.warning;
        SwitchState = new CustomDialogClass(getActivity(), R.layout.listaestados, R.layout.listaestados, mytype, mytypeicon, false);
        SwitchState.show();

        listViewEstadosTaxis = (ListView) SwitchState.findViewById(R.id.listViewEt2);


        // These views belong to the dialog, and showWait2 depends on them being set here.
        waitlayaut2 = (View) SwitchState.findViewById(R.id.waitlayout2);
        waitlayaut2.setVisibility(View.GONE);
        waitext2 = (TextView) SwitchState.findViewById(R.id.waittext2);


        if (MainActivity.serviceReference.estadostaxis.size() != 0) {
            MainActivity.serviceReference.listEstadosTaxis.clear();
            for (int i = 0; i < MainActivity.serviceReference.estadostaxis.size(); i++) {
                // Integer.valueOf parses idestado, so an empty or non-numeric value throws here.
                if (MainActivity.serviceReference.estadostaxis.get(i).idEstado == Integer.valueOf(MainActivity.serviceReference.idestado)) {
                    MainActivity.serviceReference.listEstadosTaxis.add(new Item(R.drawable.checked, MainActivity.serviceReference.estadostaxis.get(i).nEstado));
                } else {

                    MainActivity.serviceReference.listEstadosTaxis.add(new Item(R.drawable.unchecked, MainActivity.serviceReference.estadostaxis.get(i).nEstado));
                }


            }
            listViewEstadosTaxis.setAdapter(new ItemAdapter(getActivity(), MainActivity.serviceReference.listEstadosTaxis));


            listViewEstadosTaxis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {

                    MainActivity.serviceReference.listEstadosTaxis.clear();
                    // Picking "Sancionado" sends nothing and changes no state.
                    if (!MainActivity.serviceReference.estadostaxis.get(position).nEstado.equals("Sancionado")) {
                        for (int i = 0; i < MainActivity.serviceReference.estadostaxis.size(); i++) {

                            if (i == position) {

                                MainActivity.serviceReference.listEstadosTaxis.add(new Item(R.drawable.checked, MainActivity.serviceReference.estadostaxis.get(i).nEstado));
                            } else {
                                MainActivity.serviceReference.listEstadosTaxis.add(new Item(R.drawable.unchecked, MainActivity.serviceReference.estadostaxis.get(i).nEstado));

                            }
                        }


                        // Setting a new adapter moves the checkmark to the chosen row before the
                        // server has answered.
                        listViewEstadosTaxis.setAdapter(new ItemAdapter(getActivity(), MainActivity.serviceReference.listEstadosTaxis));

                        MainActivity.serviceReference.newEstado = MainActivity.serviceReference.estadostaxis.get(position).nEstado;
                        MainActivity.serviceReference.newIdEstado = String.valueOf(MainActivity.serviceReference.estadostaxis.get(position).idEstado);


                        String sendpack = "#Cambioestadotaxiconductor,"
                                + MainActivity.serviceReference.idtaxi
                                + "," + MainActivity.serviceReference.newIdEstado + ","
                                + MainActivity.serviceReference.newEstado + ",#";
                        showWait2("Cambiando estado, espere...", true);

                        MainActivity.serviceReference.clientSocket.sendPack(sendpack, true);

                    }
                }


            });


        } else {
            // With no states loaded, it sets sendedstate to 3 and requests the list with
            // "#Estadostaxi,<idconductor>,#", showing "Cargando estados..." in the dialog.
            MainActivity.serviceReference.sendedstate = 3;//estados

            showWait2("Cargando estados...", true);
            String sendpack = "#Estadostaxi,"
                    + MainActivity.serviceReference.idconductor + ",#";
            MainActivity.serviceReference.clientSocket.sendPack(sendpack, true);

        }


    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        MapFragment mapFragment;
        if (MainActivity.serviceReference.currentapiVersion > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);

        } else {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.location_map);

        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // mMap must be assigned before setUpMap, since every drawing method uses it.
                mMap = map;
                setUpMap();
                // At a base the queue card is shown; otherwise any pending request is shown and
                // the main activity is told through "#TogleSolicitud,#".
                if (MainActivity.serviceReference.inBase) {
                    showPosInBase(true);
                } else {
                    if (MainActivity.serviceReference.Solicitudes.size() > 0) {
                        try {
                            showSolicitud();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainActivity.serviceReference.sendToMain("#TogleSolicitud,#");
                    }
                }
                // actualfragment 1 is the condition under which ParserTask draws routes.
                MainActivity.serviceReference.actualfragment = 1;//este id es para saber que esta en el fragmento de map
                MainActivity.serviceReference.enableupdate = true;
                updateStateButtom();

            }
        });
        // Runs as soon as getMapAsync returns, before the map is ready.
        MicUctg.setBackgroundResource(R.drawable.micclient1);
        MainActivity.serviceReference.microEnabled = true;

    }


    // Downloading data in non-ui thread
    private String downloadUrl(String strUrl) throws IOException {
        // Reads the whole response into one string. Any exception while connecting or reading is
        // caught here, and the method returns "", since data is assigned only after a complete
        // read. Only closing the stream can still throw IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line breaks; JSON does not depend on them, so the joined text still
            // parses.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
        } finally {
            // Runs on success and on failure, so the stream and the connection are released either
            // way.
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }

        return data;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        MainActivity.serviceReference.enableupdate = false;

        if (MainActivity.serviceReference.currentapiVersion <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                MainActivity.fragmentManager.beginTransaction().remove(MainActivity.fragmentManager.findFragmentById(R.id.location_map)).commit();
            } catch (Exception e) {
            }

        }

    }


}
