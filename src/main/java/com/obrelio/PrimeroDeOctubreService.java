/*
 * Keeps a taxi driver's session alive in the background as an Android foreground service. It holds
 * a socket connection to a dispatch server and parses the server's comma-separated packets. From
 * those packets it tracks the driver profile, the base polygons and queue position, the fare
 * tariffs, incoming ride requests, panic alarms and voice messages. Socket events reach the
 * fromClientSocketMessage handler, which copies each packet into receivepack and runs prosPack on
 * the main looper; prosPack updates the shared fields and then forwards the raw packet to the
 * bound activity through a ResultReceiver. Fused-location fixes update mypos, speed and taximeter
 * distance, and a 20-second loop reports the position and checks which base polygon the taxi is
 * in. State survives restarts in small text files in internal storage, each rewritten whole by
 * delete-then-append, and onCreate reloads bases, driver data and session in that order before
 * onStartCommand starts the loops.
 */
package com.obrelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The service is its own Google API connection callback and location listener, so starGps passes
 * this to the client and every fix arrives in onLocationChanged. The activity gets the running
 * instance through LocalBinder and reads and writes the many public fields directly, so these
 * fields are shared between the service's main-thread handlers and the activity.
 */
public class PrimeroDeOctubreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Coordinates of the base the driver is queued in. They are copied from the Bases list by
     * LoadDriverData, #BC and #M, or read from basedata.txt by getBaseData, which is also the only
     * place BaseRadio is set.
     */
    double BaseLat,BaseLng,BaseRadio;
    Taxi2 Taxis2;
    /**
     * Whole seconds between the last two location fixes; the millisecond difference is divided as
     * a long, so 1500 ms becomes 1. It stays 0 until the second fix, and onLocationChanged skips
     * the speed update while it is 0.
     */
    float elapsedTime=0;
    long OldTimeStamp=0;
    /**
     * Ride history totals, reset and recounted from the state column each time a #HS packet
     * arrives.
     */
    public int TotalCarrerasHistory=0,Aceptadas=0,Rechazadas=0,Ejecutadas=0,Canceladas=0,Completadas=0,Abortadas=0;
    /**
     * aPagar is the running fare the taximeter shows, rounded down to a 0.05 step; aRanque is the
     * fixed start charge added to every fare; cMinima is copied from the active tariff.
     */
    public float aPagar=0,aRanque=0,cMinima=0;
    /**
     * Rate parameters copied from whichever CTarifa covers the current hour; tArifa is that
     * tariff's number, which is its 1-based position in the tariffs packet.
     */
    public int tArifa=0; public float Ckm0_3=0,Ckm3_10=0,Ckm10_x=0,Cmin=0;
    /**
     * Label for the taximeter button state; readTaximeterData sets it to TERMINAR when it resumes
     * a run saved before a restart.
     */
    public  String taximeterEstate="INICIAR";
    /**
     * Waiting time and total run time of the taximeter, each split into hours, minutes and seconds
     * and advanced once a second by runableloopTaximeter. eSpera is the waiting time converted to
     * minutes for the per-minute charge.
     */
    public int eSperahora=0,eSperamin=0,eSperaSeg=0; public float eSpera=0.0f; public int iHora=0,iMinuto=0,iSegundo=0;
    int netestado=0;
    public int solicitudactual=0;
    IBinder myBinder = new LocalBinder();
    /**
     * distReult is reused as the output buffer for Location.distanceBetween; its first element is
     * metres. dIstancia is the taximeter distance in kilometres, and vElocidad is speed in metres
     * per second.
     */
    double mLatitud=0,mLongitud=0; float []distReult=new float[3]; float []baseDistReult=new float[3]; public float dIstancia=0.0f; public float vElocidad=0.0f;
    public Bitmap fotoPerfil=null;
    /**
     * Coordinates and address of the ride request currently offered, filled from the head of
     * mNSolicitudes or from solpendiente.txt.
     */
    public String latSolicitud="",lngSolicitud="",dirSolicitud="No disponible";
    public String version = "1.1.6";
    NotificationManager nm,nm1,nm2;
    Notification notification;
    public GoogleApiClient mGoogleApiClient;
    String imeigps = "";
    TelephonyManager mngr;
    /**
     * Profile values filled from the #LoginPassword packet or from the saved copy in
     * driverdata.txt. idtaxi "0" means the account has no taxi, which blocks position reports and
     * base checks.
     */
    String lat = "", lng = "", idrol = "",isowner="",idtaxi= "0", idconductor = "",idusuario="",mImei="";
    /**
     * Driver status code and label. #TI and a resumed taximeter set them to 3 and Ocupado, and the
     * S packet replaces them with server values.
     */
    public String idestado = "2", estado = "";
    String ip = "";
    ClientSocket clientSocket;
    VoiceMessageHandler voiceDriverMessageHandler,voiceClientMessageHandler;
    public String sesion = "";
    /**
     * receivepack holds the packet prosPack is parsing. It is written on the main looper just
     * before each parse, and the parse runs to completion before the next queued packet is
     * handled, so it is never replaced mid-parse.
     */
    String receivepack = "", fromSolicitudActual = "", osSolicitudActual = "", mLogin = "", mClave = "",cedula="",email="",cooperativa="",fotoPerfilUrl="",errorType="";
    String newEstado= "",newIdEstado= "",newPass="",newIdTaxi="",mNombreapellidos="",mTelefonoconductor="",mMarcataxi="",mMatriculataxi="",mCodigotaxi="",mColortaxi="";
    String idBase="0";
    public String NombreBase="";
    public String ToUploadUrl="";
    ResultReceiver resultReceiver;
    public ArrayList<Alarmas> TaxiAlarms;
    public ArrayList<BasePoligonal> Bases;
    public ArrayList<CTarifa> tarifas;
    NotificationManager pn;
    PowerManager.WakeLock wl;
    PowerManager pm;
    public ArrayList<NSolicitudes> mNSolicitudes;
    public ArrayList<OldSolicitud> arrHistorial;
    public  String UrlDriver="",UrlClient="";
    /**
     * Location of the server table that ConexionManager downloads and turns into its Servers list.
     */
    String download_file_path="http://www.conductor.example/dirtables.xml",idSolicitudActual="";
    public String urlToUploadFoto="";
    public String newFotoPerfilPath="",newFotoPerfilName="";
    /**
     * Driver's credit, replaced only by a successful #Recarga reply.
     */
    public String idSolicitudRequest="",SolicitudRequest=""; public float saldo=10,saldomin=0.2f;
    /**
     * binded is true between onBind or onRebind and onUnbind. While it is false, sendToMain drops
     * messages and several paths relaunch the activity instead of notifying it.
     */
    boolean haveFotoperfil = false,connectionnotifie=true,binded = false,located=false,transmittomain=true;
    public boolean runing = false;
    public boolean repeatnotify=false,looptaximeterruning=false; boolean alarmaactiva=false,startupdating = false;
    public boolean inBase=false,enableRadioReceiveUctg=true,enableRadioReceiveCoop=true,microEnabled=false;
    boolean RuningThread=false;
    public boolean basesCargadas=false,highPrecision=false,loged=false,newFotoPerfil=false,toUnionMsg=false,toClientMsg=false,timedOutCalibrar=false;
    public LatLng mypos,myposold;
    /**
     * actualfragment tells which activity screen is showing; the code tests for 1 (map), 2, 5
     * (taximeter) and 9 before touching screen objects through MainActivity.
     */
    int sendedstate = 0,mapState=0,detalleestado=0,actualfragment=0,counterRepeatNotify=0;
    public ArrayList<LatLng> markerPoints;
    public ArrayList<Item> listSolicitudes; public ArrayList<Item> listTaAsignados;
    public ArrayList<EstadoTaxis> estadostaxis; public ArrayList<Item> listEstadosTaxis;
    public ArrayList<Solicitud> Solicitudes; public ArrayList<Taxi> Taxis;
    private int csSound,nsSoundCallCenter,nsSoundCallClient,nsSoundPilas,panicSound;
    MediaPlayer csSoundPlayer,nsSoundPlayerCallCenter,nsSoundPlayerClient,nsSoundPlayerPilas,panicSoundPlayer;
    boolean incomingCall=false,closing=false,saldoUpdated=false,newsolicitud=false,historyState=false,cancelada=false,enablereceivealarm=true;
    boolean togletaximetro = false,toglesolicitud=false,toglenavigation=false,togletraffic=false;
    /**
     * posBaseInArray is the index in Bases of the polygon the taxi was last found inside.
     * checkInBase2 and #BC set it, and #M and checkInBase2 read it, so it must stay valid whenever
     * Bases is replaced.
     */
    public int ServerPort=6081; public int posBaseInArray=0,posColaInBase=0;
    boolean enableupdate = true, isPortrait = false,showactgps=false;
    boolean cargandohistorial=false,cargandosolicitudes=false,pausing=false;
    public boolean ejecutandoCarrera=false;
    Handler fromClientSocketMessage,fromConexionManagerMessage;
    ConexionManager conexionManager;
    ArrayList<Item2> listHistory;
    int historyactual=0;
    private CallStateListener callStateListener;
    private TelephonyManager tm;
    /**
     * Handlers built with the main looper, or in onCreate, which runs on the main thread, all post
     * to the main thread. Runnables on them therefore never run at the same time as each other or
     * as packet parsing.
     */
    Handler handlerloop,handlerrepeat,handlerstart,handleralarm,handleralarmoff,handlerTaximeter,handlerProcessPackin,delayActGps;
    public int currentapiVersion=0;
    /**
     * Index into conexionManager.Servers of the server the current socket targets; it advances
     * when the socket reports that the server should be skipped.
     */
    int serverIndex=0;

    private String TAG = "Wake Lock Tag";
    /**
     * Builds all service state, registers listeners, starts location updates, loads saved data and
     * promotes the service to the foreground. The last step gives the service a persistent
     * notification so it can keep running.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        currentapiVersion = android.os.Build.VERSION.SDK_INT;
        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the timers keep firing.
        // It is released only in onDestroy when closing is set.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();

        voiceDriverMessageHandler=new VoiceMessageHandler(getApplicationContext(),"","");
        voiceClientMessageHandler=new VoiceMessageHandler(getApplicationContext(),"","");
        mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The device identifier is sent with every login packet, together with the session and the
        // version string.
        mImei = mngr.getDeviceId();

        TaxiAlarms =new ArrayList<>();
        Bases=new ArrayList<>();
        tarifas=new ArrayList<>();
        mNSolicitudes =new ArrayList<>();
        arrHistorial =new ArrayList<OldSolicitud>();
        listHistory=new ArrayList<Item2>();
        markerPoints = new ArrayList<LatLng>();
        listSolicitudes = new ArrayList<Item>();
        listTaAsignados =new ArrayList<Item>();
        estadostaxis=new ArrayList<>();
        listEstadosTaxis=new ArrayList<Item>();
        Solicitudes=new ArrayList<>();
        Taxis=new ArrayList<>();

        // Zero coordinates stand for no fix yet: the periodic report, request handling and
        // taximeter restore all test for a non-zero position before using it.
        mypos = new LatLng(0,0);
        myposold = new LatLng(0,0);

        handlerloop=new Handler(Looper.getMainLooper());
        handlerrepeat=new Handler();
        handlerstart=new Handler();
        handleralarm=new Handler();
        handleralarmoff=new Handler();
        handlerTaximeter=new Handler(Looper.getMainLooper());
        handlerProcessPackin=new Handler(Looper.getMainLooper());
        delayActGps=new Handler();

        // Loads the rounded profile photo if one was saved on external storage earlier; it stays
        // null otherwise.
        fotoPerfil=getUserImage();
        GpsReceiver = new GpsEnabledReceiver();
        // Every change to the enabled location providers reaches GpsEnabledReceiver, which tells
        // the activity or relaunches it when GPS is turned off.
        getApplicationContext().registerReceiver(GpsReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Starts fused location in high-rate mode, one fix per second, so the taximeter distance
        // is fine-grained.
        starGps(true);
        // A placeholder receiver with no handler until onBind or onRebind replaces it with the one
        // the activity put in its intent.
        resultReceiver = new ResultReceiver(null); //id to send result to activities
        // Sounds are looked up by raw resource name. Each player created here is released and
        // recreated before every playback, so a sound can be replayed from the start.
        nsSoundCallCenter = getApplicationContext().getResources().getIdentifier("claxon", "raw", getApplicationContext().getPackageName());
        nsSoundPlayerCallCenter = MediaPlayer.create(this.getApplicationContext(), nsSoundCallCenter);
        nsSoundCallClient = getApplicationContext().getResources().getIdentifier("untaxi", "raw", getApplicationContext().getPackageName());
        nsSoundPlayerClient = MediaPlayer.create(this.getApplicationContext(), nsSoundCallClient);
        csSound = getApplicationContext().getResources().getIdentifier("cancelada", "raw", getApplicationContext().getPackageName());
        csSoundPlayer = MediaPlayer.create(this.getApplicationContext(), csSound);
        panicSound = getApplicationContext().getResources().getIdentifier("alarma", "raw", getApplicationContext().getPackageName());
        panicSoundPlayer = MediaPlayer.create(this.getApplicationContext(), panicSound);
        nsSoundPilas = getApplicationContext().getResources().getIdentifier("pilas", "raw", getApplicationContext().getPackageName());
        nsSoundPlayerPilas = MediaPlayer.create(this.getApplicationContext(), nsSoundPilas);
        callStateListener = new CallStateListener();
        tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes set incomingCall, which makes prosPack ignore voice packets during a
        // call.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        fromClientSocketMessage = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // msg.arg1 carries the socket event code; the packet text for code 3 is in
                // msg.obj.
                switch (msg.arg1) {
                    case 1://connected
                        try {
                            connectedNoty();
                        }catch (Exception e){}
                        // When a saved session exists, logs in again on every connect, sending
                        // "#LoginPassword,<login>,<key>,<device id>,<version>,#", since sesion
                        // already holds login and key joined by a comma.
                        if(!sesion.equals("")){
                            String pack="#LoginPassword,"+sesion+","+mImei+","+version+",#";
                            clientSocket.sendPack(pack,true);
                        }
                        break;
                    case 2://disconnected
                        // During a deliberate shutdown the disconnect notification is not posted,
                        // so stopRuning's cancellation of the foreground notification is not
                        // undone.
                        if(!MainActivity.serviceReference.closing) {
                            try {
                                disConnectedNoty();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 3://receive
                        try {
                            connectedNoty();
                        }catch (Exception e){}
                        final String line = (String) msg.obj;
                        // Parsing is posted 10 ms later on the main looper. Because receivepack is
                        // a single field, the assignment happens inside the runnable right before
                        // prosPack runs, so packets that arrive together are parsed one after
                        // another, each with its own text.
                        handlerProcessPackin.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                receivepack = line;
                                processpacking.run();
                            }
                        },10);
                        break;
                    case 4://no responde
                        try {
                            disConnectedNoty();
                        }catch (Exception e){}
                        // The toast and the no-response message are shown only while an activity
                        // is bound to display them.
                        if(binded) {
                            Toast.makeText(getApplication(),"El servidor no responde. Revise su conexión de red e inténtelo más tarde.", Toast.LENGTH_LONG).show();
                            sendToMain("#Noresponse,#");
                        }
                        break;
                    case 5://no red
                        try {
                            disConnectedNoty();
                        }catch (Exception e){}
                        sendToMain("#NoRed,#");
                        break;
                    case 6://no red timeout
                        try {
                            disConnectedNoty();
                        }catch (Exception e){}
                        sendToMain("#NoRedTimeout,#");
                        break;
                    case 7://try next ip
                        try {
                            disConnectedNoty();
                        }catch (Exception e){}
                        // Moves to the next server in the table and wraps to the first when the
                        // list is exhausted. With three servers the index goes 0, 1, 2 and then
                        // back to 0, and at that wrap the activity is told that the table failed
                        // if login has not succeeded yet.
                        serverIndex+=1;
                        if(conexionManager.Servers.size()>serverIndex) {
                            clientSocket = new ClientSocket(getApplicationContext(), "", conexionManager.Servers.get(serverIndex).Ip, conexionManager.Servers.get(serverIndex).Port, true, fromClientSocketMessage);
                        }else{
                            serverIndex=0;
                            clientSocket = new ClientSocket(getApplicationContext(), "", conexionManager.Servers.get(serverIndex).Ip, conexionManager.Servers.get(serverIndex).Port, true, fromClientSocketMessage);
                            if(!loged) sendToMain("#IpTableError,#");
                        }
                        break;
                }
            }
        };

        fromConexionManagerMessage=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String str;
                // ConexionManager events: 0 forwards a message and reloads the server table, 1
                // means the table is ready and opens the socket to its first server, and 2 only
                // forwards a message.
                switch (msg.arg1) {
                    case 0:
                        str=msg.getData().getString("msg");
                        sendToMain(str);
                        conexionManager.loadIpTable();
                        break;
                    case 1:
                        clientSocket = new ClientSocket(getApplicationContext(), "", conexionManager.Servers.get(0).Ip, conexionManager.Servers.get(0).Port, true, fromClientSocketMessage);
                        break;
                    case 2:
                        str=msg.getData().getString("msg");
                        sendToMain(str);
                        break;
                }
            }
        };

        // Created after its handler exists because it reports back through that handler; its
        // Servers list is what the socket events above index into.
        conexionManager=new ConexionManager(getApplicationContext(),"primerodeoctubre",download_file_path,fromConexionManagerMessage);

        // LoadBases must run before LoadDriverData because the latter looks up the saved base id
        // in Bases to restore the base coordinates. checkSesion also restores ServerPort from its
        // own file.
        LoadBases();
        LoadDriverData();
        sesion=checkSesion();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.noti3).setContentTitle("Uctg Conductor")
                .setContentText("Conectando...").setContentIntent(pendingIntent).build();
        // Notification id 1337 is the foreground notification; connectedNoty and disConnectedNoty
        // post under the same id to swap its text and icon.
        startForeground(1337, notification);
    }
    /**
     * Each start request posts runnablestart after 500 ms, and that runnable restores any saved
     * taximeter run and starts the 20-second position loop. START_STICKY asks the system to
     * restart the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handlerstart.postDelayed(runnablestart,500);
        return Service.START_STICKY;
    }

    /**
     * Takes the ResultReceiver that the activity put as the "receiver" extra on the static
     * MainActivity.intent. It then tells the activity the service is ready before handing back the
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        resultReceiver = MainActivity.intent.getParcelableExtra("receiver");
        binded = true;
        Bundle bundle = new Bundle();
        bundle.putString("pack", "#ServiceStarted,#");
        if(resultReceiver!=null) resultReceiver.send(0, bundle);
        return myBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Runs when an activity binds again after onUnbind returned true; it refreshes the
        // receiver and the bound flag the same way onBind does.
        super.onRebind(intent);
        resultReceiver = MainActivity.intent.getParcelableExtra("receiver");
        binded=true;
        Bundle bundle = new Bundle();
        bundle.putString("pack", "#ServiceStarted,#");
        if(resultReceiver!=null) resultReceiver.send(0, bundle);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind on the next bind. Clearing
     * binded stops sendToMain from using a receiver whose activity has gone.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        binded=false;
        return true;
    }


    /**
     * Hands bound clients the service object itself, which is how the activity reaches its public
     * fields and methods.
     */
    public class LocalBinder extends Binder {
        public PrimeroDeOctubreService getService() {
            return PrimeroDeOctubreService.this;
        }
    }

    /**
     * Records the port and opens a new socket with it, passed as text. SavePort later persists
     * this port next to the session.
     */
    public void Connect(int port) {
        ServerPort=port;
        clientSocket = new ClientSocket(getApplicationContext(), "http://www.conductor.example", "", String.valueOf(ServerPort), true, fromClientSocketMessage);
    }

    /**
     * Reads solpendiente.txt, which holds "solicitud,id,from,os,lat,lng,address,#" or
     * "cancelada,#", and returns the first field. Only for "solicitud" are the six fields copied
     * into the current-request fields. An empty file leaves pos[0] at 0, so the result is "",
     * which signals that nothing is pending. The fixed array holds ten comma positions, and the
     * request layout uses seven.
     */
    String getSolPendiente(){
        String readtext="",idsolicitud="";
        int[] pos=new int[10];
        try{
            FileInputStream fileIn =openFileInput("solpendiente.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(!readtext.equals("")){
            int count=0;
            for(int i=0;i<readtext.length();i++){
                if(readtext.charAt(i)==','){
                    count++;
                    pos[count-1]=i;
                }
            }
        }
        idsolicitud=readtext.substring(0,pos[0]);
        if(idsolicitud.equals("solicitud")) {
            idSolicitudActual=readtext.substring(pos[0]+1,pos[1]);
            fromSolicitudActual=readtext.substring(pos[1]+1,pos[2]);
            osSolicitudActual=readtext.substring(pos[2]+1,pos[3]);
            latSolicitud= readtext.substring(pos[3]+1,pos[4]);
            lngSolicitud= readtext.substring(pos[4]+1,pos[5]);
            dirSolicitud= readtext.substring(pos[5]+1,pos[6]);
        }
        return  idsolicitud;
    }

    /**
     * Replaces solpendiente.txt with idsol. Deleting first makes the append mode act as an
     * overwrite, and writing "" clears any pending request. With open set, the activity is
     * launched so it can read the file and show the request or the cancellation.
     */
    void setSolPendiente(String idsol,boolean open){
        Context context;
        context = getApplicationContext();
        FileOutputStream fileout=null;
        File file=new File(context.getFilesDir(),"solpendiente.txt");
        file.delete();
        try {fileout=openFileOutput(file.getName(), MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(idsol.getBytes()); } catch (IOException e) { e.printStackTrace();}
        try { fileout.close(); } catch (IOException e) {e.printStackTrace();}
        if(open){
            try {
                launch_app();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same delete-then-append overwrite as the other save methods; S packets call it with "" from
     * a background thread to forget the base.
     */
    public  void SaveBaseData(String basedata){
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"basedata.txt").delete();
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("basedata.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(basedata.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) {  e.printStackTrace(); }
    }

    /**
     * Parses basedata.txt as "name,id,lat,lng,radius", where the radius runs from the fourth comma
     * to the end. It needs all five fields: with fewer commas the unset positions stay 0 and the
     * substring or number parse throws.
     */
    void getBaseData(){
        String readtext="";
        int[] pos=new int[20];
        try{
            FileInputStream fileIn =openFileInput("basedata.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        int count=0;
        for(int i=0;i<readtext.length();i++){
            if(readtext.charAt(i)==','){
                count++;
                pos[count-1]=i;
            }
        }
        NombreBase=readtext.substring(0,pos[0]);
        idBase=readtext.substring(pos[0]+1,pos[1]);
        BaseLat=Double.valueOf(readtext.substring(pos[1]+1,pos[2]));
        BaseLng=Double.valueOf(readtext.substring(pos[2]+1,pos[3]));
        BaseRadio=Double.valueOf(readtext.substring(pos[3]+1,readtext.length()));
    }

    /**
     * Overwrites the saved queue text; "" clears it on shutdown and when the driver leaves the
     * base by status.
     */
    public void SaveCola(String cola){
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"cola.txt").delete();
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("cola.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(cola.getBytes()); } catch (IOException e) { e.printStackTrace();}
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Overwrites solicituddata.txt with the given text.
     */
    void writeSolicitud(String solicitudedata){
        Context context;
        context = getApplicationContext();
        FileOutputStream fileout=null;
        File solicitudData=new File(context.getFilesDir(),"solicituddata.txt");
        solicitudData.delete();
        try {fileout=openFileOutput(solicitudData.getName(), MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(solicitudedata.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) {  e.printStackTrace(); }
    }

    /**
     * Returns the whole of serverport.txt, or "" when the file is missing.
     */
    String getServerPort(){
        String readtext="";
        try{
            FileInputStream fileIn =openFileInput("serverport.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return  readtext;
    }

    /**
     * Returns the saved "login,key" session, or "" when none is saved. A non-empty session also
     * restores ServerPort, which needs serverport.txt to hold a number; SaveSesion writes both
     * files together.
     */
    String checkSesion(){
        String readtext="";
        try{
            FileInputStream fileIn =openFileInput("sesion.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(!readtext.equals("")) {
            ServerPort=Integer.valueOf(getServerPort());
        }
        return  readtext;
    }

    void SavePort(){
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"serverport.txt").delete();
        String port=String.valueOf(ServerPort);
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("serverport.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(port.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds sesion as login and key joined by a comma so it can be spliced straight into the
     * auto-login packet. It also saves the port so checkSesion can restore both.
     */
    void SaveSesion(){
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"sesion.txt").delete();
        sesion=mLogin+","+mClave;
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("sesion.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(sesion.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
        SavePort();
    }

    /**
     * Rewrites the saved login packet with a new base id and queue position. It keeps the sixteen
     * fields after "loginok" and appends basein and poscola, giving "#LoginPassword,loginok,<16
     * fields>,<base>,<position>,#". LoadDriverData reads those two trailing fields after the
     * seventeenth and eighteenth commas. The data names skip numbers, but the sixteen fields are
     * copied in order.
     */
    void resetDriverCola(int poscola,String basein){
        int[] pos;
        String readdata="",poscolao=String.valueOf(poscola);
        try{
            FileInputStream fileIn =openFileInput("driverdata.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readdata += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(!readdata.equals("")){
            pos=commaPositions(readdata);

            String tipomsg=readdata.substring(0,pos[0]);
            if(tipomsg.equals("#LoginPassword")){
                String flag=readdata.substring(pos[0]+1,pos[1]);
                if(flag.equals("loginok")){
                    String data1,data2,data3,data4,data5,data7,data8,data9,data10,data13,data14,data15,data16,data17,data18,data19;
                    data1=readdata.substring(pos[1]+1,pos[2]);
                    data2=readdata.substring(pos[2]+1,pos[3]);
                    data3=readdata.substring(pos[3]+1,pos[4]);
                    data4=readdata.substring(pos[4]+1,pos[5]);
                    data5=readdata.substring(pos[5]+1,pos[6]);
                    data7=readdata.substring(pos[6]+1,pos[7]);
                    data8=readdata.substring(pos[7]+1,pos[8]);
                    data9=readdata.substring(pos[8]+1,pos[9]);
                    data10=readdata.substring(pos[9]+1,pos[10]);
                    data13=readdata.substring(pos[10]+1,pos[11]);
                    data14=readdata.substring(pos[11]+1,pos[12]);
                    data15=readdata.substring(pos[12]+1,pos[13]);
                    data16=readdata.substring(pos[13]+1,pos[14]);
                    data17=readdata.substring(pos[14]+1,pos[15]);
                    data18=readdata.substring(pos[15] + 1, pos[16]);
                    data19 = readdata.substring(pos[16] + 1, pos[17]);
                    String newdata="#LoginPassword,loginok,";
                    newdata+=data1+","+data2+","+data3+","+data4+","+data5+","+data7+","+data8+","+data9+","+data10+","+
                            data13+","+data14+","+data15+","+data16+","+data17+","+data18+","+data19+","+
                            basein+","+poscolao+",#";
                    SaveDriverData(newdata);
                }
            }
        }
    }

    /**
     * Restores the profile from driverdata.txt, which holds either the raw login packet or the
     * version rewritten by resetDriverCola. A taxi id of "0" loads placeholder values and fixed
     * default coordinates. Otherwise the same field slots as in prosPack's login branch are used,
     * skipping the two status fields, which are not restored here.
     */
    void LoadDriverData(){
        int[] pos;
        String readdata="";
        try{
            FileInputStream fileIn =openFileInput("driverdata.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readdata += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(!readdata.equals("")){
            pos=commaPositions(readdata);

            String tipomsg=readdata.substring(0,pos[0]);
            if(tipomsg.equals("#LoginPassword")){
                String flag=readdata.substring(pos[0]+1,pos[1]);
                if(flag.equals("loginok")){
                    String data1,data2,data3,data4,data5,data6,data7,data11,data12,data13,data14,data15,data16,data17;
                    data1=readdata.substring(pos[1]+1,pos[2]);
                    data2=readdata.substring(pos[2]+1,pos[3]);
                    data3=readdata.substring(pos[3]+1,pos[4]);
                    data4=readdata.substring(pos[4]+1,pos[5]);
                    data5=readdata.substring(pos[5]+1,pos[6]);
                    if(data5.equals("0")){
                        idconductor=data1;
                        mNombreapellidos =data2;
                        idusuario=data3;
                        idrol=data4;
                        idtaxi=data5;
                        imeigps="";
                        mCodigotaxi="0";
                        idestado="0";
                        estado="0";
                        lat="-2.19257990";
                        lng="-79.879208989";
                        isowner = readdata.substring(pos[6] + 1, pos[7]);
                    }else {
                        data6 = readdata.substring(pos[6] + 1, pos[7]);
                        data7 = readdata.substring(pos[7] + 1, pos[8]);
                        data11 = readdata.substring(pos[10] + 1, pos[11]);
                        data12 = readdata.substring(pos[11] + 1, pos[12]);
                        data13 = readdata.substring(pos[12] + 1, pos[13]);
                        data14 = readdata.substring(pos[13] + 1, pos[14]);
                        data15 = readdata.substring(pos[14] + 1, pos[15]);
                        data16 = readdata.substring(pos[15] + 1, pos[16]);
                        data17 = readdata.substring(pos[16] + 1, pos[17]);

                        idconductor = data1;
                        mNombreapellidos = data2;
                        idusuario = data3;
                        idrol = data4;
                        idtaxi = data5;
                        imeigps = data6;
                        mCodigotaxi = data7;
                        lat = data11;
                        lng = data12;
                        isowner = data13;
                        mColortaxi = data14;
                        mMarcataxi = data15;
                        mMatriculataxi = data16;
                        mTelefonoconductor = data17;
                        try {
                            // A raw login packet ends after sixteen fields, so pos has no index 18
                            // and the lookup throws. The fallback "0" and 0 then mean the driver
                            // is not queued at any base.
                            idBase = readdata.substring(pos[17] + 1, pos[18]);
                        }catch (Exception e){
                            idBase="0";
                        }
                        try {
                            posColaInBase = Integer.valueOf(readdata.substring(pos[18] + 1, pos[19]));
                        }catch (Exception e){
                            posColaInBase=0;
                        }
                        // The base is considered restored whenever Bases has entries, even if no
                        // entry matches the saved id; in that case the coordinates keep their old
                        // values.
                        if(!idBase.equals("0") && posColaInBase!=0) {
                            if(Bases.size()>0) {
                                for(int i=0;i<Bases.size();i++){
                                    if(Bases.get(i).IdBase.equals(idBase)){
                                        BaseLat=Bases.get(i).BaseLat;
                                        BaseLng=Bases.get(i).BaseLng;
                                        NombreBase=Bases.get(i).NombreBase;
                                    }
                                }
                                inBase=true;
                            }else{
                                inBase=false;
                            }
                        }
                        // Goes through setIdtaxi so that the driver voice handler also gets the
                        // taxi id as its prefix.
                        setIdtaxi(idtaxi);
                    }
                }
            }
        }
    }

    void SaveDriverData(String data){
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"driverdata.txt").delete();
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("driverdata.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(data.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds Bases from bases2.txt, the raw #BC packet saved by guardaBases:
     * "#BC,count,{name,id,lat,lng,points,{lat,lng} per point} per base,#". posinit starts at 1
     * because the count sits between pos[0] and pos[1]. For example, "#BC,1,A,7,1.0,2.0,3,..."
     * gives a name between pos[1] and pos[2], an id between pos[2] and pos[3], and after the point
     * count six numbers read in pairs. Each base is appended before its points, so Bases.get(i) is
     * the base just added.
     */
    private void LoadBases(){
        String readtext="";
        int [] pos;
        try{
            FileInputStream fileIn =openFileInput("bases2.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(!readtext.equals("")){
            pos=commaPositions(readtext);
            basesCargadas=true;
            int cantbases=Integer.valueOf(readtext.substring(pos[0] + 1, pos[1]));
            if(cantbases>0)Bases.clear();
            int posinit=1;
            for(int i=0;i<cantbases;i++){
                String nombreBase=readtext.substring(pos[posinit]+1,pos[posinit+1]);
                posinit+=1;
                String idbase=readtext.substring(pos[posinit]+1,pos[posinit+1]);
                posinit+=1;
                double latbase=Double.valueOf(readtext.substring(pos[posinit]+1,pos[posinit+1]));
                posinit+=1;
                double lngbase=Double.valueOf(readtext.substring(pos[posinit]+1,pos[posinit+1]));
                posinit+=1;
                int cantptos=Integer.valueOf(readtext.substring(pos[posinit]+1,pos[posinit+1]));
                posinit+=1;
                Bases.add(new BasePoligonal(idbase,nombreBase, latbase, lngbase, null));
                for(int j=0;j<cantptos;j++){
                    double ptolat=Double.valueOf(readtext.substring(pos[posinit]+1,pos[posinit+1]));
                    posinit+=1;
                    double ptolng=Double.valueOf(readtext.substring(pos[posinit]+1,pos[posinit+1]));
                    posinit+=1;
                    Bases.get(i).Puntos.add(new LatLng(ptolat,ptolng));
                }
            }
        }
    }

    /**
     * Overwrites bases2.txt with the raw #BC packet so LoadBases can rebuild the list after a
     * restart.
     */
    private void guardaBases(String bases){
        Context context = getApplicationContext();
        File file=new File(context.getFilesDir(),"bases2.txt");
        file.delete();
        FileOutputStream fileout=null;
        try {fileout=openFileOutput(file.getName(), MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(bases.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Notification id 1 is shared by the new-request and cancellation notifications, so cancelling
     * it on both managers clears either one.
     */
    public void cancelnotify(){
        if(nm!=null) nm.cancel(1);
        if(nm1!=null) nm1.cancel(1);
    }

    public void setIdtaxi(String idtaxi) {
        this.idtaxi = idtaxi;
        voiceDriverMessageHandler.setPrefix(this.idtaxi);
    }

    /**
     * Sends a text message to the bound activity under the "pack" key with result code 0; nothing
     * is sent while unbound.
     */
    public void sendToMain(String msg){
        if(binded) {
            Bundle bundle = new Bundle();
            bundle.putString("pack", msg);
            resultReceiver.send(0, bundle);
        }
    }

    /**
     * Cancels the pending ten-second GPS check that setDelayActGps scheduled.
     */
    public void removeActgps(){
        delayActGps.removeCallbacks(runnableTimeotActGps);
    }

    public void setDelayActGps(){
        delayActGps.postDelayed(runnableTimeotActGps,10000);
    }

    /**
     * After the delay, asks the activity to close if the GPS provider is still disabled.
     */
    private Runnable runnableTimeotActGps=new Runnable() {
        @Override
        public void run() {
            LocationManager manager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                sendToMain("#CloseApp,#");
            }
        }
    };

    /**
     * Restores any taximeter run saved before a restart, then starts the 20-second position loop
     * and sets runing, which keeps that loop rescheduling itself.
     */
    private Runnable runnablestart=new Runnable() {
        @Override
        public void run() {
            readTaximeterData();
            handlerloop.postDelayed(runnableloop,20000);
            runing=true;
        }
    };

    /**
     * While the panic alarm is active, sends the driver and taxi details with the current position
     * to the server and repeats every 15 seconds. Setting alarmaactiva to false stops the chain at
     * its next run.
     */
    private Runnable runnablealarm=new Runnable() {
        @Override
        public void run() {
            if(alarmaactiva){
                String cad="#Alarma,";
                cad+=mNombreapellidos +","+mTelefonoconductor+","+idtaxi+","+mMarcataxi+","+mMatriculataxi+","+mCodigotaxi+","+mColortaxi+","+idusuario+",";
                cad+=String.valueOf(mypos.latitude)+","+String.valueOf(mypos.longitude)+",";
                cad+="#";
                clientSocket.sendPack(cad,true);
                handlerrepeat.postDelayed(runnablealarm,15000);
            }
        }
    };

    /**
     * Repeats the new-request sound every 15 seconds. Only requests whose origin is "0" count
     * toward the limit: after SolicitudNotify resets the counter, runs at 15 s and 30 s replay and
     * raise it to 2, and the run at 45 s drops the queue, clears the notifications and the pending
     * file, and tells the map. Requests with origin "1" keep repeating until repeatnotify is
     * cleared.
     */
    private Runnable runnablerepeat=new Runnable() {
        @Override
        public void run() {
            if(counterRepeatNotify < 2  ) {
                if (fromSolicitudActual.equals("0")) {
                    counterRepeatNotify += 1;
                }
                if (repeatnotify) {
                    if (fromSolicitudActual.equals("0")) NewsolicitudNotify(0);
                    if (fromSolicitudActual.equals("1")) NewsolicitudNotify(1);
                    handlerrepeat.postDelayed(runnablerepeat, 15000);
                }
            }else {
                mNSolicitudes.clear();
                stopNotification();
                if(MainActivity.nm1!=null) MainActivity.nm1.cancel(1);
                cancelnotify();
                setSolPendiente("",false);
                newsolicitud = false;
                if (binded) sendToMain("#SolicitudMapa,1,#");
            }
        }
    };

    /**
     * Reschedules itself first while runing is true. After login, with a fix and a taxi assigned,
     * it sends "G,<taxi>,<lat>,<lng>,#" and, once bases are loaded, runs the base polygon check
     * with the same coordinates.
     */
    private Runnable runnableloop=new Runnable() {
        @Override
        public void run() {
            if(runing) {
                handlerloop.postDelayed(runnableloop, 20000);
            }
            if (startupdating &&  mLatitud!=0 && mLongitud!=0 && !idtaxi.equals("0")) {
                String cad = "G,";
                cad = cad + idtaxi + "," + String.valueOf(mLatitud) + "," + String.valueOf(mLongitud) + ",";
                cad = cad + "#";
                clientSocket.sendPack(cad, false);
                if (basesCargadas) checkInBase2(mLatitud, mLongitud);
            }
        }
    };

    /**
     * Ticks the taximeter once a second while looptaximeterruning is true. While no activity is
     * bound, each tick also writes the run to taximeterdata.txt on a new thread so a restart can
     * resume it.
     */
    private Runnable runnablelooptaximeter=new Runnable() {
        @Override
        public void run() {
            if(looptaximeterruning) {
                handlerTaximeter.postDelayed(runnablelooptaximeter, 1000);
                runableloopTaximeter();
                if(!binded) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            salvaTaximetro(true);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Advances the run clock by one second and, when the speed is under 4 metres per second, the
     * waiting clock as well. It then picks the tariff for the current hour and recomputes the fare
     * from distance and waiting minutes.
     */
    public void runableloopTaximeter(){
        iSegundo+=1;
        if(iSegundo==60){
            iSegundo=0;
            iMinuto+=1;
            if(iMinuto==60){
                iMinuto=0;
                iHora+=1;
            }
        }

        if(vElocidad<4){
            eSperaSeg+=1;
            if(eSperaSeg==60){
                eSperaSeg=0;
                eSperamin+=1;
                if(eSperamin==60){
                    eSperamin=0;
                    eSperahora+=1;
                }
            }
            // Waiting time in minutes, so 0 h 2 min 30 s gives 2.5.
            eSpera=eSperahora*60+eSperamin+(float)(eSperaSeg/60.0);
        }

        Calendar calendar=Calendar.getInstance();
        int h=calendar.get(calendar.HOUR_OF_DAY);
        // Hour bounds are inclusive at both ends, and when ranges overlap the later tariff in the
        // list wins because every match overwrites the previous one.
        for(int i=0;i<tarifas.size();i++){
            int hi=tarifas.get(i).hInicio;
            int hf=tarifas.get(i).hFin;
            if(h>=hi && h<=hf){
                tArifa=tarifas.get(i).numero;
                cMinima=tarifas.get(i).CMinima;
                aRanque=tarifas.get(i).CArranque;
                Cmin=tarifas.get(i).Cmin;
                Ckm0_3=tarifas.get(i).Ckm0_3;
                Ckm3_10=tarifas.get(i).Ckm3_10;
                Ckm10_x=tarifas.get(i).Ckm10_x;
            }
        }

        // Tiered distance pricing: kilometres up to 3 use Ckm0_3, kilometres 3 to 10 use Ckm3_10,
        // and anything beyond 10 uses Ckm10_x. For example, start 1.00, rates 0.40 and 0.30, 5 km
        // and 2.5 waiting minutes at 0.10 give 1.00 + 3*0.40 + 2*0.30 + 0.25 = 3.05.
        if(dIstancia<=3) aPagar=aRanque+Ckm0_3*dIstancia+eSpera*Cmin;
        else if(dIstancia> 3 && dIstancia<=10) aPagar=aRanque+Ckm0_3*3+Ckm3_10*(dIstancia-3)+eSpera*Cmin;
        else aPagar=aRanque+Ckm0_3*3+Ckm3_10*7+Ckm10_x*(dIstancia-10)+eSpera*Cmin;

        // round to the nearest lower 0.05
        int x1=(int)(aPagar*10);
        int x2=(int)(aPagar*100);
        // x1 is the fare in cents truncated to tens and x2 the fare in whole cents. For 3.47, x1
        // is 340 and x2 is 347; the difference of 7 is at least 5, so the fare becomes 3.45. For
        // 3.43 the difference is 3, so it becomes 3.40.
        x1=x1*10;
        if((x2-x1)>=5){
            x1+=5;
            aPagar=(float)(x1/100.0);
        }else{
            aPagar=(float)(x1/100.0);
        }

        // The taximeter screen is refreshed only while it is visible and bound; exceptions from
        // its static fragment reference are swallowed.
        if(actualfragment==5 && binded){
            try {
                MainActivity.taximeterfragment.updateClock(iHora,iMinuto,iSegundo);
                MainActivity.taximeterfragment.updateData();
                MainActivity.taximeterfragment.updateToPay();
                MainActivity.taximeterfragment.updateExtras();
            }catch (Exception e){}
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift the ones still to visit, takes each
     * marker off the map, and cancels the panic notification, id 2.
     */
    public void eraceAlarmMarkers(){
        if(TaxiAlarms.size()>0) {
            for (int i = TaxiAlarms.size() - 1; i >= 0; i--) {
                if (TaxiAlarms.get(i).marker != null) TaxiAlarms.get(i).marker.remove();
                TaxiAlarms.remove(i);
            }
            TaxiAlarms.clear();
        }
        if(pn!=null) pn.cancel(2);
    }

    /**
     * Makes the first queued request the current one and saves it to solpendiente.txt. Unbound, it
     * launches the activity to show the request; bound, it tells the activity and starts the
     * repeating notification. An empty queue leaves everything unchanged.
     */
    public void processNSolicitud() {
        if (mNSolicitudes.size() > 0) {
            idSolicitudActual = mNSolicitudes.get(0).idSolicitud;
            fromSolicitudActual = mNSolicitudes.get(0).fromSolicitud;
            osSolicitudActual = mNSolicitudes.get(0).osSolicitud;
            latSolicitud = mNSolicitudes.get(0).latSolicitud;
            lngSolicitud = mNSolicitudes.get(0).lngSolicitud;
            dirSolicitud = mNSolicitudes.get(0).dirSolicitud;
            if (osSolicitudActual.equals("0")) voiceClientMessageHandler.osFrom = false;
            else voiceClientMessageHandler.osFrom = true;
            if (!binded) {
                String solPendiente = "solicitud," + idSolicitudActual + "," + fromSolicitudActual + "," + osSolicitudActual + ",";
                solPendiente+=latSolicitud + "," + lngSolicitud + "," + dirSolicitud + ",#";
                setSolPendiente(solPendiente, true);
            }else{
                String solPendiente="solicitud,"+idSolicitudActual+","+fromSolicitudActual+","+osSolicitudActual+",";
                solPendiente+=latSolicitud+","+lngSolicitud+","+dirSolicitud+",#";
                setSolPendiente(solPendiente, false);
                sendToMain("#NuevaSol,#");
                SolicitudNotify();
            }
        }
    }

    /**
     * Resolves the host of a URL and returns its numeric address. InetAddress.toString gives
     * "host/address", so the text after the slash is kept. A malformed URL or unknown host yields
     * "". The lookup blocks the calling thread.
     */
    String ipAddr(String dirweb) {
        InetAddress inet = null;
        String ip = "";
        URL url = null;
        try {
            url = new URL(dirweb);
            try {
                inet = InetAddress.getByName(url.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (inet != null) {
            ip = inet.toString();
            ip = ip.substring(ip.indexOf("/") + 1, ip.length());
        }
        return ip;
    }

    /**
     * Restarts the repeat cycle from zero, cancelling any pending repeat so two chains never
     * overlap, and plays the sound for the request's origin right away.
     */
    public void SolicitudNotify() {
        handlerrepeat.removeCallbacks(runnablerepeat);
        handlerrepeat.postDelayed(runnablerepeat, 15000);
        repeatnotify = true;
        counterRepeatNotify=0;
        if (fromSolicitudActual.equals("0")) NewsolicitudNotify(0);
        if (fromSolicitudActual.equals("1")) NewsolicitudNotify(1);
    }

    /**
     * Overwrites tarifas.txt with the raw OT packet so LoadTarifas can parse it with the same
     * layout.
     */
    void SaveTarifas(String tarifas) {
        Context context = getApplicationContext();
        new File(context.getFilesDir(),"tarifas.txt").delete();
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("tarifas.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(tarifas.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Returns the index of every comma, in order. The array has at least one slot, so pos[0]
     * exists even for text with no comma; it is then 0 and substring(0, pos[0]) gives "". For
     * example, "a,b,#" gives [1, 3].
     */
    private int[] commaPositions(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') count++;
        }
        int[] pos = new int[Math.max(count, 1)];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') pos[n++] = i;
        }
        return pos;
    }

    /**
     * Handles one server packet, selected by the text before the first comma. The blocks are
     * independent if-tests, so only the one matching the tag does anything. After login the
     * packets chain: #LoginPassword asks for #BC, #BC asks for OT, OT asks for #U, and #U asks for
     * #Extras. Every packet that parses without an exception is forwarded whole to the activity at
     * the end. A parse exception goes to processpacking, which logs it, and the packet is then not
     * forwarded.
     */
    void prosPack() throws Exception{
        transmittomain=true;
        int[] pos = commaPositions(receivepack);
        String tipomsg = receivepack.substring(0, pos[0]);

        Log.e("myApp",receivepack);

        if(tipomsg.equals("#TI")){
            estado="Ocupado";
            idestado="3";
        }

        // Plays a sound on a freshly created player.
        if(tipomsg.equals("#Pilas")){
            if (nsSoundPlayerPilas != null) nsSoundPlayerPilas.release();
            nsSoundPlayerPilas = MediaPlayer.create(this.getApplicationContext(), nsSoundPilas);
            nsSoundPlayerPilas.start();
        }

        // Fields after the tag are id number, email, cooperative and photo URL. The photo is
        // downloaded on a new thread only when no photo is saved yet and the URL is not the text
        // "null".
        if(tipomsg.equals("#Extras")){
            cedula=receivepack.substring(pos[0]+1,pos[1]);
            email=receivepack.substring(pos[1]+1,pos[2]);
            cooperativa=receivepack.substring(pos[2]+1,pos[3]);
            fotoPerfilUrl=receivepack.substring(pos[3]+1,pos[4]);

            File directory = Environment.getExternalStorageDirectory();
            File myDir = new File(directory.getAbsolutePath() + "/FotoPerfil");
            myDir.mkdirs();
            File file = new File (myDir, "fotoPerfil.jpg");
            if(!file.exists() && !fotoPerfilUrl.equals("null"))  new Thread(new DownloadThread(fotoPerfilUrl)).start();
        }

        // Adds details to the history entry whose id matches the first field. When no entry
        // matches, indexaux stays 0, so entry 0 receives the fields, and an empty history makes
        // the get throw.
        if(tipomsg.equals("#DHS")){
            String aux=receivepack.substring(pos[0]+1,pos[1]);
            int indexaux=0;
            if(!aux.equals("undefined")) {
                for (int i = 0; i < arrHistorial.size(); i++) {
                    if (arrHistorial.get(i).idSolicitud.equals(aux)) {
                        indexaux = i;
                        break;
                    }
                }
                arrHistorial.get(indexaux).dirOrigen = receivepack.substring(pos[1] + 1, pos[2]);
                arrHistorial.get(indexaux).dirReferencia = receivepack.substring(pos[2] + 1, pos[3]);
                arrHistorial.get(indexaux).latOrigen = Double.valueOf(receivepack.substring(pos[3] + 1, pos[4]));
                arrHistorial.get(indexaux).lngOrigen = Double.valueOf(receivepack.substring(pos[4] + 1, pos[5]));
                arrHistorial.get(indexaux).movilCliente = receivepack.substring(pos[5] + 1, pos[6]);
                arrHistorial.get(indexaux).from = receivepack.substring(pos[6] + 1, pos[7]);
            }
        }

        // Layout is "#HS,n,{id,origin,destination,state} per ride,#". The history is rebuilt from
        // scratch, and states Aceptada, Reasignada and Asignada all count as accepted.
        if(tipomsg.equals("#HS")){
            TotalCarrerasHistory=0;Aceptadas=0;Rechazadas=0;Ejecutadas=0;Canceladas=0;Completadas=0;Abortadas=0;
            arrHistorial.clear();
            int cantidadesporlista=Integer.valueOf(receivepack.substring(pos[0]+1,pos[1]));
            int x=0;
            if(cantidadesporlista>0) {
                TotalCarrerasHistory=cantidadesporlista;
                for (int a = 0; a < cantidadesporlista; a++) {
                    String aux = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x+=1;
                    String dirorigen = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x+=1;
                    String dirdestino = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x+=1;
                    String estado = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x+=1;
                    if(estado.equals("Aceptada") || estado.equals("Reasignada") || estado.equals("Asignada")) Aceptadas+=1;
                    if(estado.equals("Rechazada")) Rechazadas+=1;
                    if(estado.equals("Ejecutada")) Ejecutadas+=1;
                    if(estado.equals("Cancelada")) Canceladas+=1;
                    if(estado.equals("Completada")) Completadas+=1;
                    if(estado.equals("Abortada")) Abortadas+=1;
                    arrHistorial.add(new OldSolicitud(dirorigen,dirdestino,estado,aux,"","",0.0,0.0,"","")) ;
                }
            }
        }

        if (tipomsg.equals("#Recarga")) {
            String resp = receivepack.substring(pos[0] + 1, pos[1]);

            if (resp.equals("ok")) {
                saldo = Float.valueOf(receivepack.substring(pos[1] + 1, pos[2]));
            }
        }

        // Only forwards a map refresh request to the activity.
        if(tipomsg.equals("SR")){
            sendToMain("#SolicitudMapa,1,#");
        }

        // Removes the head of the queue, forgets the current request and stops the repeating
        // sound; on screen 2 the activity is told the request is no longer available.
        if(tipomsg.equals("AS")) {
            if(mNSolicitudes.size()>0) mNSolicitudes.remove(0);
            idSolicitudActual="";
            repeatnotify=false;
            handlerrepeat.removeCallbacks(runnablerepeat);
            if (binded && actualfragment==2) sendToMain("#SolicitudNoDisponible,#");
        }

        // New request: "NS,id,from,os,lat,lng,address,...". It is ignored until the device has a
        // fix, and ids already in the queue are skipped. Only a request that becomes the sole
        // queue entry is shown at once; later ones wait until processNSolicitud promotes them.
        if(tipomsg.equals("NS")) {
            String id=receivepack.substring(pos[0]+1,pos[1]);
            if(mLatitud!=0 && mLongitud!=0) {
                boolean nuevasolicitud = true;
                if (mNSolicitudes.size() > 0) {
                    for (int i = 0; i < mNSolicitudes.size(); i++) {
                        if (mNSolicitudes.get(i).idSolicitud.equals(id)) {
                            nuevasolicitud = false;
                        }
                    }
                }
                if (nuevasolicitud) {
                    String from = receivepack.substring(pos[1] + 1, pos[2]);
                    String os = receivepack.substring(pos[2] + 1, pos[3]);
                    String lat = receivepack.substring(pos[3] + 1, pos[4]);
                    String lng = receivepack.substring(pos[4] + 1, pos[5]);
                    String direccion = receivepack.substring(pos[5] + 1, pos[6]);
                    if(mNSolicitudes==null) mNSolicitudes =new ArrayList<NSolicitudes>();
                    mNSolicitudes.add(new NSolicitudes(id, from, os, lat, lng, direccion));
                    if (mNSolicitudes.size() == 1) {
                        idSolicitudActual = mNSolicitudes.get(0).idSolicitud;
                        fromSolicitudActual = mNSolicitudes.get(0).fromSolicitud;
                        osSolicitudActual = mNSolicitudes.get(0).osSolicitud;
                        latSolicitud = mNSolicitudes.get(0).latSolicitud;
                        lngSolicitud = mNSolicitudes.get(0).lngSolicitud;
                        dirSolicitud = mNSolicitudes.get(0).dirSolicitud;
                        if (osSolicitudActual.equals("0")) voiceClientMessageHandler.osFrom = false;
                        else voiceClientMessageHandler.osFrom = true;
                        // Bound: save, tell the activity and start the repeating sound. Unbound:
                        // save and launch the activity, which reads the request from
                        // solpendiente.txt.
                        if (binded) {
                            String solPendiente="solicitud,"+idSolicitudActual+","+fromSolicitudActual+","+osSolicitudActual+",";
                            solPendiente+=latSolicitud+","+lngSolicitud+","+dirSolicitud+",#";
                            setSolPendiente(solPendiente,false);
                            sendToMain("#NuevaSol,#");
                            SolicitudNotify();
                        } else {
                            String solPendiente="solicitud,"+idSolicitudActual+","+fromSolicitudActual+","+osSolicitudActual+",";
                            solPendiente+=latSolicitud+","+lngSolicitud+","+dirSolicitud+",#";
                            setSolPendiente(solPendiente, true);
                        }
                    }
                }
            }
        }

        // Stores the voice upload URLs for the driver and client channels and flushes any driver
        // uploads that were waiting for a URL. It then asks for the profile extras, whose reply is
        // #Extras.
        if(tipomsg.equals("#U")) {
            UrlDriver=receivepack.substring(pos[0]+1,pos[1]);
            UrlClient=receivepack.substring(pos[1]+1,pos[2]);
            urlToUploadFoto=receivepack.substring(pos[2]+1,pos[3]);
            voiceDriverMessageHandler.ToUploadUrl=UrlDriver;
            voiceClientMessageHandler.ToUploadUrl=UrlClient;
            if(voiceDriverMessageHandler.pendingUploads) voiceDriverMessageHandler.doUpload();
            String cad="#Extras,"+idconductor+","+idtaxi+",#";
            clientSocket.sendPack(cad,true);
        }

        // Client voice message: if the list already holds more than five entries the oldest is
        // dropped before adding, so it holds at most six. The newest is played at once when that
        // handler is neither recording nor playing.
        if(tipomsg.equals("VC")) {
            if(!incomingCall) {
                if (voiceClientMessageHandler.DataMessages.size() > 5) {
                    voiceClientMessageHandler.DataMessages.remove(0);
                }
                Calendar cal = Calendar.getInstance();
                voiceClientMessageHandler.DataMessages.add(new MsgData(receivepack.substring(pos[0] + 1, pos[1]), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), false,""));

                if (!voiceClientMessageHandler.recording && !voiceClientMessageHandler.playing) {
                    voiceClientMessageHandler.playing = true;
                    if (binded) sendToMain("#PlayBusy,2,#");
                    try {
                        voiceClientMessageHandler.playMsg(voiceClientMessageHandler.DataMessages.size() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Radio message layout: payload after pos[1], sender name after pos[2], source flag after
        // pos[3]. Source "0" is accepted when that channel is enabled or the sender is the admin
        // name tested below; any other source needs the cooperative channel. Either way playback
        // starts from the first unplayed message, unless the handler is busy.
        if(tipomsg.equals("#V")) {
            if (!incomingCall) {
                boolean callEnded=false;
                // On screen 9, with the current ride from origin "0", radio messages are dropped.
                if(actualfragment == 9 && Solicitudes.get(solicitudactual).from.equals("0")) callEnded=true;
                String userName=receivepack.substring(pos[2]+1,pos[3]);
                boolean teamUctg = userName.equals("UCTG-Admin");
                String msgFrom = receivepack.substring(pos[3] + 1, pos[4]);
                if (msgFrom.equals("0")) {
                    if (enableRadioReceiveUctg || teamUctg) {
                        if (!callEnded) {
                            if (binded) sendToMain("#PlayBusy,0,#");
                            Calendar cal = Calendar.getInstance();
                            voiceDriverMessageHandler.DataMessages.add(new MsgData(receivepack.substring(pos[1] + 1, pos[2]), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), false, userName));
                            for (int i = 0; i < voiceDriverMessageHandler.DataMessages.size(); i++) {
                                if (!voiceDriverMessageHandler.DataMessages.get(i).played) {
                                    voiceDriverMessageHandler.actualplaying = i;
                                    break;
                                }
                            }
                            if (!voiceDriverMessageHandler.recording && !voiceDriverMessageHandler.playing) {
                                try {
                                    voiceDriverMessageHandler.playMsg(voiceDriverMessageHandler.actualplaying);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    if (enableRadioReceiveCoop) {
                        if (!callEnded) {
                            if (binded) sendToMain("#PlayBusy,1,#");
                            Calendar cal = Calendar.getInstance();
                            voiceDriverMessageHandler.DataMessages.add(new MsgData(receivepack.substring(pos[1] + 1, pos[2]), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), false, userName));
                            for (int i = 0; i < voiceDriverMessageHandler.DataMessages.size(); i++) {
                                if (!voiceDriverMessageHandler.DataMessages.get(i).played) {
                                    voiceDriverMessageHandler.actualplaying = i;
                                    break;
                                }
                            }
                            if (!voiceDriverMessageHandler.recording && !voiceDriverMessageHandler.playing) {
                                try {
                                    voiceDriverMessageHandler.playMsg(voiceDriverMessageHandler.actualplaying);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Confirms a queue position in a base: the name is looked up by id, and the map shows the
        // position when it is visible.
        if(tipomsg.equals("#PB")){
            String idbase=receivepack.substring(pos[0]+1,pos[1]);
            int poscola=Integer.valueOf(receivepack.substring(pos[1]+1,pos[2]));
            inBase=true;
            for(int y=0;y<Bases.size();y++){
                if(Bases.get(y).IdBase.equals(idbase)){
                    NombreBase=Bases.get(y).NombreBase;
                }
            }
            posColaInBase=poscola;
            if(actualfragment==1 && binded) MainActivity.mapfragment.showPosInBase(true);
        }

        // Leaves the base queue and rewrites the saved login data with base "0" and position 0, so
        // a restart does not restore the queue.
        if (tipomsg.equals("#SF")) {
            inBase = false;
            posColaInBase = 0;
            resetDriverCola(0, "0");
            if (actualfragment == 1 && binded)MainActivity.mapfragment.showPosInBase(false);
        }

        // Reply to the "#M" that checkInBase2 sends on entering a polygon. The base comes from
        // posBaseInArray as set there, and the saved login data is rewritten with the new base and
        // position.
        if (tipomsg.equals("#M")) {
            int posc = Integer.valueOf(receivepack.substring(pos[0] + 1, pos[1]));
            posColaInBase = posc;
            BaseLat = Bases.get(posBaseInArray).BaseLat;
            BaseLng = Bases.get(posBaseInArray).BaseLng;
            NombreBase = Bases.get(posBaseInArray).NombreBase;
            idBase = Bases.get(posBaseInArray).IdBase;
            resetDriverCola(posColaInBase,idBase);
            if (actualfragment == 1 && binded) {
                enableupdate = false;
                MainActivity.mapfragment.showPosInBase(true);
            }
            inBase = true;
        }

        // Reply to the "#D" that checkInBase2 sends on leaving the polygon; only "ok" clears the
        // base state.
        if (tipomsg.equals("#D")) {
            String res = receivepack.substring(pos[0] + 1, pos[1]);
            if (res.equals("ok")) {
                if (actualfragment == 1 && binded) MainActivity.mapfragment.showPosInBase(false);
                inBase = false;
                idBase= "0";
                resetDriverCola(0,"0");
            }
        }

        // "ok" acknowledges this driver's own stopalarm. Any other value is the taxi id whose
        // alarm ended: its marker is removed and the panic notification is cancelled.
        if(tipomsg.equals("#Alarmaoff")){
            transmittomain=false;
            String res=receivepack.substring(pos[0] + 1, pos[1]);
            if(!res.equals("ok")){
                if(pn!=null) pn.cancel(2);
                if(TaxiAlarms.size()>0){
                    for(int i=0;i<TaxiAlarms.size();i++){
                        if(TaxiAlarms.get(i).Idtaxi.equals(res)){
                            if(TaxiAlarms.get(i).marker!=null) TaxiAlarms.get(i).marker.remove();
                            TaxiAlarms.remove(i);
                        }
                    }
                }
            }
        }

        // "ok" acknowledges this driver's own alarm. Otherwise the fields are phone, taxi, brand,
        // plate, code, colour, user, lat and lng; an alarm already listed for that taxi only gets
        // its position updated, and a new one is appended with no marker yet.
        if(tipomsg.equals("#Alarma")){
            transmittomain=false;
            String res=receivepack.substring(pos[0] + 1, pos[1]);
            if(!res.equals("ok")) {
                if(enablereceivealarm){
                    PanicNotify();
                    String telefono,idtaxi,marca,matricula,codigotaxi,color,idusuario;
                    double x,y;
                    telefono=receivepack.substring(pos[1]+1, pos[2]);
                    idtaxi=receivepack.substring(pos[2]+1, pos[3]);
                    marca=receivepack.substring(pos[3]+1, pos[4]);
                    matricula=receivepack.substring(pos[4]+1, pos[5]);
                    codigotaxi=receivepack.substring(pos[5]+1, pos[6]);
                    color=receivepack.substring(pos[6]+1, pos[7]);
                    idusuario=receivepack.substring(pos[7]+1, pos[8]);
                    x=Double.valueOf(receivepack.substring(pos[8]+1, pos[9]));
                    y=Double.valueOf(receivepack.substring(pos[9]+1, pos[10]));
                    boolean existe=false;
                    if (TaxiAlarms.size() > 0) {
                        for (int i = 0; i < TaxiAlarms.size(); i++) {
                            if (TaxiAlarms.get(i).Idtaxi.equals(idtaxi)) {
                                TaxiAlarms.get(i).Lat=x;
                                TaxiAlarms.get(i).Lng=y;
                                existe = true;
                            }
                        }
                        if(!existe) TaxiAlarms.add(new Alarmas(res,telefono,idtaxi,marca,matricula,codigotaxi,color,idusuario,x,y, null));
                    }else{
                        TaxiAlarms.clear();
                        TaxiAlarms.add(new Alarmas(res,telefono,idtaxi,marca,matricula,codigotaxi,color,idusuario,x,y, null));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("pack", "#NewAlarm,#");
                    if(resultReceiver!=null) resultReceiver.send(0, bundle);
                }
            }
        }

        // Login reply. With taxi "0" only five fields plus the owner flag are read. Otherwise
        // sixteen fields in a fixed order fill the profile, including the status fields that
        // LoadDriverData does not restore.
        if(tipomsg.equals("#LoginPassword")) {
            String flag = receivepack.substring(pos[0] + 1, pos[1]);
            if (flag.equals("loginok")) {
                String data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16;
                data1 = receivepack.substring(pos[1] + 1, pos[2]);
                data2 = receivepack.substring(pos[2] + 1, pos[3]);
                data3 = receivepack.substring(pos[3] + 1, pos[4]);
                data4 = receivepack.substring(pos[4] + 1, pos[5]);
                data5 = receivepack.substring(pos[5] + 1, pos[6]);
                if (data5.equals("0")) {
                    idconductor = data1;
                    mNombreapellidos = data2;
                    idusuario = data3;
                    idrol = data4;
                    idtaxi = data5;
                    imeigps = "";
                    mCodigotaxi = "0";
                    idestado="0";
                    estado = "0";
                    lat = "-2.19257990";
                    lng = "-79.879208989";
                    isowner = receivepack.substring(pos[6] + 1, pos[7]);
                } else {
                    data6 = receivepack.substring(pos[6] + 1, pos[7]);
                    data7 = receivepack.substring(pos[7] + 1, pos[8]);
                    data8 = receivepack.substring(pos[8] + 1, pos[9]);
                    data9 = receivepack.substring(pos[9] + 1, pos[10]);
                    data10 = receivepack.substring(pos[10] + 1, pos[11]);
                    data11 = receivepack.substring(pos[11] + 1, pos[12]);
                    data12 = receivepack.substring(pos[12] + 1, pos[13]);
                    data13 = receivepack.substring(pos[13] + 1, pos[14]);
                    data14 = receivepack.substring(pos[14] + 1, pos[15]);
                    data15 = receivepack.substring(pos[15] + 1, pos[16]);
                    data16 = receivepack.substring(pos[16] + 1, pos[17]);
                    idconductor = data1;
                    mNombreapellidos = data2;
                    idusuario = data3;
                    idrol = data4;
                    idtaxi = data5;
                    imeigps = data6;
                    mCodigotaxi = data7;
                    idestado=data8;
                    estado = data9;
                    lat = data10;
                    lng = data11;
                    isowner = data12;
                    mColortaxi = data13;
                    mMarcataxi = data14;
                    mMatriculataxi = data15;
                    mTelefonoconductor = data16;
                    setIdtaxi(idtaxi);
                }
                // startupdating enables the periodic position report. Saving the raw packet and
                // the credentials happens only on the first login, when no session was stored yet.
                startupdating=true;
                if (sesion.equals("")) {
                    SaveDriverData(receivepack);
                    SaveSesion();
                }
                if(!idtaxi.equals("0")) {
                    clientSocket.sendPack("#BC,#",true);
                }
                loged=true;
            }
        }

        // Bases are parsed into a new list before bases2.txt is written and Bases is swapped. A
        // malformed packet therefore throws before the saved file or the live list change. A count
        // of 0 deletes the saved file off the main thread and keeps the current list.
        if(tipomsg.equals("#BC")){
            basesCargadas=true;
            int cantbases=Integer.valueOf(receivepack.substring(pos[0]+1,pos[1]));
            if(cantbases>0) {
                ArrayList<BasePoligonal> nuevasBases = new ArrayList<>();
                int x=0;
                for (int i = 0; i < cantbases; i++) {
                    String nombreBase = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x += 1;
                    String idbase = receivepack.substring(pos[x + 1] + 1, pos[x + 2]);
                    x += 1;
                    double lat = Double.valueOf(receivepack.substring(pos[x + 1] + 1, pos[x + 2]));
                    x += 1;
                    double lng = Double.valueOf(receivepack.substring(pos[x + 1] + 1, pos[x + 2]));
                    x += 1;
                    int cantptos = Integer.valueOf(receivepack.substring(pos[x + 1] + 1, pos[x + 2]));
                    x += 1;
                    BasePoligonal base = new BasePoligonal(idbase,nombreBase, lat, lng, null);
                    for (int j = 0; j < cantptos; j++) {
                        double ptolat = Double.valueOf(receivepack.substring(pos[x + 1] + 1, pos[x + 2]));
                        x += 1;
                        double ptolng = Double.valueOf(receivepack.substring(pos[x + 1] + 1, pos[x + 2]));
                        x += 1;
                        base.Puntos.add(new LatLng(ptolat, ptolng));
                    }
                    nuevasBases.add(base);
                }
                guardaBases(receivepack);
                Bases.clear();
                Bases.addAll(nuevasBases);
                // Re-resolves the saved base by id in the new list so that posBaseInArray points
                // into the replaced list.
                if(!idBase.equals("0") && posColaInBase!=0 && Bases.size()>0) {
                    for(int i=0;i<Bases.size();i++){
                        if(Bases.get(i).IdBase.equals(idBase)){
                            BaseLat=Bases.get(i).BaseLat;
                            BaseLng=Bases.get(i).BaseLng;
                            posBaseInArray=i;
                        }
                    }
                    inBase=true;
                }
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        new File(context.getFilesDir(),"bases2.txt").delete();
                    }
                }).start();
            }
            clientSocket.sendPack("OT,#",true);
        }

        // Tariffs packet: "OT,n," followed by eight fields per tariff: start hour, end hour and
        // six amounts, in the order CTarifa receives them. aux advances by 8 per tariff, so tariff
        // two starts after pos[9]. As with bases, the list is replaced only after the whole packet
        // parses.
        if(tipomsg.equals("OT")) {
            int cantidadtarifas = Integer.valueOf(receivepack.substring(pos[0] + 1, pos[1]));
            if(cantidadtarifas>0) {
                ArrayList<CTarifa> nuevasTarifas = new ArrayList<>();
                int aux = 0;
                for (int i = 0; i < cantidadtarifas; i++) {
                    int horai = Integer.valueOf(receivepack.substring(pos[aux + 1] + 1, pos[aux + 2]));
                    int horaf = Integer.valueOf(receivepack.substring(pos[aux + 2] + 1, pos[aux + 3]));
                    float cm = Float.valueOf(receivepack.substring(pos[aux + 3] + 1, pos[aux + 4]));
                    float cmin = Float.valueOf(receivepack.substring(pos[aux + 4] + 1, pos[aux + 5]));
                    float c0_3 = Float.valueOf(receivepack.substring(pos[aux + 5] + 1, pos[aux + 6]));
                    float c3_10 = Float.valueOf(receivepack.substring(pos[aux + 6] + 1, pos[aux + 7]));
                    float c10_x = Float.valueOf(receivepack.substring(pos[aux + 7] + 1, pos[aux + 8]));
                    float c = Float.valueOf(receivepack.substring(pos[aux + 8] + 1, pos[aux + 9]));
                    aux += 8;
                    nuevasTarifas.add(new CTarifa(i + 1, horai, horaf, cm, cmin, c0_3, c3_10, c10_x, c));
                }
                SaveTarifas(receivepack);
                tarifas.clear();
                tarifas.addAll(nuevasTarifas);
                Calendar calendar = Calendar.getInstance();
                int h = calendar.get(calendar.HOUR_OF_DAY);
                for (int i = 0; i < tarifas.size(); i++) {
                    int hi = tarifas.get(i).hInicio;
                    int hf = tarifas.get(i).hFin;
                    if (h >= hi && h <= hf) {
                        tArifa = tarifas.get(i).numero;
                        cMinima = tarifas.get(i).CMinima;
                        Cmin = tarifas.get(i).Cmin;
                        Ckm0_3 = tarifas.get(i).Ckm0_3;
                        Ckm3_10 = tarifas.get(i).Ckm3_10;
                        Ckm10_x = tarifas.get(i).Ckm10_x;
                        aRanque=tarifas.get(i).CArranque;
                    }
                }
            }
            clientSocket.sendPack("#U,#", true);
        }

        // Status packet "S,gps,type,status,label,flag,cancelled id". It is acted on only when gps
        // is 0 and type is "C". A status of "0" carries no label, so the flag and the cancelled id
        // sit one field earlier in that branch.
        if(tipomsg.equals("S")){
            int gps=Integer.valueOf(receivepack.substring(pos[0] + 1, pos[1]));
            if(gps==0){
                String bas=receivepack.substring(pos[1] + 1, pos[2]);
                if(bas.equals("C")){
                    String ids=receivepack.substring(pos[2] + 1, pos[3]);
                    if(!ids.equals("0")){
                        idestado=ids;
                        estado=receivepack.substring(pos[3] + 1, pos[4]);
                        if(ids.equals("4") && binded) sendToMain("#Sancionado,#");
                        // Any status other than "2" ends the base queue: the saved base and queue
                        // files are cleared on background threads and the in-memory position is
                        // reset.
                        if(!ids.equals("2") && inBase) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SaveBaseData("");
                                }
                            }).start();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SaveCola("");
                                }
                            }).start();
                            posColaInBase=0;
                            inBase=false;
                        }
                        String flagCancelada=receivepack.substring(pos[4] + 1, pos[5]);
                        if(flagCancelada.equals("F")){
                            String idCancelada=receivepack.substring(pos[5] + 1, pos[6]);
                            // A cancelled ride while no activity is bound is recorded as
                            // "cancelada,#" and the activity is launched so it can show the
                            // cancellation.
                            if(!idCancelada.equals("0") && !binded){
                                setSolPendiente("cancelada,#",true);
                            }
                        }
                    }else{
                        String flagCancelada=receivepack.substring(pos[3] + 1, pos[4]);
                        if(flagCancelada.equals("F")){
                            String idCancelada=receivepack.substring(pos[4] + 1, pos[5]);
                            if(!idCancelada.equals("0") && !binded){
                                setSolPendiente("cancelada,#",true);
                            }
                        }
                    }
                }
            }
        }

        // Forwards the raw packet, including those handled above, so the activity sees every
        // packet that parsed.
        Bundle bundle = new Bundle();
        bundle.putString("pack", receivepack);
        if(resultReceiver!=null) resultReceiver.send(0, bundle);
    }

    /**
     * Wraps prosPack so that a malformed packet is logged instead of crashing the main looper.
     */
    private Runnable processpacking=new Runnable() {
        @Override
        public void run() {
            try {
                prosPack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts MainActivity as a launcher-style intent after 500 ms. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a service context. The Handler binds to the calling
     * thread's looper, and the callers here run on the main thread.
     */
    void launch_app()  throws Exception  {

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                startActivity(intent);
            }
        }, 500);
    }

    /**
     * Replaces the foreground notification, id 1337, with the connected icon and text. On Android
     * O and later the "3000" channel is created first; creating an existing channel again just
     * updates it.
     */
    void connectedNoty(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.noti3)
                .setContentTitle("1ro Octubre Conductor")
                .setContentText("Conectado")
                .setContentIntent(pendingIntent).build();
        nm2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("3000", "Conexión", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Estado de conexión");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            nm2.createNotificationChannel(notificationChannel);
        }
        nm2.notify(1337, notification);
    }

    /**
     * Same as connectedNoty but with the disconnected icon and text, under the same id and
     * channel.
     */
    void disConnectedNoty(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.noti2)
                .setContentTitle("1ro Octubre Conductor")
                .setContentText("Desconectado")
                .setContentIntent(pendingIntent).build();
        nm2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("3000", "Conexión", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Estado de conexión");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            nm2.createNotificationChannel(notificationChannel);
        }
        nm2.notify(1337, notification);
    }

    /**
     * Posts the new-request notification as id 1 on channel "3001" and restarts the matching
     * sound: type 0 uses the client player and type 1 the call-center player. It also clears
     * inBase.
     */
    void NewsolicitudNotify(int _tipo) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);
        nm1 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("3001", "Solicitud", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Nueva Solcitud");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            nm1.createNotificationChannel(notificationChannel);
            nb = new NotificationCompat.Builder(this,"3001");
            Log.e("myApp", "android Oreo");
        } else {
            nb = new NotificationCompat.Builder(this);
            Log.e("myApp", "android Normal");
        }
        nb.setContentTitle("Nueva Solicitud")
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.noti)
                .setAutoCancel(true).build();
        nm1.notify(1, nb.build());
        if (_tipo == 0) {
            if (nsSoundPlayerClient != null) nsSoundPlayerClient.release();
            nsSoundPlayerClient = MediaPlayer.create(this.getApplicationContext(), nsSoundCallClient);
            nsSoundPlayerClient.start();
        }
        if (_tipo == 1) {
            if (nsSoundPlayerCallCenter != null) nsSoundPlayerCallCenter.release();
            nsSoundPlayerCallCenter = MediaPlayer.create(this.getApplicationContext(), nsSoundCallCenter);
            nsSoundPlayerCallCenter.start();
        }
        if(inBase) inBase=false;
    }

    /**
     * Posts the panic notification as id 2 without auto-cancel, so it stays until
     * eraceAlarmMarkers, #Alarmaoff or shutdown cancels it. The alarm sound is replayed from a
     * fresh player.
     */
    void PanicNotify() {
        pn = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mNotifyBuilder = new Notification.Builder(this.getApplicationContext());
        mNotifyBuilder
                .setContentTitle("Alarma de Pánico")
                .setContentText("")
                .setSmallIcon(R.drawable.panic)
                .setAutoCancel(false);
        Notification notification = mNotifyBuilder.build();
        pn.notify(2,notification);
        if (panicSoundPlayer != null) panicSoundPlayer.release();
        panicSoundPlayer = MediaPlayer.create(this.getApplicationContext(), panicSound);
        panicSoundPlayer.start();
    }

    /**
     * Drops queued client voice messages and posts the cancellation under id 1, replacing any
     * new-request notification, on channel "3002" with its own sound.
     */
    void CancelNotify() {
        voiceClientMessageHandler.DataMessages.clear();
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("3002", "Cancelación", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Solcitud Cancelada");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            nm.createNotificationChannel(notificationChannel);
            nb = new NotificationCompat.Builder(this,"3002");
            Log.e("myApp", "android Oreo");
        } else {
            nb = new NotificationCompat.Builder(this);
            Log.e("myApp", "android Normal");
        }
        nb.setContentTitle("Solicitud Cancelada")
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notix)
                .setAutoCancel(true);
        nm.notify(1, nb.build());
        if (csSoundPlayer != null) csSoundPlayer.release();
        csSoundPlayer = MediaPlayer.create(this.getApplicationContext(), csSound);
        csSoundPlayer.start();
    }

    /**
     * Resumes a run saved by salvaTaximetro, whose layout is
     * "km,lat,lng,runSeconds,waitSeconds,elapsedRealtime,#". Time since the save is added to the
     * run clock: a saved run of 600 s saved 90 s ago becomes 690 s, or 0 h 11 min 30 s. Waiting
     * time is restored unchanged. An empty file means there is no run and returns false.
     */
    public boolean readTaximeterData(){
        String readdata="";
        double x1=0,y1=0;

        int [] pos=new int[30];
        try{
            FileInputStream fileIn =openFileInput("taximeterdata.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readdata += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(readdata.equals("")){
            return false;
        }else {
            // Tariffs are loaded before the loop restarts so the first tick already has rates to
            // price with.
            LoadTarifas();
            int count=0;
            for(int i=0;i<readdata.length();i++){
                if(readdata.charAt(i)==','){
                    count++;
                    pos[count-1]=i;
                }
            }
            float d,x;
            int t1,t2;
            long stp2;
            d=Float.valueOf(readdata.substring(0,pos[0]));
            x1=Double.valueOf(readdata.substring(pos[0]+1,pos[1]));
            y1=Double.valueOf(readdata.substring(pos[1]+1,pos[2]));
            t1=Integer.valueOf(readdata.substring(pos[2]+1,pos[3]));
            t2=Integer.valueOf(readdata.substring(pos[3]+1,pos[4]));
            stp2=Long.valueOf(readdata.substring(pos[4]+1,pos[5]));
            long stp1= SystemClock.elapsedRealtime();
            long r=(stp1-stp2)/1000;
            int r1=(int)r;
            x=0;
            // If a fix already exists, the straight-line distance from the saved position to the
            // current one is added, in kilometres, to the saved distance.
            if (mypos.latitude!=0 && mypos.longitude!=0) {
                float[] results = new float[3];
                Location.distanceBetween(x1, y1, mypos.latitude, mypos.longitude, results);
                x = results[0] / 1000.0f;
            }
            dIstancia=d+x;

            int r2=t1+r1;
            int h=r2/3600;
            int min=(r2-h*3600)/60;
            int sec=r2-h*3600-min*60;
            iHora=h;
            iMinuto=min;
            iSegundo=sec;

            int eh=t2/3600;
            int emin=(t2-eh*3600)/60;
            int esec=t2-eh*3600-emin*60;

            eSperahora=eh;
            eSperamin=emin;
            eSperaSeg=esec;

            // Marks the meter as running, restarts the one-second loop and sets the driver to
            // busy.
            taximeterEstate="TERMINAR";
            startTaximeter();


            estado="Ocupado";
            idestado="3";
            return true;
        }
    }

    /**
     * Rebuilds the tariff list from the saved OT packet with the same eight-field layout as
     * prosPack and applies the tariff for the current hour. It returns false when nothing was
     * saved.
     */
    public boolean LoadTarifas(){
        String readtext="";
        int [] pos;
        try{
            FileInputStream fileIn =openFileInput("tarifas.txt");
            if (fileIn!=null) {
                int ch;
                try {
                    while ((ch = fileIn.read()) != -1) {
                        readtext += Character.toString((char) ch);
                    }
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(readtext.equals("")) return false;
        else{
            pos=commaPositions(readtext);
            int cantidadtarifas=Integer.valueOf(readtext.substring(pos[0]+1,pos[1]));
            tarifas.clear();
            int aux=0;
            for(int i=0;i<cantidadtarifas;i++){
                int horai=Integer.valueOf(readtext.substring(pos[aux+1]+1,pos[aux+2]));
                int horaf=Integer.valueOf(readtext.substring(pos[aux+2]+1,pos[aux+3]));
                float cm=Float.valueOf(readtext.substring(pos[aux+3]+1,pos[aux+4]));
                float cmin=Float.valueOf(readtext.substring(pos[aux+4]+1,pos[aux+5]));
                float c0_3=Float.valueOf(readtext.substring(pos[aux+5]+1,pos[aux+6]));
                float c3_10=Float.valueOf(readtext.substring(pos[aux+6]+1,pos[aux+7]));
                float c10_x=Float.valueOf(readtext.substring(pos[aux+7]+1,pos[aux+8]));
                float c=Float.valueOf(readtext.substring(pos[aux+8]+1,pos[aux+9]));
                aux+=8;
                tarifas.add(new CTarifa(i+1,horai,horaf,cm,cmin,c0_3,c3_10,c10_x,c));
            }
            Calendar calendar=Calendar.getInstance();
            int h=calendar.get(calendar.HOUR_OF_DAY);
            for(int i=0;i<tarifas.size();i++){
                int hi=tarifas.get(i).hInicio;
                int hf=tarifas.get(i).hFin;
                if(h>=hi && h<=hf){
                    tArifa=tarifas.get(i).numero;
                    cMinima=tarifas.get(i).CMinima;
                    Cmin=tarifas.get(i).Cmin;
                    Ckm0_3=tarifas.get(i).Ckm0_3;
                    Ckm3_10=tarifas.get(i).Ckm3_10;
                    Ckm10_x=tarifas.get(i).Ckm10_x;
                    aRanque=tarifas.get(i).CArranque;
                }
            }
            return true;
        }
    }

    /**
     * Overwrites taximeterdata.txt. With saving true it writes distance, position, run and waiting
     * seconds and the current elapsedRealtime, which readTaximeterData uses to work out the time
     * that passed; 1 h 2 min 5 s is stored as 3725. With saving false it writes an empty file,
     * which readTaximeterData reads as no run.
     */
    public void salvaTaximetro(boolean saving){
        Context context = this.getApplicationContext();
        new File(context.getFilesDir(),"taximeterdata.txt").delete();
        String str="";
        if(saving) {
            int x1, y1;
            x1=iHora*3600+iMinuto*60+iSegundo;
            y1=eSperahora*3600+eSperamin*60+eSperaSeg;
            long stp=SystemClock.elapsedRealtime();
            str = "";
            str += String.valueOf(dIstancia) + "," + String.valueOf(mypos.latitude) + "," + String.valueOf(mypos.longitude) + "," + String.valueOf(x1) + ",";
            str += String.valueOf(y1) + "," + String.valueOf(stp) + ",";
            str += "#";
        }
        FileOutputStream fileout=null;
        try {fileout=openFileOutput("taximeterdata.txt", MODE_APPEND);} catch (FileNotFoundException e) {e.printStackTrace();}
        try {fileout.write(str.getBytes()); } catch (IOException e) { e.printStackTrace(); }
        try { fileout.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Stores the given driver details, sends the first alarm at once with the current position,
     * and starts the runnablealarm chain, which repeats every 15 seconds while alarmaactiva stays
     * true.
     */
    public void startalarm(String _nombre,String _telefono,String _marca,String _matricula,String _codigo,String _color,String _idtaxi,String _idusuario){

        mNombreapellidos =_nombre;mTelefonoconductor=_telefono;mMarcataxi=_marca;mMatriculataxi=_matricula;
        mCodigotaxi=_codigo;mColortaxi=_color;idtaxi=_idtaxi;idusuario=_idusuario;

        String cad="#Alarma,";
        cad=cad+_nombre+","+_telefono+","+idtaxi+","+_marca+","+_matricula+","+_codigo+","+_color+","+idusuario+",";
        cad=cad+String.valueOf(mypos.latitude)+","+String.valueOf(mypos.longitude)+",";
        cad=cad+"#";

        clientSocket.sendPack(cad,true);
        alarmaactiva=true;
        handleralarm.postDelayed(runnablealarm,10000);
    }

    /**
     * Stops the repeating chain and any new-request sound that is still playing.
     */
    public void stopNotification(){
        repeatnotify=false;
        handlerrepeat.removeCallbacks(runnablerepeat);
        if(nsSoundPlayerCallCenter!=null)if(nsSoundPlayerCallCenter.isPlaying()) nsSoundPlayerCallCenter.stop();
        if(nsSoundPlayerClient!=null)if(nsSoundPlayerClient.isPlaying()) nsSoundPlayerClient.stop();
    }

    /**
     * Ends the alarm chain and tells the server which taxi's alarm to turn off; idtaxi is
     * overwritten with the given id.
     */
    public void stopalarm(String idtaxiparameter){
        alarmaactiva=false;
        idtaxi=idtaxiparameter;
        String cad="#Alarmaoff,"+idtaxi+",#";
        clientSocket.sendPack(cad,true);
    }

    /**
     * Deletes every recorded file in the AudioRecorder folder of internal storage, leaving the
     * folder itself.
     */
    void clearRadioMSGs(){
        Context context;
        context = getApplicationContext();
        File file=new File(context.getFilesDir(),"AudioRecorder");
        if(file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }

    /**
     * Deliberate shutdown. closing is set first so the disconnect handler skips its notification
     * and onDestroy runs its cleanup. Saved state is cleared before stopSelf, so a restart
     * restores no pending request, no taximeter run and no queue.
     */
    public void stopRuning(){
        closing=true;
        runing=false;
        RuningThread=false;
        cancelnotify();
        setSolPendiente("",false);
        stopNotification();
        salvaTaximetro(false);
        SaveCola("");
        clearRadioMSGs();
        try{handlerloop.removeCallbacks(runnableloop);}catch (Exception e){}
        try{getApplicationContext().unregisterReceiver(GpsReceiver);}catch (Exception e){}
        try{tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);}catch (Exception e){}
        try{mGoogleApiClient.disconnect();}catch (Exception e){}
        try{pn.cancel(2);}catch (Exception e){}
        try{nm.cancel(1);}catch (Exception e){}
        try{nm1.cancel(1);}catch (Exception e){}
        try{stopForeground(true);}catch (Exception e){}
        try{nm2.cancel(1337);}catch (Exception e){}
        stopSelf();
    }

    /**
     * The guard keeps a second call from posting a second one-second chain, which would make the
     * clock run twice as fast.
     */
    public void startTaximeter(){
        if(!looptaximeterruning) {
            handlerTaximeter.postDelayed(runnablelooptaximeter, 1000);
            looptaximeterruning=true;
        }
    }

    /**
     * Clearing the flag stops a tick already in progress from reposting, and removeCallbacks drops
     * the tick that is still pending.
     */
    public void stopTaximeter(){
        looptaximeterruning=false;
        handlerTaximeter.removeCallbacks(runnablelooptaximeter);
    }

    /**
     * Cleanup runs only after stopRuning set closing. Otherwise the timers, listeners and wake
     * lock are left as they are.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(closing){
            RuningThread=false;
            runing=false;
            alarmaactiva=false;
            repeatnotify=false;
            looptaximeterruning=false;
            try{wl.release();}catch (Exception e){}
            try{handlerloop.removeCallbacks(runnableloop);}catch (Exception e){}
            try{handlerrepeat.removeCallbacks(runnablerepeat);}catch (Exception e){}
            try{handleralarm.removeCallbacks(runnablealarm);}catch (Exception e){}
            try{handlerTaximeter.removeCallbacks(runnablelooptaximeter);}catch (Exception e){}
            try{mGoogleApiClient.disconnect();}catch (Exception e){}
            try{pn.cancel(2);}catch (Exception e){}
            try{nm.cancel(1);}catch (Exception e){}
            try{nm1.cancel(1);}catch (Exception e){}
            try{nm2.cancel(1337);}catch (Exception e){}
        }

    }

    // point-in-polygon test (ray casting) against the base polygons
    void checkInBase2(double x, double y) {
        // x is latitude and y is longitude. An edge counts as crossed when its ends lie on
        // opposite sides of latitude x and the point's longitude is below where the edge meets
        // that latitude; an odd count means inside. For the square (0,0),(0,2),(2,2),(2,0) and the
        // point (1,1), only the edge at longitude 2 is crossed, so the point is inside. Outside
        // any base, the first polygon that contains the point is reported with "#M"; inside, only
        // the current base is tested, and leaving it sends "#D".
        if(Bases.size()>0) {
            if (inBase == false) {
                for (int i = 0; i < Bases.size(); i++) {
                    int polyCorners = Bases.get(i).Puntos.size();
                    int j = polyCorners - 1;
                    boolean oddTransitions = false;
                    for (int h = 0; h < polyCorners; h++) {
                        if ((Bases.get(i).Puntos.get(h).latitude > x) != (Bases.get(i).Puntos.get(j).latitude > x)
                                && (y < (Bases.get(i).Puntos.get(j).longitude - Bases.get(i).Puntos.get(h).longitude)
                                * (x - Bases.get(i).Puntos.get(h).latitude)
                                / (Bases.get(i).Puntos.get(j).latitude - Bases.get(i).Puntos.get(h).latitude)
                                + Bases.get(i).Puntos.get(h).longitude)) {
                            oddTransitions = !oddTransitions;
                        }
                        j = h;
                    }
                    if (oddTransitions == true) {
                        posBaseInArray=i;
                        idBase = Bases.get(i).IdBase;
                        String cad = "#M," + idtaxi + "," + idBase + ",#";
                        try {
                            clientSocket.sendPack(cad, false);
                        } catch (Exception r) {
                        }
                        break;
                    }
                }
            } else {
                int polyCorners = Bases.get(posBaseInArray).Puntos.size();
                int j = polyCorners - 1;
                boolean oddTransitions = false;
                for (int h = 0; h < polyCorners; h++) {
                    if ((Bases.get(posBaseInArray).Puntos.get(h).latitude > x) != (Bases.get(posBaseInArray).Puntos.get(j).latitude > x)
                            && (y < (Bases.get(posBaseInArray).Puntos.get(j).longitude - Bases.get(posBaseInArray).Puntos.get(h).longitude)
                            * (x - Bases.get(posBaseInArray).Puntos.get(h).latitude)
                            / (Bases.get(posBaseInArray).Puntos.get(j).latitude - Bases.get(posBaseInArray).Puntos.get(h).latitude)
                            + Bases.get(posBaseInArray).Puntos.get(h).longitude)) {
                        oddTransitions = !oddTransitions;
                    }
                    j = h;
                }
                if (oddTransitions == false) {
                    // Without a taxi id there is nothing to report, so the service logs in again
                    // with the saved session and refetches the device id if it was empty.
                    if (!idtaxi.equals("0") && !idtaxi.equals("")) {
                        String cad = "#D," + idtaxi + "," + idBase + "," + String.valueOf(posColaInBase) + ",#";
                        clientSocket.sendPack(cad, false);
                    }else {
                        if(mImei.equals("")) {
                            mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            mImei = mngr.getDeviceId();
                        }
                        sesion = checkSesion();
                        String cad = "#LoginPassword," + sesion + "," + mImei+","+version+",#";
                        clientSocket.sendPack(cad, true);
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in stopRuning.
     */
    GpsEnabledReceiver GpsReceiver;

    /**
     * When GPS is turned on, the activity is told if bound. When it is turned off, a bound
     * activity is told, and otherwise the activity is launched so the driver sees that GPS is off.
     */
    public class GpsEnabledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                sendToMain("#GpsEnabled,#");
            }else{
                if (binded) sendToMain("#GpsDisabled,#");
                else {
                    try {
                        launch_app();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Ignores null fixes and zero coordinates. The first fix only seeds the position. Later fixes
     * move mypos every time, but distance and speed are updated only when accuracy is under 25 m;
     * myposold then advances, so the movement of inaccurate fixes is counted at the next accurate
     * one. For 30 m over 2 s the speed is 15 m/s, and 0.03 km is added while the taximeter runs.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location!=null && location.getLatitude()!=0 && location.getLongitude()!=0){
            if(OldTimeStamp==0){
                OldTimeStamp= SystemClock.elapsedRealtime();
            }else {
                long NewTimeStamp =SystemClock.elapsedRealtime();
                elapsedTime = (NewTimeStamp - OldTimeStamp) / 1000;
                OldTimeStamp = NewTimeStamp;
            }
            float accuracy = location.getAccuracy();
            if(!located){
                located=true;
                mypos = new LatLng(location.getLatitude(), location.getLongitude());
                mLatitud=location.getLatitude();mLongitud=location.getLongitude();
                myposold = mypos;
                String cad = "G,"+String.valueOf(mypos.latitude)+","+String.valueOf(mypos.longitude)+",#";
                if (binded) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pack", cad);
                    if (resultReceiver != null) resultReceiver.send(0, bundle);
                }
            }else{
                mypos = new LatLng(location.getLatitude(), location.getLongitude());
                mLatitud=location.getLatitude();mLongitud=location.getLongitude();
                if (accuracy < 25) {
                    Location.distanceBetween(myposold.latitude, myposold.longitude, mypos.latitude, mypos.longitude, distReult);
                    myposold = mypos;
                    if(elapsedTime!=0 )vElocidad=distReult[0]/elapsedTime;
                    if(looptaximeterruning){
                        if(vElocidad>4){
                            dIstancia+=(distReult[0]/1000.0f);
                        }
                    }else{
                        // While the taximeter is stopped, distance is held at zero so a new run
                        // starts from nothing.
                        dIstancia = 0.0f;
                    }
                }
                // Every accepted fix is sent to the activity as "G,lat,lng,#" so the map follows
                // the taxi.
                String cad = "G,"+String.valueOf(mLatitud)+","+String.valueOf(mLongitud)+",#";
                if (binded) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pack", cad);
                    if (resultReceiver != null) resultReceiver.send(0, bundle);
                }
            }
        }
    }

    /**
     * Replaces any connected client with a new one. The high-rate mode asks for a fix every second
     * and the low-rate mode every five seconds. Updates start in onConnected.
     */
    public void starGps(boolean alta){
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if(alta){
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1500);
        }else{
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(8000);
        }
        mGoogleApiClient.connect();
    }

    /**
     * Seeds the position from the last known location, if any, then subscribes this service to
     * updates. Missing location permission raises SecurityException, which is swallowed, and no
     * updates arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Location mLastLocation=null;
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
        }
        if (mLastLocation!= null) {
            located=true;
            mypos = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mLatitud=mLastLocation.getLatitude();mLongitud=mLastLocation.getLongitude();
            myposold = mypos;
            String cad = "G,"+String.valueOf(mypos.latitude)+","+String.valueOf(mypos.longitude)+",#";
            if (binded) {
                Bundle bundle0 = new Bundle();
                bundle0.putString("pack", cad);
                if (resultReceiver != null) resultReceiver.send(0, bundle0);
            }
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e)  {

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    private LocationRequest mLocationRequest;

    /**
     * Fetches the profile photo on its own thread. A malformed URL skips the download, and an I/O
     * error is only logged.
     */
    class DownloadThread implements Runnable {
        Bitmap bmp; URL newurl=null; boolean urlok=true; String myUrl;

        public DownloadThread(String urltoDownload) {
            myUrl = urltoDownload;
        }
        @Override
        public void run()
        {
            try {
                newurl = new URL(myUrl);
            } catch (MalformedURLException e) {
                urlok=false;
                e.printStackTrace();
            }
            try {
                if(urlok) {
                    InputStream in = newurl.openConnection().getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // Data that is no picture leaves the stored photo as it is
                    if (bmp != null) saveBmp(bmp);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites FotoPerfil/fotoPerfil.jpg as full-quality JPEG, reloads the rounded bitmap and
     * tells the activity to refresh. The receiver send is made from the download thread.
     */
    void saveBmp(Bitmap bitmapToSave){
        File fotoPerfilDir = Environment.getExternalStorageDirectory();
        File directory = new File(fotoPerfilDir.getAbsolutePath() + "/FotoPerfil");
        directory.mkdirs();
        File file = new File (directory, "fotoPerfil.jpg");
        if(file.exists()) file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            haveFotoperfil=true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        fotoPerfil=getUserImage();
        sendToMain("#UpdateFoto,#");
    }

    /**
     * Returns null when no photo is stored. Otherwise the file is decoded downsampled towards
     * 100x100 and its corners are rounded with a 100-pixel radius.
     */
    private Bitmap getUserImage() {
        File fotoPerfilDir = Environment.getExternalStorageDirectory();
        File directory = new File(fotoPerfilDir.getAbsolutePath() + "/FotoPerfil");
        directory.mkdirs();
        File file = new File (directory, "fotoPerfil.jpg");
        Bitmap img=null;
        if(file.exists()) {
            Bitmap b1 = decodeSampledBitmapFromResource(file.getAbsolutePath(), 100,100);
            img=getRoundedBitmap(b1,100);
        }
        return img;
    }

    /**
     * Draws a white rounded rectangle and then the photo with SRC_IN, which keeps photo pixels
     * only where the rectangle was drawn, so the corners become transparent.
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap, int pixels) {
        if(bitmap==null) return null;
        if(pixels<0) pixels=0;
        Bitmap outPutBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outPutBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        float roundPx = pixels;
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return outPutBitmap;
    }

    /**
     * The first decode reads only the dimensions so the sample size can be chosen before the
     * second decode allocates the pixels.
     */
    private Bitmap decodeSampledBitmapFromResource(String pathName,int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    // Calcular el tamaño de la imagen útil
    private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        // Doubles the sample size while both halved dimensions stay above the target. For 800x600
        // with a 100x100 target: 400/1 and 300/1 pass, then 400/2 and 300/2 pass, then 400/4 is
        // 100, which is not above 100, so the result is 4 and the image decodes at 200x150.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * While a call rings or is active, incomingCall blocks new voice messages in prosPack and all
     * playback stops. When the call ends, voice messages are accepted again.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    incomingCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    incomingCall = true;
                    voiceClientMessageHandler.stopPlayAll();
                    voiceDriverMessageHandler.stopPlayAll();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingCall = true;
                    voiceClientMessageHandler.stopPlayAll();
                    voiceDriverMessageHandler.stopPlayAll();
                    break;
                default:
                    break;
            }
        }
    }
}
