/*
 * Shows the vehicles assigned to the user as a checkable list kept in the shared service object,
 * and lets the user switch to another vehicle or to none. A tap rebuilds that list from the
 * service's Taxis so that exactly one row is checked. It also records the chosen id in newIdTaxi
 * and sends a change request through the service's client socket, while a wait panel is shown.
 * When the list is still empty, the wait panel shows a loading message instead.
 */
package com.obrelio;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class VehiculosFragment extends Fragment
{
	TextView timeoutTw;
	Handler handler;
	boolean timeout = false;
	int reqeststate = 0;
	ListView listViewVehiculos;
	View waitlayout, vehiculoslayout;
	TextView waittext;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.vehiculos_fragment, container, false);
		this.timeoutTw = (TextView)view.findViewById(R.id.timeout);
		waitlayout = view.findViewById(R.id.waitlayout); waitlayout.setVisibility(View.GONE);
		waittext = (TextView)view.findViewById(R.id.waittext);
		vehiculoslayout = view.findViewById(R.id.vehiculoslayout);
		vehiculoslayout.setVisibility(View.GONE);
		if(MainActivity.serviceReference.listTaAsignados.size() != 0) {
			vehiculoslayout.setVisibility(View.VISIBLE);
			listViewVehiculos = (ListView)view.findViewById(R.id.listViewVehiculos);
			listViewVehiculos.setAdapter(new ItemAdapter(getActivity(), MainActivity.serviceReference.listTaAsignados));
			listViewVehiculos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					//Escoger taxi
					int k;
					// Rows are rebuilt as one per Taxis entry plus a final Ninguno row. With three
					// taxis, positions 0 to 2 pick Taxis.get(position), while position 3 is past
					// the last index and selects none, which sends id "0".
					if(position > MainActivity.serviceReference.Taxis.size()-1) {
						//Ninguno
						MainActivity.serviceReference.newIdTaxi = "0";
						MainActivity.serviceReference.listTaAsignados.clear();
						for(k=0;k<MainActivity.serviceReference.Taxis.size();k++) {
							String codigotaxitmp = MainActivity.serviceReference.Taxis.get(k).codigotaxi;
							MainActivity.serviceReference.listTaAsignados.add(new Item(R.drawable.unchecked, "Vehículo "+codigotaxitmp ));
						}
						MainActivity.serviceReference.listTaAsignados.add(new Item(R.drawable.checked, "Ninguno"));
					}
					else {
						MainActivity.serviceReference.listTaAsignados.clear();
						for(k=0;k<MainActivity.serviceReference.Taxis.size();k++) {
							String codigotaxitmp = MainActivity.serviceReference.Taxis.get(k).codigotaxi;
							if(k == position) {
								MainActivity.serviceReference.listTaAsignados.add(new Item(R.drawable.checked, "Vehículo "+codigotaxitmp));
								MainActivity.serviceReference.newIdTaxi = MainActivity.serviceReference.Taxis.get(k).idtaxi;							
							}
							else MainActivity.serviceReference.listTaAsignados.add(new Item(R.drawable.unchecked, "Vehículo "+codigotaxitmp));
						}
						MainActivity.serviceReference.listTaAsignados.add(new Item(R.drawable.unchecked, "Ninguno"));
					}
					
					//Actualizar ui
					listViewVehiculos.setAdapter(new ItemAdapter(getActivity(), MainActivity.serviceReference.listTaAsignados));
					
					//Enviar al servidor datos
					showWait("Cambiando vehículo, espere...", true);
					String idusuario = MainActivity.serviceReference.idusuario;
					String idtaxi = MainActivity.serviceReference.idtaxi;
					// Fields are the new taxi id, the current idtaxi and the user id, framed by #
					// markers.
					String str = "#Cambiardetaxi,"+MainActivity.serviceReference.newIdTaxi+","+idtaxi+","+idusuario+",#";
					MainActivity.serviceReference.clientSocket.sendPack(str,true);
				}
			});
		}
		else showWait("Cargando Vehículos, espere...", true);
        return view;
	}

	// Text before the first comma, or empty when there is no comma
	private String getSendEvent(String str) {
		// For "#Cambiardetaxi,0,5,9,#", k counts the 14 characters before the first comma, giving
		// "#Cambiardetaxi". A string without a comma ends the loop with i equal to its length.
		int i, k=0;
		for(i=0;i<str.length();i++) {
			if(str.charAt(i) == ',') break;
			k++;
		}
		if(i == str.length()) k = 0;
		return str.substring(0,k);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		// Marks this screen as fragment 4 in the shared service state.
		MainActivity.serviceReference.actualfragment = 4;
	}
	

	//Otros metodos
	public void showWait(String text, boolean show) {
		// The text is set in both branches, so hiding the panel also replaces its message.
		if(show) {
			waittext.setText(text);
			waitlayout.setVisibility(View.VISIBLE);
		}
		else {
			waittext.setText(text);
			waitlayout.setVisibility(View.GONE);
		}
	}

}
