/*
 * Shows the details of the request at
 * MainActivity.serviceReference.Solicitudes.get(solicitudactual) and lets the driver act on it.
 * onCreateView fills the labels and wires the buttons. When the request has a destination, it
 * starts calculaDistancia, which chains DownloadTask (fetches a Directions JSON response) into
 * ParserTask (sums the route length, estimates the travel time and, when the request carries no
 * amount, prices the trip from the hourly tariffs). The state buttons and the abort and cancel
 * dialogs send comma-separated "#Cambioestadosolicitudconductor" packets through the shared client
 * socket, then update the local request copy and mapState at once. Press-and-hold on the client
 * message area records a voice message, and a short tap opens a list of received client messages
 * for replay. All shared state lives in serviceReference, whose socket, voice handlers and tariff
 * fields these methods read and write.
 */
package com.obrelio;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * onViewCreated sets serviceReference.actualfragment to 9, and ParserTask checks that value before
 * writing the time and distance labels.
 */
public class DetalleSolFragment extends Fragment {
		
	/**
	 * Only one of these two button bars can be made visible, chosen by
	 * serviceReference.detalleestado at the end of onCreateView; both start hidden.
	 */
	View EjecutarCancelarLayout;
	View CompletarAbortarLayout;
	
	Button ibEjecutar;
	Button ibCancelar;
	Button ibCompletar;
	Button ibAbortar;
	Button ibLlamar;
	Button ibMapa;
	Button ibReubicar;
	
	/**
	 * Each of these dialogs is built anew every time its show method runs, so the field always
	 * holds the most recently opened instance.
	 */
	public CustomDialogClass ConformDlg;
	public CustomDialogClass AbortDlg;
	public CustomDialogClass LastMsgDlg;
	
	TextView tvNombre;
	TextView tvOrigen;
	TextView tvDestino;
	TextView tvTiempo;
	TextView tvDistancia;
	TextView tvImporte;
	TextView tvFecha;
	TextView tvWait;
	TextView tvNumMessages;
	
	View layoutWait;
	View MensajeButLayout;
	
	/**
	 * The list rows are one entry per client message in DataMessages order, followed by a "Cerrar
	 * lista de Mensajes" row and a blank row.
	 */
	ListView lastmenssages;
		
	ArrayList<LatLng> markerPoints;
	
	ArrayList<Item> listLastMessages;
	
	/**
	 * Holds the position of the last row tapped in the message list.
	 */
	int listPos = 0;
	
	float tiempo = 0;
	float distancia = 0;
	/**
	 * Output buffer for Location.distanceBetween; index 0 receives the segment length in meters.
	 */
	float [] results = new float [3];
	float precioKm = 0.45f;
	
	/**
	 * True only when the request arrived with a zero amount, telling ParserTask to compute and
	 * show a fare.
	 */
	boolean calculaImporte = false;
	
	String distanciatext;
	String importetext;
	String monytext;
	
	ProgressBar waitingPlay;
	
	/**
	 * Set by the long-click listener and read by the click listener, so the click that Android
	 * delivers after a long press does not also open the message list.
	 */
	boolean micLongClick = false;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
						
		View viewLoaded;
		
        // Marker points 
        markerPoints = new ArrayList<LatLng>();
        
        listLastMessages = new ArrayList<Item>();
        
