/*
 * Drives a taxi fare meter screen whose trip state (fare, waiting time, distance, tariff values,
 * meter state) lives on the shared service object reached through MainActivity.serviceReference.
 * onCreateView picks one of three layouts: a prompt to turn on automatic time, a prompt to turn on
 * GPS, or the meter itself, and only the meter branch binds the views and sets intaximeter. A long
 * press on the start/stop button alternates between starting a trip, after balance, tariff and
 * connection checks, and ending it, each time updating the service state and sending a message
 * through its client socket. The public update methods copy service values onto the bound views
 * and skip work while intaximeter is false. Bluetooth printer detection polls through a Handler
 * until the view is destroyed.
 */
package com.obrelio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

public class TaximeterFragment extends Fragment {
	/**
	 * Bound only when the meter layout is inflated, so any use must sit behind intaximeter or
	 * follow that branch.
	 */
	TextView clock, disatancia, espera;
	Handler detectBluetoothEnabled;
	String cHora = "", cMinuto = "", cSegundo = "", velocidadtext, distanciatext;
	float counter = 0;
	/**
	 * toglestaststop mirrors whether a trip is running (true after a start, false after a stop),
	 * longpressed lets the click that follows a long press be ignored, and intaximeter records
	 * that the meter views exist.
	 */
	boolean toglestaststop = false, longpressed = false, intaximeter = false;
	protected boolean printerOk = false;
	
	ToPay topay;
	Extras arranque;
	Extras minima;
	Tarifa tarifa;
	ImageView butestado;
	BlueToothPrinter myPrinter;
	public boolean btActive= false;
	View StartStopButton;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View view = null;
		
		// Cleared each time the view is built so the service starts without a pending calibration
		// timeout.
		MainActivity.serviceReference.timedOutCalibrar = false;
		
		detectBluetoothEnabled = new Handler();
		
