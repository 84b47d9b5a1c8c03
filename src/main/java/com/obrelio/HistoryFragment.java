/*
 * Shows a history screen: counters read from the shared service object and a list of past requests
 * built from the service's arrHistorial. When the service's cargandohistorial flag is set,
 * onCreateView sends an #HS packet through the service socket, shows a wait overlay and clears the
 * flag. Otherwise it shows the stored list, or the empty-history message when the total is zero.
 * Tapping a row sends a #DHS packet for that request and shows the wait overlay again; noHistory
 * and showWait are public so code outside the fragment can update the overlay and the empty
 * message.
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

public class HistoryFragment extends Fragment {
    View rootView;
    View waitlayoutHistory;
    TextView waitTextHistory;
    int reqeststate = 0;
    View listviewlayout,noHayhistorial;
    ListView listViewHistory;
    TextView tvCantidadTotal,tvAceptadas, tvRechazadas,tvEjecutadas,tvCanceladas,tvCompletadas,tvAbortadas;
    Handler handler;

    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.history_fragment, container, false);

        // All three panels start hidden; the branch below decides which of them appears.
        listviewlayout = rootView.findViewById(R.id.listviewhistorylayout);
        listviewlayout.setVisibility(View.GONE);
        noHayhistorial = rootView.findViewById(R.id.nohayHistorial);
        noHayhistorial.setVisibility(View.GONE);
        waitlayoutHistory = rootView.findViewById(R.id.waitlayouthistory);
        waitlayoutHistory.setVisibility(View.GONE);
        waitTextHistory =  (TextView)rootView.findViewById(R.id.waittexthistory);

        listViewHistory = (ListView) rootView.findViewById(R.id.listViewHistory);

        tvCantidadTotal=(TextView)rootView.findViewById(R.id.textViewHistoryCantidad);
        // Counters are read once, when the view is created; later changes in the service appear
        // only after the view is recreated.
        tvCantidadTotal.setText("Carreras del Último mes: "+String.valueOf(MainActivity.serviceReference.TotalCarrerasHistory));
        tvAceptadas=(TextView)rootView.findViewById(R.id.textViewAceptadasHistory);
        tvAceptadas.setText("Aceptadas: "+String.valueOf(MainActivity.serviceReference.Aceptadas));
        tvRechazadas=(TextView)rootView.findViewById(R.id.textViewRechazadasHistory);
        tvRechazadas.setText("Rechazadas: "+String.valueOf(MainActivity.serviceReference.Rechazadas));
        tvEjecutadas=(TextView)rootView.findViewById(R.id.textViewEjecutadasHistory);
        tvEjecutadas.setText("Ejecutadas: "+String.valueOf(MainActivity.serviceReference.Ejecutadas));
        tvCanceladas=(TextView)rootView.findViewById(R.id.textViewCanceladasHistory);
        tvCanceladas.setText("Canceladas: "+String.valueOf(MainActivity.serviceReference.Canceladas));
        tvCompletadas=(TextView)rootView.findViewById(R.id.textViewCompletadasHistory);
        tvCompletadas.setText("Completadas: "+String.valueOf(MainActivity.serviceReference.Completadas));
        tvAbortadas=(TextView)rootView.findViewById(R.id.textViewAbortadasHistory);
        tvAbortadas.setText("Abortadas: "+String.valueOf(MainActivity.serviceReference.Abortadas));


        // Clearing the flag after sending means a recreated view shows the stored list instead of
        // sending the request again.
        if(MainActivity.serviceReference.cargandohistorial){
            showWait("Cargando historial, espere...",true);
            String packet = "#HS,"+MainActivity.serviceReference.idtaxi+",#";

            MainActivity.serviceReference.clientSocket.sendPack(packet,true);
            MainActivity.serviceReference.cargandohistorial=false;
        }
        else{
            listviewlayout.setVisibility(View.VISIBLE);
            // With a total of zero, only the empty message is shown and the list is not built.
            if(MainActivity.serviceReference.TotalCarrerasHistory==0)
                noHayhistorial.setVisibility(View.VISIBLE);
            else
                muestraHistorial();
        }


        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so the current-fragment code is set once the views exist.
        MainActivity.serviceReference.actualfragment=10;
    }

    /**
     * Maps a state name to a row icon. The checks are separate ifs, but the names are distinct, so
     * at most one matches; an unknown name returns 0.
     */
    int getSolicitudesIcon2(String estado){
        int icon = 0;

        if (estado.equals("Asignada") || estado.equals("Reasignada")) {
            icon = R.drawable.solasignada;
        }
        if (estado.equals("Aceptada")) {
            icon = R.drawable.solaceptada;
        }
        if (estado.equals("Rechazada") || estado.equals("Cancelada") || estado.equals("Abortada")) {
            icon = R.drawable.solcancelada;
        }
        if (estado.equals("Ejecutada")) {
            icon = R.drawable.solenproceso;
        }
        if (estado.equals("Completada")) {
            icon = R.drawable.solcompletada;
        }

        return icon;
    }
    /**
     * Numeric form of getSolicitudesIcon2: estado must parse as an integer, or Integer.valueOf
     * throws NumberFormatException. Codes outside 1 to 8 return 0. For example, "6" and "8" both
     * give solcancelada.
     */
    int getSolicitudesIcon(String estado){
        int icon=0;

        switch(Integer.valueOf(estado)) {

            case 1:
            case 2:
            case 4:
                icon=R.drawable.solasignada;
                break;
            case 3:
                icon=R.drawable.solaceptada;
                break;
            case 5:
                icon=R.drawable.solenproceso;
                break;
            case 6:
            case 8:
                icon= R.drawable.solcancelada;
                break;
            case 7:
                icon=R.drawable.solcompletada;
                break;

        }

        return icon;
    }
    /**
     * Returns the text before the first comma; for example, "DHS,12,#" gives "DHS". With no comma,
     * posi stays 0 and the result is empty.
     */
    private String getSendEvent(String str)
    {
        int posi;
        posi=0;

        for (int n = 0; n < str.length(); n++){
            if (str.charAt(n) == ',') {
                posi=n;
                break;
            }

        }

        return str.substring(0, posi);

    }
    void muestraHistorial(){

        // listHistory lives in the service and is shared with the adapter, so it is cleared before
        // rebuilding to avoid duplicate rows when the view is recreated.
        MainActivity.serviceReference.listHistory.clear();
        if (MainActivity.serviceReference.arrHistorial.size() != 0) {

            listviewlayout.setVisibility(View.VISIBLE);
            // Rows are added in arrHistorial order, one per entry, which lets the click handler
            // use the row position as an index into arrHistorial.
            for(int i=0;i<MainActivity.serviceReference.arrHistorial.size();i++)
                MainActivity.serviceReference.listHistory.add(new Item2(getSolicitudesIcon2(MainActivity.serviceReference.arrHistorial.get(i).estado),
                        MainActivity.serviceReference.arrHistorial.get(i).estado,
                        MainActivity.serviceReference.arrHistorial.get(i).nombreApellidos,MainActivity.serviceReference.arrHistorial.get(i).fechaHora));
            ItemAdapter2 adapter = new ItemAdapter2(getActivity(), MainActivity.serviceReference.listHistory);
            listViewHistory.setAdapter(adapter);

            listViewHistory.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id){
                    MainActivity.serviceReference.historyactual=i;
                    // The packet has the form #DHS,<idSolicitud>,#, and the tapped position is
                    // saved in historyactual before it is sent.
                    String packet = "#DHS,"+ MainActivity.serviceReference.arrHistorial.get(i).idSolicitud+",#";
                    MainActivity.serviceReference.clientSocket.sendPack(packet,true);
                    showWait("Cargando datos, espere...",true);
                }
            });

        }
    }

    public void noHistory(){
    // Hides the wait overlay and clears its text, then shows the empty-history message.
    showWait("",false );
    noHayhistorial.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches set the text, so hiding the overlay with an empty message clears any leftover
     * text.
     */
    public void showWait(String msg,boolean show){
        if(show){
            waitTextHistory.setText(msg);
            waitlayoutHistory.setVisibility(View.VISIBLE);
        }
        else{
            waitTextHistory.setText(msg);
            waitlayoutHistory.setVisibility(View.GONE);
        }

    }

}