        // An osfrom of "0" clears the voice handler's osFrom flag; any other value sets it.
        if(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).osfrom.equals("0")){
        	MainActivity.serviceReference.voiceClientMessageHandler.osFrom = false;
        }
        else{
        	MainActivity.serviceReference.voiceClientMessageHandler.osFrom = true;
        }
        	        
        // The client id of the current request is handed to the client voice handler as its
        // prefix.
        MainActivity.serviceReference.voiceClientMessageHandler.setPrefix(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente);
        
		// Picks the landscape or portrait layout from the orientation flag that serviceReference
		// keeps; both layouts must define every id looked up below.
		if(!MainActivity.serviceReference.isPortrait){
			viewLoaded =
	 			   inflater.inflate(R.layout.detallesolicitudland, container, false);
 	   	}
		else{
			viewLoaded =
	 			   inflater.inflate(R.layout.detallesolicitud, container, false);
		}     
        
        tvNumMessages = (TextView)viewLoaded.findViewById(R.id.textViewCantMessages);
        
        // The badge shows the count of stored client messages and is hidden when there are none.
        if(MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.size() > 0){
        	tvNumMessages.setText(String.valueOf(MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.size()));
        	tvNumMessages.setVisibility(View.VISIBLE);
        }
        else{
        	tvNumMessages.setText("0");
        	tvNumMessages.setVisibility(View.GONE);
        	
        }
		
		MensajeButLayout = viewLoaded.findViewById(R.id.layoutClientMessage);
		
		// A "from" value of "0" shows the client message button and stops all driver message
		// playback; otherwise the button is hidden.
		if(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).from.equals("0")){
			MensajeButLayout.setVisibility(View.VISIBLE);
			MainActivity.serviceReference.voiceDriverMessageHandler.stopPlayAll();
		}
		else{
			MensajeButLayout.setVisibility(View.GONE);
		}
		
		// A short tap opens the replay list only when at least one client message is stored.
		MensajeButLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (micLongClick) {
					micLongClick = false;
					return;
				}
												
				if(MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.size() > 0){
					showLastClientMessages();
				}
			}
		});
		
		
		// Returning false means the long press is not consumed, so a click still arrives on
		// release; micLongClick makes that click return early.
		MensajeButLayout.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				MainActivity.serviceReference.toClientMsg = true;
				micLongClick = true;							
				MensajeButLayout.setBackgroundResource(R.drawable.micclient2);
				MainActivity.serviceReference.voiceClientMessageHandler.startRecording();
				return false;
			}
		});
		
		
		// The touch listener returns false, so the view's click and long-click handling keep
		// running. For a hold, the order is down, long click (recording starts), up (recording
		// stops), then click (ignored).
		MensajeButLayout.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		       // Each new press clears the long-press flag. When the client URL is still empty,
		       // "#U,#" is sent over the socket before anything is recorded.
		       if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	   micLongClick = false;
		    	   if(MainActivity.serviceReference.UrlClient.equals("")){	    		   
		    		   MainActivity.serviceReference.clientSocket.sendPack("#U,#",true);
		    	   }
		       }

		       // On release the idle microphone image comes back. Recording is stopped only if
		       // this press became a long press and the handler reports it is still recording.
		       if (event.getAction() == MotionEvent.ACTION_UP) {
			    		 MensajeButLayout.setBackgroundResource(R.drawable.micclient1);
			               if (micLongClick) {
			            	   
			            	   if(MainActivity.serviceReference.voiceClientMessageHandler.recording){
			            		   MainActivity.serviceReference.voiceClientMessageHandler.stopRecording();
			            	   }
			               }
		       }

		       return false;
		    }
		});
		
		
				
		// The wait overlay starts hidden; showWait shows it while a state change is pending.
		layoutWait = viewLoaded.findViewById(R.id.waitlayout2);
		layoutWait.setVisibility(View.GONE);
				
		tvWait = (TextView)viewLoaded.findViewById(R.id.waittext2);
	
		
		tvNombre = (TextView)viewLoaded.findViewById(R.id.textNombre);
		tvNombre.setText(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).nombreapellidoscliente);
		
		tvOrigen = (TextView)viewLoaded.findViewById(R.id.textDirOrigen);
		tvOrigen.setText(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).dirorigen);
		
		tvDestino = (TextView)viewLoaded.findViewById(R.id.textDirDestino);
		// An empty referencia is shown as "No disponible"; any other value is shown as given.
		String referencia = MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).referencia;
		if(referencia.equals(""))
			tvDestino.setText("No disponible");
		else
			tvDestino.setText(referencia);
				
		tvTiempo = (TextView)viewLoaded.findViewById(R.id.textTiempo);
		tvDistancia = (TextView)viewLoaded.findViewById(R.id.textDistancia);
		tvImporte = (TextView)viewLoaded.findViewById(R.id.textImporte);
		
		// Coordinates are kept as strings on the request and parsed here. Double.valueOf throws
		// NumberFormatException on text that is not a number.
		LatLng StartPoint = new LatLng(Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen), Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen));
		LatLng EndPoint = new LatLng(Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latdestino), Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngdestino));
		
		// Route, time and fare are computed only when both destination coordinates are non-zero; a
		// zero in either one shows "No disponible" in all three labels.
		if(EndPoint.latitude != 0 && EndPoint.longitude != 0){
			
			tvTiempo.setText("Calculando...");
			tvDistancia.setText("Calculando...");
			
			float Importe = Float.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).importe);
			
			// A non-zero amount from the request is shown with two decimals, for example 12.5
			// becomes "$ 12,50" or "$ 12.50" depending on the default locale. The route is still
			// fetched so time and distance can be filled in.
			if(Importe != 0){
				importetext = String.format("%.2f", Importe);
				tvImporte.setText("$ "+importetext);
				calculaImporte = false;
				calculaDistancia(StartPoint, EndPoint);
			}
			else{
				tvImporte.setText("Calculando...");
				calculaImporte = true;
				calculaDistancia(StartPoint, EndPoint);
			}
		}
		else{
			tvTiempo.setText("No disponible");
			tvDistancia.setText("No disponible");
			tvImporte.setText("No disponible");
		}
		
		
		// Each space in fechahora becomes a line break, so a value like "date time" shows on two
		// lines.
		String fecha = MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).fechahora;		
		fecha = fecha.replace(" ", "\n");
		tvFecha = (TextView)viewLoaded.findViewById(R.id.textFecha);
		tvFecha.setText(fecha);
		
		EjecutarCancelarLayout = viewLoaded.findViewById(R.id.EjecutarCancelarLayout);
		EjecutarCancelarLayout.setVisibility(View.GONE);
		
		CompletarAbortarLayout = viewLoaded.findViewById(R.id.CompletarAbortarLayout);
		CompletarAbortarLayout.setVisibility(View.GONE);
		
		ibReubicar = (Button)viewLoaded.findViewById(R.id.buttonReubic);
		ibReubicar.setOnClickListener(new View.OnClickListener() {
    		
        	public void onClick(View v) {
        		
        		// The relocate button is disabled before sending, and nothing in this handler
        		// enables it again.
        		ibReubicar.setEnabled(false);
        	
        		// Packet layout: "#Ubicardireccion," then request id, client id, origin address,
        		// and the driver's current latitude and longitude, each followed by a comma, then
        		// a closing "#".
        		String msgtext = 
        				"#Ubicardireccion,"
	        				+
	        				MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idsolicitud
	        				+ "," +
	        				MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente
	        				+ "," +
	        				MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).dirorigen
	        				+ "," +
	        				MainActivity.serviceReference.mypos.latitude
	        				+ "," +
	        				MainActivity.serviceReference.mypos.longitude
	        				+ "," +
	        				"#";
	        		
	        		MainActivity.serviceReference.clientSocket.sendPack(msgtext, true);
        		
        	}
        });
		// Calling goes through doCall; any exception it throws is only printed.
		ibLlamar = (Button)viewLoaded.findViewById(R.id.buttonLlamar);
		ibLlamar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	try
	        	{                  
	        		doCall();
	        	}
	        	catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }
		});
		
		ibMapa = (Button)viewLoaded.findViewById(R.id.buttonMapa);
		ibMapa.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// The map is offered only when both origin coordinates are non-zero. Otherwise a
	        	// long toast explains that no location is available.
	        	double LatOrigen = Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen);
	    		double LngOrigen = Double.valueOf(MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen);
	    		
	    		if(LatOrigen == 0 || LngOrigen == 0){
	    			showToast("No está disponible la geolocalización en esta solicitud.", true);
	    		}
	    		else{
	    			ibMapa.setEnabled(false);
	            	// The button stays disabled while "#SolicitudMapa,2,#" is posted to the main
	            	// side.
	            	MainActivity.serviceReference.sendToMain("#SolicitudMapa,2,#");
	    		}
	        	
	        }
		});
		
		ibEjecutar = (Button)viewLoaded.findViewById(R.id.buttonEjecutar);
		ibEjecutar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Shows the wait overlay and disables both buttons of this bar before the packet
	        	// goes out.
	        	showWait("Cambiando estado, espere..", true);
	        	ibEjecutar.setEnabled(false);
	        	ibCancelar.setEnabled(false);
	        	
	        	// All four state packets share this field order: taxi id, request id, numeric
	        	// state, state name, user id, driver name, taxi code, client id, client name,
	        	// phone, amount, taxi colour, make, plate, driver phone, origin lat, destination
	        	// lat, origin lng, destination lng, closing "#". Only the state pair differs: 5
	        	// "Ejecutada", 6 "Cancelada", 7 "Completada", 8 "Abortada".
	        	String msgtext =
	        			"#Cambioestadosolicitudconductor,"
	        			+
	        			MainActivity.serviceReference.idtaxi
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idsolicitud
	        			+ "," +
	        			5
	        			+ "," +
	        			"Ejecutada"
	        			+ "," +
	        			MainActivity.serviceReference.idusuario
	        			+ "," +
	        			MainActivity.serviceReference.mNombreapellidos
	        			+ "," +
	        			MainActivity.serviceReference.mCodigotaxi
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).nombreapellidoscliente
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).importe
	        			+ "," +
	        			MainActivity.serviceReference.mColortaxi
	    				+ "," + 
						MainActivity.serviceReference.mMarcataxi
						+ "," + 
						MainActivity.serviceReference.mMatriculataxi
						+ "," + 
						MainActivity.serviceReference.mTelefonoconductor
						+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latdestino
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngdestino
	        			+ "," +
	        			"#";
	        	
	        		// The local request copy and mapState change as soon as the packet is sent,
	        		// without waiting for any reply; executing sets mapState to 2.
	        		MainActivity.serviceReference.clientSocket.sendPack(msgtext, true);
	        		MainActivity.serviceReference.mapState = 2;
	        		MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idestado = "5";
	        		MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).estadosolicitud = "Ejecutada";
	        }
		});
		
		ibCancelar = (Button)viewLoaded.findViewById(R.id.buttonCancelar);
		ibCancelar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	     	   // Cancelling asks for confirmation first; the packet is built in showConfirmar.
	     	   showConfirmar();
	        }
		});
		
		ibCompletar = (Button)viewLoaded.findViewById(R.id.buttonCompletar);
		ibCompletar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showWait("Cambiando estado, espere..", true);
	        	// Completing the request discards the stored client voice messages before the
	        	// packet is sent.
	        	MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.clear();
	        	ibCompletar.setEnabled(false);
	        	ibAbortar.setEnabled(false);
	        	
	        	String msgtext =
	        			"#Cambioestadosolicitudconductor,"
	        			+
	        			MainActivity.serviceReference.idtaxi
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idsolicitud
	        			+ "," +
	        			7
	        			+ "," +
	        			"Completada"
	        			+ "," +
	        			MainActivity.serviceReference.idusuario
	        			+ "," +
	        			MainActivity.serviceReference.mNombreapellidos
	        			+ "," +
	        			MainActivity.serviceReference.mCodigotaxi
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).nombreapellidoscliente
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).importe
	        			+ "," +
	        			MainActivity.serviceReference.mColortaxi
						+ "," +
						MainActivity.serviceReference.mMarcataxi
						+ "," +
						MainActivity.serviceReference.mMatriculataxi
						+ "," +
						MainActivity.serviceReference.mTelefonoconductor
						+ "," +	        			
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latdestino
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen
	        			+ "," +
	        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngdestino
	        			+ "," +
	        			"#";
	        	// Completing returns mapState to 1 and marks the local request as state 7.
	        	MainActivity.serviceReference.clientSocket.sendPack(msgtext, true);
	    		MainActivity.serviceReference.mapState = 1;
	    		MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idestado = "7";
	    		MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).estadosolicitud = "Completada";
	        }
		});
		
		ibAbortar = (Button)viewLoaded.findViewById(R.id.buttonAbortar);
		ibAbortar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v){	     	   
	     	   // Aborting asks for confirmation first; the packet is built in showAbortar.
	     	   showAbortar();
	        }
		});
		
		// detalleestado 1 shows Ejecutar/Cancelar, 2 shows Completar/Abortar, and any other value
		// leaves both bars hidden.
		if(MainActivity.serviceReference.detalleestado == 1){
			EjecutarCancelarLayout.setVisibility(View.VISIBLE);
		}
		if(MainActivity.serviceReference.detalleestado == 2){ 
			CompletarAbortarLayout.setVisibility(View.VISIBLE);
		}
		
        return viewLoaded;
    }
	
	/**
	 * ACTION_DIAL opens the phone dialer with the client's number filled in, leaving the driver to
	 * place the call. The button is disabled while the intent is started and enabled again after
	 * startActivity returns.
	 */
	void doCall()throws Exception {
		
		ibLlamar.setEnabled(false);
	
		Intent intent = new Intent(Intent.ACTION_DIAL);
	
		intent.setData(Uri.parse("tel:"+MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono));
		
		    
		    startActivity(intent);
		    
		ibLlamar.setEnabled(true);
		    
	}
	
	/**
	 * Returns the text before the first comma, for example "#U,#" gives "#U". With no comma,
	 * commaPos stays 0 and the result is an empty string.
	 */
	private String getSendEvent(String cmd){
		
		int commaPos = 0;
		
		for(int i = 0; i < cmd.length() ; i++){
    		if(cmd.charAt(i) == ','){
    			commaPos = i;
    			break;
        	}
		}
		
		return cmd.substring(0, commaPos);
	}
	
	
	/**
	 * Any exception while building the list is printed, and "#ShowLastMsg,play,#" is posted to the
	 * main side.
	 */
	public void showLastClientMessages(){
		try{
			showLastMessages();
		}catch(Exception e){
			MainActivity.serviceReference.sendToMain("#ShowLastMsg,play,#");
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the replay dialog and lists every stored client message with its time. Tapping a
	 * message row plays it through the voice handler, and the two trailing rows close the dialog.
	 */
	void showLastMessages() throws Exception{
		
		ArrayList <MsgData> addMessages;
		
		// A new dialog is created on each call and stored in LastMsgDlg, which the item listener
		// later dismisses.
		LastMsgDlg = new CustomDialogClass(getActivity(), R.layout.listamensajes, R.layout.listamensajes, "Ultimos Mensajes", R.drawable.replay, false);
		LastMsgDlg.show(); 
		
		
		lastmenssages = (ListView)LastMsgDlg.findViewById(R.id.listViewMensajes);
		waitingPlay = (ProgressBar)LastMsgDlg.findViewById(R.id.progressBarWaitingPlay);
		waitingPlay.setVisibility(View.GONE);
		// The row list is rebuilt from scratch each time, so rows from an earlier opening do not
		// pile up.
		listLastMessages.clear();
		addMessages = new ArrayList<MsgData>();
				
		// Copies each DataMessages entry into a MsgData, keeping url, time parts and played flag,
		// with an empty final argument.
		for(int i = 0; i < MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.size() ; i++){
			
			addMessages.add(new MsgData(
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.get(i).url,
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.get(i).hora,
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.get(i).minuto,
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.get(i).segundo,
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.get(i).played,
					""));
        }
		
		// With no messages the dialog still opens but no adapter is set, so the list stays empty.
		if(addMessages.size() > 0){				
			
			for(int i = 0 ; i < addMessages.size() ; i++){
				// Each time part below 10 gets a leading zero, so 9, 5 and 7 show as "[09:05:07]".
				String hora = addMessages.get(i).hora < 10 ? "0" + String.valueOf(addMessages.get(i).hora) : String.valueOf(addMessages.get(i).hora);
				String minuto = addMessages.get(i).minuto < 10 ? "0" + String.valueOf(addMessages.get(i).minuto) : String.valueOf(addMessages.get(i).minuto);
				String segundo = addMessages.get(i).segundo < 10 ? "0" + String.valueOf(addMessages.get(i).segundo) : String.valueOf(addMessages.get(i).segundo);
				listLastMessages.add(new Item(R.drawable.msgplay, "  [" + hora + ":" + minuto + ":" + segundo + "]")); 
			}
			
			// These two rows come after the messages, so message rows keep positions 0 to n-1, the
			// same indices as in DataMessages.
			listLastMessages.add(new Item(R.drawable.back, "Cerrar lista de Mensajes")); 
			listLastMessages.add(new Item(R.drawable.blanck, ""));
				    		
		    ItemAdapter adaptador = new ItemAdapter(getActivity(), listLastMessages);
		    lastmenssages.setAdapter(adaptador);
		    
		    // Because row positions match DataMessages indices, the tapped position is passed
		    // straight to playMsg.
		    lastmenssages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            
				public void onItemClick(AdapterView<?> parent, View v, int posicion, long id) {
	            	
					listPos = posicion;
					String dato = listLastMessages.get(posicion).getTitle();
					
					// The close row and the blank row both dismiss the dialog; message titles
					// start with "  [" and never match either text.
					if(dato.equals("Cerrar lista de Mensajes") || dato.equals("")){
		            	LastMsgDlg.dismiss();
					}
					else{
												
						// A tap while the handler reports playing is ignored. Otherwise the list
						// is locked and the spinner is shown until playback code elsewhere changes
						// them.
						if (!MainActivity.serviceReference.voiceClientMessageHandler.playing){
							
							lastmenssages.setEnabled(false);
		            		waitingPlay.setVisibility(View.VISIBLE);
							
							if(listLastMessages != null){
								
								String title = listLastMessages.get(posicion).getTitle();
																		    
								// The tapped row is replaced with a pause-icon copy of the same
								// title, and a fresh adapter is set so the icon change shows.
								listLastMessages.remove(posicion);
								listLastMessages.add(posicion, new Item(R.drawable.msgpause, title));
								ItemAdapter adaptador;
								adaptador = new ItemAdapter(getActivity(), listLastMessages);
								lastmenssages.setAdapter(adaptador);
								
							    try {
							    	// Both flags are raised before playMsg, so the handler treats
							    	// this as a replay already in progress; any exception from
							    	// playMsg is only printed.
							    	MainActivity.serviceReference.voiceClientMessageHandler.playing = true;
								    MainActivity.serviceReference.voiceClientMessageHandler.replaying = true;
								    MainActivity.serviceReference.voiceClientMessageHandler.playMsg(posicion);							
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else{
								MainActivity.serviceReference.sendToMain("#ShowLastMsg,play,#");
							}							
						}
					}					
		        }
		    });				
		}
	}
	
	
	/**
	 * Status 0 shows the idle microphone image and 1 shows the active one; any other value leaves
	 * the background unchanged.
	 */
	public void UpdatePTT(int status){
		
		switch(status){
		
			case 0:
				MensajeButLayout.setBackgroundResource(R.drawable.micclient1);
			break;
			
			case 1:
				MensajeButLayout.setBackgroundResource(R.drawable.micclient3);
			break;
		}		
	}
	
	/**
	 * Shows the current message count and makes the badge visible even when the count is 0.
	 */
	public void UpdateNumclientMsgs(){
		
		tvNumMessages.setText(String.valueOf(MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.size()));
		tvNumMessages.setVisibility(View.VISIBLE);		
	}
	
		
	/**
	 * Only starts the work: DownloadTask runs on a background thread, and the results reach the
	 * labels later through ParserTask.onPostExecute.
	 */
	void calculaDistancia(LatLng Origen, LatLng Destino){
		
		String url = getDirectionsUrl(Origen, Destino);
		
		DownloadTask downloadTask = new DownloadTask();
        
        downloadTask.execute(url);
														
	}
	
	/**
	 * The return inside finally makes the method always return data, which also swallows any
	 * IOException from close or disconnect; the annotation silences the compiler warning about
	 * that.
	 */
	@SuppressWarnings("finally")
	private String downloadUrl(String strUrl) throws IOException{
	     String data = "";
	     InputStream iStream = null;
	     HttpURLConnection urlConnection = null;
	     try{
	          URL url = new URL(strUrl);
	          
	          // Creating an http connection to communicate with url 
	          urlConnection = (HttpURLConnection) url.openConnection();
 
	          // Connecting to url 
	          urlConnection.connect();
 
	          // Reading data from url 
	          iStream = urlConnection.getInputStream();
 
	          // Lines are joined without separators. That is harmless for JSON, because line
	          // breaks there are only whitespace.
	          BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
 
	          StringBuffer sb  = new StringBuffer();
 
	          String line = "";
	          while( ( line = br.readLine())  != null){
	               sb.append(line);
	          }
	          
	          data = sb.toString();
	          
	          br.close();
 
	     }catch(Exception e){
	          
	    	 // Any failure while connecting or reading yields an empty string rather than an
	    	 // exception.
	    	 data = "";
	    	 
	     }finally{
	          if(iStream != null) iStream.close();
	          if(urlConnection != null) urlConnection.disconnect();
	          
	          return data;
	     }
	}
		
	/**
	 * Step one of the route chain: fetches the Directions response off the UI thread, then starts
	 * ParserTask from onPostExecute, which runs on the UI thread.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String>{
			
		@Override
		protected String doInBackground(String... url) {
	         
	        String data = "";
	         
	        try{
	            // Only the first URL argument is used; a failure leaves data as "", which later
	            // makes the JSON parse fail and routes stay null.
	            data = downloadUrl(url[0]);
	        }catch(Exception e){
	            
	        }
	        return data;
		 }
		  
		@Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	         
	        ParserTask parserTask = new ParserTask();
	              
	        parserTask.execute(result);
		}
	}
		
		/** A class to parse the Google Directions response in JSON format */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >{
		  
		/**
		 * Parses in the background; a parse failure is printed and null is returned, which
		 * onPostExecute treats as "no route".
		 */
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			
			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;
			 
			try{
		    	  jObject = new JSONObject(jsonData[0]);
		    	  DirectionsJSONParser parser = new DirectionsJSONParser();       
		    	  routes = parser.parse(jObject);
			}catch(Exception e){
				 e.printStackTrace();
			}
			// The result is one list of points per route, each point a map with "lat" and "lng"
			// strings.
			return routes;
		}
			
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			
			
			// Runs on the UI thread. It turns the parsed points into a distance in meters, a time
			// estimate and, when calculaImporte is set, a fare, then writes them to the labels.
			ArrayList<LatLng> listaruta = null;
			
			// No route could be downloaded or parsed
			if(result == null || result.isEmpty())
				return;
		
			// Traversing through all the routes
		    for(int i=0;i<result.size();i++){
		    	// listaruta is recreated for every route, so after the loop it holds only the
		    	// points of the last route, and only that route is measured.
		    	listaruta = new ArrayList<LatLng>();
		    	// Fetching i-th route
		    	List<HashMap<String, String>> path = result.get(i);
		    	
		    	// Fetching all the points in i-th route
		    	for(int j=0;j<path.size();j++){
		    		HashMap<String,String> point = path.get(j);
		    		
		    		// Each point value is parsed as a double; a missing key or text that is not a
		    		// number throws here.
		    		double lat = Double.parseDouble(point.get("lat"));
		    		double lng = Double.parseDouble(point.get("lng"));
		    		LatLng position = new LatLng(lat, lng);	    		
		    		listaruta.add(position);
		    	}   	
		    }
						
			// Sums the straight-line lengths between consecutive points into the distancia field,
			// in meters. A route with a single point adds nothing.
			for(int i = 0; i < listaruta.size() - 1 ; i++){
				
				Location.distanceBetween(listaruta.get(i).latitude, listaruta.get(i).longitude, listaruta.get(i + 1).latitude, listaruta.get(i + 1).longitude, results);
				distancia += results[0];
			}
			
			// Clears the shared buffer slot after the last segment.
			results[0] = 0;
			
			// Assumes 500 meters per minute (30 km/h), so auxtiemp is minutes. Example: 12345 m
			// gives 24.69 min, so hora 0, minuto 24, segundo (int)(0.69 × 60) = 41.
			float auxtiemp = distancia / 500;
			int hora = (int)auxtiemp / 60;
			
			auxtiemp = auxtiemp - (hora * 60);
			int minuto = (int)auxtiemp;
			int segundo = (int)((auxtiemp - minuto) * 60);
			
			float importe = 0;
			
			if(calculaImporte){
				
				// The tariff is chosen by the current hour of day, 0 to 23.
				int horaActual = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				
				// The loop does not stop at the first match, so when several tariffs cover the
				// hour, the last one in the list wins. When none matches, the values already
				// stored in serviceReference are used.
				for(int i = 0 ; i < MainActivity.serviceReference.tarifas.size() ; i++){
					
					int hIni = MainActivity.serviceReference.tarifas.get(i).hInicio;
					int hFin = MainActivity.serviceReference.tarifas.get(i).hFin;
					
					// Both ends of the hour range are inclusive, so hInicio 6 and hFin 21 cover
					// 6:00 up to 21:59.
					if(horaActual >= hIni && horaActual <= hFin){
						MainActivity.serviceReference.tArifa = MainActivity.serviceReference.tarifas.get(i).numero;
						MainActivity.serviceReference.cMinima = MainActivity.serviceReference.tarifas.get(i).CMinima;
						MainActivity.serviceReference.aRanque = MainActivity.serviceReference.tarifas.get(i).CArranque;
						MainActivity.serviceReference.Cmin = MainActivity.serviceReference.tarifas.get(i).Cmin;
						MainActivity.serviceReference.Ckm0_3 = MainActivity.serviceReference.tarifas.get(i).Ckm0_3;
						MainActivity.serviceReference.Ckm3_10 = MainActivity.serviceReference.tarifas.get(i).Ckm3_10;
						MainActivity.serviceReference.Ckm10_x = MainActivity.serviceReference.tarifas.get(i).Ckm10_x;
					}									
				}
				
				// Tiered pricing per kilometer: start fee plus Ckm0_3 for the first 3 km, Ckm3_10
				// for km 3 to 10, and Ckm10_x beyond. Example with start 1.00, 0.50, 0.40: 5 km
				// gives 1.00 + 0.50×3 + 0.40×2 = 3.30.
				if(distancia / 1000 <= 3){
					importe = MainActivity.serviceReference.aRanque + (MainActivity.serviceReference.Ckm0_3 * distancia / 1000);
				}
				else if(distancia / 1000 > 3 && distancia / 1000 <= 10){
					importe = MainActivity.serviceReference.aRanque + 
			    		(MainActivity.serviceReference.Ckm0_3 * 3) +
			    		(MainActivity.serviceReference.Ckm3_10 * (distancia / 1000 - 3));
			    }
				else{
					importe = 
			    		MainActivity.serviceReference.aRanque + 
			    		(MainActivity.serviceReference.Ckm0_3 * 3) +
			    		(MainActivity.serviceReference.Ckm3_10 * 7) +
			    		(MainActivity.serviceReference.Ckm10_x * (distancia / 1000 - 10));
			    }
				
				// Round to the tenth, or to the half tenth when the hundredths reach 5
				int importeDecimas = (int)(importe * 10);
				// Example: 3.27 gives tenths 32 and hundredths base 320; 327 − 320 = 7 ≥ 5, so the
				// fare becomes 3.25. With 3.23 the remainder is 3, so it becomes 3.2.
				int importeCentesimas = importeDecimas * 10;
				if ((int)(importe * 100) - importeCentesimas >= 5){
					importe = (float)((importeCentesimas + 5) / 100.0);
				}
				else{
					importe = (float)(importeDecimas / 10.0);
				}
				
				// A non-zero fare is raised to the minimum charge cMinima when below it; a fare of
				// exactly 0 shows "No disponible" instead.
				if(importe != 0){
			
			    	if(importe < MainActivity.serviceReference.cMinima)
			    		importe = MainActivity.serviceReference.cMinima;
			    
			    	monytext = String.format("%.2f", importe);
			    	tvImporte.setText("$ "+ monytext);
			    }
				else{
					tvImporte.setText("No disponible");
				}
			}
	        			
			// Time and distance are written only while this fragment is the current one, which
			// onViewCreated marks with 9. The fare label above is written either way.
			if(MainActivity.serviceReference.actualfragment == 9){
				tvTiempo.setText(String.valueOf(hora) + ":" + String.valueOf(minuto) + ":" + String.valueOf(segundo));
				distanciatext = String.format("%.2f", distancia / 1000);
				tvDistancia.setText(distanciatext+" " + "[Km]");
			}
		}	
	}
	
	/**
	 * Builds a Directions request URL for JSON output. Points from index 2 of markerPoints onward
	 * become "|"-separated waypoints; with markerPoints as created in onCreateView, none are
	 * added.
	 */
	private String getDirectionsUrl(LatLng origin,LatLng dest){
		 
       // Origin of route
       String str_origin = "origin="+origin.latitude+","+origin.longitude;
 
       // Destination of route
       String str_dest = "destination="+dest.latitude+","+dest.longitude;
       
       // Waypoints 
       String waypoints = "";       
       // Starts at index 2, so at least three marker points are needed before any waypoint is
       // added.
       for(int i=2;i<markerPoints.size();i++){
           LatLng point  = (LatLng) markerPoints.get(i);
           if(i==2)
        	   waypoints = "waypoints=";
           waypoints += point.latitude + "," + point.longitude + "|";
       }

       // Building the parameters to the web service
       String parameters = str_origin + "&" + str_dest + "&" + "sensor=false&" + waypoints;
 
       // Output format
       String output = "json";
 
       // Building the url to the web service
       String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
 
       return url;
   }
	 
	/**
	 * Marks this screen as fragment 9 so ParserTask knows its labels are on screen.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){	
		
		MainActivity.serviceReference.actualfragment = 9;
	}
	
	/**
	 * The text is replaced only when showing the overlay; hiding it keeps the old text.
	 */
	void showWait(String msg, boolean visible){
		
		if(visible){
			tvWait.setText(msg );
			layoutWait.setVisibility(View.VISIBLE);
		}
		else{
			layoutWait.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the abort confirmation. Confirming sends state 8 "Abortada", and the other button only
	 * closes the dialog.
	 */
	void showAbortar(){
	 
    	   AbortDlg = new CustomDialogClass(getActivity(), R.layout.abortar,  R.layout.abortar, "¿Abortar?", R.drawable.warning, false);
    	   AbortDlg.show();
 
    	   Button buttonConfirnar = (Button) AbortDlg.findViewById(R.id.buttonConfirnarAbortar);
    	   buttonConfirnar.setOnClickListener(new View.OnClickListener() {
 
				@Override
				public void onClick(View v) {
					
					// The dialog closes first, then the wait overlay covers the screen while the
					// packet is sent.
					AbortDlg.dismiss();
					
					showWait("Abortando, espere..", true);
					
					// Aborting discards the stored client voice messages, the same as completing
					// and cancelling.
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.clear();
					
					ibAbortar.setEnabled(false);
					ibCompletar.setEnabled(false);
					
					String msgtext =
		        			"#Cambioestadosolicitudconductor,"
		        			+
		        			MainActivity.serviceReference.idtaxi
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idsolicitud
		        			+ "," +
		        			8
		        			+ "," +
		        			"Abortada"
		        			+ "," +
		        			MainActivity.serviceReference.idusuario
		        			+ "," +
		        			MainActivity.serviceReference.mNombreapellidos
		        			+ "," +
		        			MainActivity.serviceReference.mCodigotaxi
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).nombreapellidoscliente
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).importe
		        			+ "," +
		        			MainActivity.serviceReference.mColortaxi
							+ "," +
							MainActivity.serviceReference.mMarcataxi
							+ "," +
							MainActivity.serviceReference.mMatriculataxi
							+ "," +
							MainActivity.serviceReference.mTelefonoconductor
							+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latdestino
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngdestino
		        			+ "," +
		        			"#";
					

					// Aborting sets mapState back to 1 and marks the local request as state 8 at
					// once, without waiting for any reply.
					MainActivity.serviceReference.clientSocket.sendPack(msgtext, true);
					MainActivity.serviceReference.mapState = 1;
					MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idestado = "8";
					MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).estadosolicitud = "Abortada";
					
				}
 
			});
 
       	   // The second dialog button only dismisses the dialog and changes no state.
       	   Button buttonCancelar = (Button) AbortDlg.findViewById(R.id.buttonCancelarAbortar);
       	   buttonCancelar.setOnClickListener(new View.OnClickListener() {
	 
   				@Override
   				public void onClick(View v) {					
   					AbortDlg.dismiss();
   				}
	 
       	   });
	 
    }
	
	
	/**
	 * Opens the cancel confirmation. Confirming sends state 6 "Cancelada" and disables both
	 * Ejecutar and Cancelar.
	 */
	void showConfirmar(){
		 
    	   ConformDlg = new CustomDialogClass(getActivity(), R.layout.confirmar,  R.layout.confirmar, "¿Cancelar?", R.drawable.warning, false);
    	   ConformDlg.show();
 
    	   Button buttonConfirnar = (Button) ConformDlg.findViewById(R.id.buttonConfirnarCancelar);
    	   buttonConfirnar.setOnClickListener(new View.OnClickListener() {
 
				@Override
				public void onClick(View v) {
					
					ConformDlg.dismiss();
					
					// Stored client messages are cleared before the wait overlay and the packet,
					// as in the abort path.
					MainActivity.serviceReference.voiceClientMessageHandler.DataMessages.clear();
							    	
	            	showWait("Cancelando, espere..", true);
	            	
	            	ibCancelar.setEnabled(false);
	            	ibEjecutar.setEnabled(false);
	            	
	            	String msgtext =
		        			"#Cambioestadosolicitudconductor,"
		        			+
		        			MainActivity.serviceReference.idtaxi
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idsolicitud
		        			+ "," +
		        			6
		        			+ "," +
		        			"Cancelada"
		        			+ "," +
		        			MainActivity.serviceReference.idusuario
		        			+ "," +
		        			MainActivity.serviceReference.mNombreapellidos
		        			+ "," +
		        			MainActivity.serviceReference.mCodigotaxi
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idcliente
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).nombreapellidoscliente
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).telefono
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).importe
		        			+ "," +
		        			MainActivity.serviceReference.mColortaxi
							+ "," +
							MainActivity.serviceReference.mMarcataxi
							+ "," +
							MainActivity.serviceReference.mMatriculataxi
							+ "," +
							MainActivity.serviceReference.mTelefonoconductor
							+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latorigen
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).latdestino
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngorigen
		        			+ "," +
		        			MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).lngdestino
		        			+ "," +
		        			"#";
					

					// Cancelling sets mapState back to 1 and marks the local request as state 6 at
					// once.
					MainActivity.serviceReference.clientSocket.sendPack(msgtext, true);
					MainActivity.serviceReference.mapState = 1;
					MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).idestado = "6";
					MainActivity.serviceReference.Solicitudes.get(MainActivity.serviceReference.solicitudactual).estadosolicitud = "Cancelada";
					
				}
 
		   });
 
       	   // Declining only dismisses the dialog, leaving the request untouched.
       	   Button buttonCancelar = (Button) ConformDlg.findViewById(R.id.buttonCancelarCancelar);
       	   buttonCancelar.setOnClickListener(new View.OnClickListener() {
	 
				@Override
				public void onClick(View v) {
					
					ConformDlg.dismiss();
				}
	 
	       	   });
	 
    }
	
	/**
	 * largo chooses a long display time; false gives a short one.
	 */
	void showToast(String msg, boolean largo){
		
		if(largo)
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Wraps text at spaces so each line runs a little past 20, 40, 60 characters and so on. Each
	 * piece ends with "\n", and the space at each cut is dropped.
	 */
	String prosCadena(String cadena)
	{
		int[] posesp = new int[20];
		int[] poscorte = new int[5];
		int j = 0;
		int n = 0;		
		int k = 0;
		
		String nuevacadena = "";
		
		for(int i = 0; i < 20; i++){
			
			posesp[i] = 0;
		}
				
		// Records the index of each space in order; posesp has room for 20 entries.
		for(int i = 0; i < cadena.length(); i++){
			
		 	if(cadena.charAt(i) == ' '){		 		
		 		j++;
		 		posesp[j - 1] = i;		 
		 	}		
		}
		
		//Busco las posiciones donde ponerle el separador (\n)
		j = 1; k = 0;
		
		// Scanning stops at the first 0 slot, which marks the end of the recorded spaces. So a
		// space at index 0 also ends the scan at once.
		for(int i = 0; posesp[i] != 0; i++){
		
			// Cuts at the first space past each multiple of 20. Example: spaces at 5, 18, 25, 40,
			// 47 give cuts at 25 (first past 20) and 47 (first past 40; 40 itself is not past it).
			if(posesp[i] > 20 * j){			
				n = posesp[i];
				poscorte[k] = n;
				j++;
				k++;
			}
		}
		
		// The string length is stored after the last cut as the end of the final piece. With no
		// cut, k is 0 and the whole string plus "\n" is returned.
		poscorte[k] = cadena.length();
		
		nuevacadena = cadena.substring(0, poscorte[0]) + "\n";	
		
		// Continuing the example with length 55: pieces are [0,25), [26,47) and [48,55), each
		// followed by "\n".
		for(int i = 0; i < k; i++){
			nuevacadena += cadena.substring(poscorte[i] + 1, poscorte[i + 1]) + "\n";
		}
		
		return nuevacadena;
	}
	
}