		myPrinter = new BlueToothPrinter();

		
		 // Stays 0 when the setting cannot be read, so a missing setting is handled like automatic
		 // time being off and the prompt layout is shown.
		 int autoTime = 0;
		 try
		 {
			  // Reads AUTO_TIME from Settings.System on JELLY_BEAN and older and from
			  // Settings.Global on newer versions.
			  if (MainActivity.serviceReference.currentapiVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN)
			  {
			      autoTime = Settings.System.getInt(getActivity().getContentResolver(),Settings.System.AUTO_TIME);
			  }
			  
			  else
			  {
				  autoTime = Settings.Global.getInt(getActivity().getContentResolver(),Settings.Global.AUTO_TIME);
			  }
		 }
		  catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		  
		  if (autoTime == 0 )
	      {
	      
	    	  	view = inflater.inflate(R.layout.setauttime, container,false);
	    	  	Button actTimeAut = (Button)view.findViewById(R.id.buttonActivTimeAut);
	    	  	actTimeAut.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
												
							// Besides opening the date settings, puts the service back into an
							// idle trip: state INICIAR, meter loop flagged off and fare, waiting
							// time and distance zeroed.
							startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
							toglestaststop = false;
							MainActivity.serviceReference.taximeterEstate = "INICIAR";
							MainActivity.serviceReference.looptaximeterruning = false;
							MainActivity.serviceReference.aPagar = 0;
							MainActivity.serviceReference.eSpera = 0;
							MainActivity.serviceReference.eSperahora = 0;
							MainActivity.serviceReference.eSperamin = 0;
							MainActivity.serviceReference.eSperaSeg = 0;
							MainActivity.serviceReference.dIstancia = 0;
						}
	    	  		
	    	  	});
	      }
		  
		  else {
			  
				// Checked only after automatic time is on, so a device with both off sees the time
				// prompt first.
				LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
			    {
			    	 view = inflater.inflate(R.layout.actgps, container,false);
			    	 Button actgps = (Button)view.findViewById(R.id.buttonActivGps);
			    	 actgps.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								
							}});
			    	 
			    }
			    else {
				
				intaximeter = true;
				// The service decides the orientation, and each orientation layout must carry the
				// same view ids for the lookups below.
				if (MainActivity.serviceReference.isPortrait){
		        view = inflater.inflate(R.layout.taximeter_fragment, container,false); 
				} else{
					view = inflater.inflate(R.layout.taximeter_fragment_land, container, false);
				}
		        clock = (TextView) view.findViewById(R.id.textViewClock);
		        topay = (ToPay) view.findViewById(R.id.toPay1);
		        arranque = (Extras) view.findViewById(R.id.arranque);
		        minima = (Extras) view.findViewById(R.id.minima);
		        tarifa = (Tarifa) view.findViewById(R.id.tarifa1);
		        butestado = (ImageView) view.findViewById(R.id.imageViewStarStop);
		        espera = (TextView) view.findViewById(R.id.textViewEspera);
		        disatancia = (TextView) view.findViewById(R.id.textViewDistancia);
		        
		        
		        StartStopButton = view.findViewById(R.id.startstop);
		        StartStopButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
			         // onLongClick returns false, so Android still delivers a normal click when
			         // the button is released; this flag turns that click into a reset instead of
			         // the hint toast, and only a short tap shows the hint.
			         if (longpressed)
			         {
			        	 longpressed = false;
			         }
			         else {
			        		Toast.makeText(getActivity(),"Para iniciar o detener el Taxímetro mantenga presionado el botón.", Toast.LENGTH_LONG).show();	 
			         } 
		         }
		        	
		        });
		        StartStopButton.setOnLongClickListener(new View.OnLongClickListener(){

					@Override
					public boolean onLongClick(View v) {
						longpressed = true;
				        // True means a trip is running, so this press ends it; false means this
				        // press starts one.
				        if (toglestaststop) 
				        {
				        	toglestaststop = false;
				        	StartStopButton.setBackgroundResource(R.drawable.button_shape_greenlight);
				        	MainActivity. serviceReference.taximeterEstate = "INICIAR";
				            butestado.setImageResource(R.drawable.play);
				            MainActivity.serviceReference.stopTaximeter();
				            // Enforces the minimum fare when the trip ends, e.g. a fare of 1800
				            // with cMinima 2500 is raised to 2500 and shown.
				            if (MainActivity. serviceReference.aPagar < MainActivity. serviceReference.cMinima)
				            { 
				            	MainActivity. serviceReference.aPagar = MainActivity.serviceReference.cMinima;
				            	topay.setValue(MainActivity. serviceReference.aPagar);
				            }
				            
				        	MainActivity. serviceReference.newEstado = "Libre";
				        	MainActivity. serviceReference.newIdEstado = "2";
				        	
				        	MainActivity. serviceReference.sendToMain("#CleanTaximetro,#");	
				        	
				        	// Builds a comma-separated message framed by '#', carrying the taxi
				        	// id, state id "2" and state name "Libre", and hands it to the socket
				        	// with the flag true.
				        	String CambioEstado = "#Cambioestadotaxiconductor,"+ MainActivity. serviceReference.idtaxi +","+ MainActivity. serviceReference.newIdEstado +","+ MainActivity. serviceReference.newEstado + ",#";
				        	  MainActivity.serviceReference.clientSocket.sendPack(CambioEstado, true);
				        }else { //PASAR A OCUPADO
				        
				        	// A trip starts only when the balance is at least saldomin, at least
				        	// one tariff exists and the socket reports a connection; each failure
				        	// shows its own long toast.
				        	if (MainActivity.serviceReference.saldo >= MainActivity.serviceReference.saldomin)
				        	{
				        		
				        		if (MainActivity.serviceReference.tarifas.size() > 0 )
				        		{
				        			boolean isconected = MainActivity.serviceReference.clientSocket.clienteConectado();
									if (isconected) 
									{
										isconected = MainActivity.serviceReference.clientSocket.clienteConectado();
			        					
			        					if (isconected) 
			        					{
			        	                   int horaActual = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			        	                   // Chooses the tariff by the current hour using
			        	                   // inclusive bounds; at 22h a tariff with hInicio 20 and
			        	                   // hFin 23 matches, while one with hInicio 22 and hFin 6
			        	                   // matches no hour. When several match, the last one in
			        	                   // the list wins; when none does, the service keeps its
			        	                   // earlier tariff values.
			        	                   for (int i = 0 ; i < MainActivity.serviceReference.tarifas.size() ; i++) 
				        	               {
			        	                       int horaInicio = MainActivity.serviceReference.tarifas.get(i).hInicio;
				        					   int horaFin = MainActivity.serviceReference.tarifas.get(i).hFin;
				        					   if (horaActual >= horaInicio && horaActual <= horaFin)
				        					   {
				        					        MainActivity. serviceReference.tArifa = MainActivity.serviceReference.tarifas.get(i).numero;
				        					        MainActivity. serviceReference.cMinima = MainActivity.serviceReference.tarifas.get(i).CMinima;
					        						MainActivity. serviceReference.Cmin = MainActivity.serviceReference.tarifas.get(i).Cmin;                		
					        		        		MainActivity. serviceReference.Ckm0_3 = MainActivity.serviceReference.tarifas.get(i).Ckm0_3;                		
					        		        		MainActivity. serviceReference.Ckm3_10 = MainActivity.serviceReference.tarifas.get(i).Ckm3_10;                		
					        		        		MainActivity. serviceReference.Ckm10_x = MainActivity.serviceReference.tarifas.get(i).Ckm10_x;
				        						    MainActivity. serviceReference.aRanque = MainActivity.serviceReference.tarifas.get(i).CArranque;
				        						    arranque.setValue(MainActivity.serviceReference.tarifas.get(i).CArranque);
			                		        		minima.setValue(MainActivity.serviceReference.tarifas.get(i).CMinima);                		
			                		        		tarifa.setValue(MainActivity.serviceReference.tarifas.get(i).numero);                		
				        					   
				        					   }
				        					   
				        					
			        						   
				        	               }
			        					   
			        	                   // From here the trip is started: the button turns red,
			        	                   // the starting charge becomes the fare, and waiting
			        	                   // time, distance and elapsed time are reset before
			        	                   // startTaximeter runs.
			        	                   toglestaststop = true;
							        	   StartStopButton.setBackgroundResource(R.drawable.button_shape_redlight);
							        	   MainActivity. serviceReference.aPagar = MainActivity.serviceReference.aRanque;
							        	   MainActivity. serviceReference.eSpera = 0;
							        	   MainActivity. serviceReference.eSperahora = 0;
							        	   MainActivity. serviceReference.eSperamin = 0;
							        	   MainActivity. serviceReference.eSperaSeg = 0;
								     	   MainActivity. serviceReference.dIstancia = 0;
								     	   MainActivity. serviceReference.iHora = 0;
								     	   MainActivity. serviceReference.iMinuto = 0;
								     	   MainActivity. serviceReference.iSegundo = 0;
								     	   // TERMINAR marks a running trip; onViewCreated reads
								     	   // this value to restore the button colour and toggle
								     	   // after the view is rebuilt.
								     	   MainActivity. serviceReference.taximeterEstate = "TERMINAR";
								     	   butestado.setImageResource(R.drawable.stop);
								     	   topay.setValue(MainActivity. serviceReference.aPagar);
								     	   clock.setText("00:00:00");
								     	   String sgs,smin;
								     	   // Pads minutes and seconds to two digits but leaves
								     	   // hours unpadded, e.g. 1, 5 and 9 show as "1:05:09".
								     	   if (MainActivity. serviceReference.eSperaSeg < 10) sgs = "0"+ String.valueOf(MainActivity. serviceReference.eSperaSeg);
								        	else sgs = String.valueOf(MainActivity. serviceReference.eSperaSeg);
								     	   if (MainActivity. serviceReference.eSperamin < 10) smin = "0"+ String.valueOf(MainActivity. serviceReference.eSperamin);
								        	else smin = String.valueOf(MainActivity. serviceReference.eSperamin);
								     	   espera.setText( String.valueOf(MainActivity. serviceReference.eSperahora)+":"+smin +":"+ sgs);   
								     	   // String.format uses the default locale, so the decimal
								     	   // separator may be a comma; 1.23456 shows as "1.235".
								     	   distanciatext = String.format("%.3f", MainActivity. serviceReference.dIstancia);
								     	   disatancia.setText(distanciatext + " [Km]");
								     	   MainActivity. serviceReference.startTaximeter();
								     	   MainActivity. serviceReference.sendToMain("#SaveTaximetro,#");
								     	  String TaximeterIniciado = "#TI,"+ MainActivity. serviceReference.idtaxi +",#";								    	
							        	   MainActivity. serviceReference.clientSocket.sendPack(TaximeterIniciado, true);
			        					
			        					}
									
			        					else showToast("Sin Conexión en este momento. Verifique su conexión a Internet por favor.",true);
									}
									
									else 
									{
										showToast("Sin Conexión en este momento. Verifique su conexión a Internet por favor.",true);
			  						}
									
				        		}
				        		
				        		else showToast("El taxímetro se encuentra desactivado, contacte a su proveedor de servicio.",true);
				        	
				        	}
				        	else  showToast("Saldo insuficiente. Recargue por favor",true);
				        	
				        	
				        }
						// Returning false leaves the event unconsumed, which is why the click
						// listener also runs and uses longpressed.
						return false;
					}
		        	
		        });
			    }
			}
		         
				return view;
	}
	/**
	 * Sends a fixed text to the printer; an IOException is printed and not reported to the user.
	 */
	protected void printTicket() {
		
		try {
			myPrinter.sendData("Hola Mundo!");
		} catch (IOException e) {
			     
			e.printStackTrace();
		}
	}
	/**
	 * Returns the text before the first comma; with no comma, or a comma at index 0, splitterIdx
	 * stays 0 and the result is the empty string.
	 */
	private String getSendEvent(String data) {
		int splitterIdx = 0;
		for (int i = 0; i < data.length();++i)
		{
			if (data.charAt(i)==','){
				splitterIdx = i;
				break;
			}
			
		}
		
		return data.substring(0, splitterIdx);
	}
	/**
	 * Starts the Bluetooth check two seconds from now on the Handler's thread.
	 */
	public void setBtActive()
	{
		detectBluetoothEnabled.postDelayed(runnableBtEnable, 2000);
	}
	/**
	 * Re-posts itself every 2000 ms until Bluetooth is on, then calls findBT once and stops
	 * polling.
	 */
	private Runnable runnableBtEnable = new Runnable() {

		@Override
		public void run() {
		    if (myPrinter.isBtEnabled())
		    {
		    	myPrinter.findBT();
		    	
		    }
		    else detectBluetoothEnabled.postDelayed(runnableBtEnable, 2000);
		    
		}
	};
	/**
	 * Does nothing while the time or GPS prompt is shown, since topay is then unbound.
	 */
	public void updateToPay()
	{
		if (intaximeter)
		{
	       topay.setValue(MainActivity. serviceReference.aPagar);
		}
	}
	/**
	 * Shows waiting time in the same unpadded-hour format as the trip start, and distance with
	 * three decimals plus " [Km]".
	 */
	public void updateData()
	{
		if (intaximeter)
		{
			
			 String smin,sgs;
		     if (MainActivity. serviceReference.eSperaSeg < 10) sgs = "0"+ String.valueOf(MainActivity. serviceReference.eSperaSeg);
		     else sgs = String.valueOf(MainActivity. serviceReference.eSperaSeg);
		     if (MainActivity. serviceReference.eSperamin < 10) smin = "0"+ String.valueOf(MainActivity. serviceReference.eSperamin);
		     else smin = String.valueOf(MainActivity. serviceReference.eSperamin);
		     espera.setText( String.valueOf(MainActivity. serviceReference.eSperahora)+":"+smin +":"+ sgs);
		     distanciatext = String.format("%.3f", MainActivity. serviceReference.dIstancia);
		     disatancia.setText(distanciatext + " [Km]");
		     
		}
     }
	
	/**
	 * Pads each part to two digits, e.g. 1, 5, 9 give "01:05:09"; it checks no flag, so clock must
	 * already be bound.
	 */
	public void updateClock(int h, int m, int s)
	{
		
		
		if (h < 10) cHora = "0"+ String.valueOf(h)+":";
        else cHora = String.valueOf(h)+":";
		
		if (m < 10) cMinuto = "0"+ String.valueOf(m)+":";
        else cMinuto = String.valueOf(m)+":";	        	
    	if (s < 10) cSegundo = "0"+ String.valueOf(s);
        else cSegundo = String.valueOf(s);
    	
        clock.setText(cHora+cMinuto+cSegundo);
        
    
	}
	/**
	 * Copies the service's current minimum fare, starting charge and tariff number onto their
	 * views.
	 */
	public void updateExtras()
	{
		if (intaximeter)
		{
           	minima.setValue(MainActivity. serviceReference.cMinima);
    		arranque.setValue(MainActivity. serviceReference.aRanque);
    		tarifa.setValue(MainActivity. serviceReference.tArifa);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
       if (intaximeter)
       {
       topay.setValue(MainActivity. serviceReference.aPagar);
       minima.setValue(MainActivity. serviceReference.cMinima);
		arranque.setValue(MainActivity. serviceReference.aRanque);
		tarifa.setValue(MainActivity. serviceReference.tArifa);
		// Restores the play or stop icon from the service state, so a rebuilt view matches a trip
		// that is still running.
		if (MainActivity. serviceReference.taximeterEstate.equals("INICIAR")) 
	      {
	    	   butestado.setImageResource(R.drawable.play);
	      }
	      else butestado.setImageResource(R.drawable.stop);
		// These placeholders are replaced by updateData at the end of this block with the service
		// values.
		espera.setText("00:00:00");
		distanciatext = String.format("%.2f", MainActivity. serviceReference.dIstancia);
		disatancia.setText("0.000 [Km]");
		// Resyncs the local toggle with the service state; any other state value leaves
		// toglestaststop and the button background unchanged.
		if (MainActivity. serviceReference.taximeterEstate.equals("INICIAR"))
		   {
		 	StartStopButton.setBackgroundResource(R.drawable.button_shape_greenlight);
			toglestaststop = false;
		   }
		if (MainActivity. serviceReference.taximeterEstate.equals("TERMINAR"))
		   {

			StartStopButton.setBackgroundResource(R.drawable.button_shape_redlight);
			toglestaststop = true;
		   }
		///AÑADIR SEGUN HORARIO LAS TARIFAS
		if (MainActivity.serviceReference.tarifas.size() > 0 )
  		{
      
           // Repeats the hour match used at trip start, but only updates the displayed minimum,
           // starting charge and tariff number, not the service fields.
           int horaActual = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
           for (int i = 0 ; i < MainActivity.serviceReference.tarifas.size() ; i++) 
           {
               int horaInicio = MainActivity.serviceReference.tarifas.get(i).hInicio;
			   int horaFin = MainActivity.serviceReference.tarifas.get(i).hFin;
			   if (horaActual >= horaInicio && horaActual <= horaFin){
			           minima.setValue(MainActivity.serviceReference.tarifas.get(i).CMinima);
			   		   arranque.setValue(MainActivity.serviceReference.tarifas.get(i).CArranque);
			   		   tarifa.setValue(MainActivity.serviceReference.tarifas.get(i).numero);
			   }
				
			
           }
           
           
       }
		
		
		updateData();
		updateClock(MainActivity. serviceReference.iHora, MainActivity. serviceReference.iMinuto, MainActivity. serviceReference.iSegundo);
       }
		// Set on every path, including the time and GPS prompt layouts.
		MainActivity.serviceReference.actualfragment = 5;
	}
	
	
	void showToast(String mssg, boolean saldo)
	{
		// The flag only chooses the toast duration: long when true, short when false.
		if (saldo) Toast.makeText(getActivity(), mssg, Toast.LENGTH_LONG).show();
		else Toast.makeText(getActivity(), mssg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Only sets printerOk; no method here reads it.
	 */
	public void enablePrint() {
		printerOk = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// setBtActive keeps checking for Bluetooth only while this screen exists.
		detectBluetoothEnabled.removeCallbacks(runnableBtEnable);
	}

}
