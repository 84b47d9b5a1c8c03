/*
 * Lets the user pick an origin and a destination on a map by panning under a fixed centre icon,
 * then fetches a driving route from the Google Directions web service, draws it and shows its
 * distance, an estimated time and a fare. The field estado drives a three-step flow: 0 while the
 * origin is placed, 1 while the destination is placed and 2 once a calculation has started. The
 * touch callbacks and the three buttons branch on estado, and touchenable switches off touch
 * handling while a result is pending. The fare work runs as a chain: calculaTarifa starts
 * DownloadTask, whose text feeds ParserTask, whose onPostExecute measures the route, picks the
 * tariff for the current hour from MainActivity.serviceReference and fills the detail views.
 * setupMap runs when the map is ready and again on Reiniciar, and returns the flow to step 0
 * centred on serviceReference.mypos.
 */
package com.obrelio;

import android.app.Fragment;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TarifarioFragment extends Fragment {

    View view;
    /**
     * ruta holds the route length in meters summed from the drawn polyline, tiempoRuta the derived
     * travel time in minutes and costoRuta the fare; each calculation rewrites all three.
     */
    float ruta = 0, tiempoRuta = 0, tiempoTaxiOrigen = 0, costoRuta = 0;
    float distancia;
    /**
     * Output buffer reused by Location.distanceBetween, which writes the distance in meters into
     * index 0.
     */
    float[] results = new float[3];

    View helplayout,waitlayaut,butlayoutcalcular,detalleslayout,butlayoutdestino,butlayoutreiniciar;
    TextView helptext;
    TextView tvDistance, tvTime, tvMony,waitext;
    Button destino,calcular,reiniciar;
    ImageView centro;
    /**
     * A coordinate of 0 marks a point not chosen yet; Calcular refuses to run while destinoLoc has
     * either coordinate equal to 0.
     */
    LatLng origenLoc = new LatLng(0, 0), destinoLoc = new LatLng(0, 0);
    Marker mOrigen,mDestino;
    String distanciatext,monytext;
    /**
     * Entries from index 2 onward are sent as waypoints by getDirectionsUrl.
     */
    ArrayList<LatLng> markerPoints;
    GoogleMap map;

    /**
     * Step of the selection flow: 0 placing the origin, 1 placing the destination, 2 calculation
     * started or result shown.
     */
    int estado=0;

    /**
     * Gate for the map touch callbacks; setupMap sets it and Calcular clears it, so the markers
     * stay put while a route request is running.
     */
    boolean touchenable=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = (FrameLayout)inflater.inflate(R.layout.tarifario_fragment,container, false);

        markerPoints = new ArrayList<LatLng>();

        helplayout =view.findViewById(R.id.layoutViewHelp);
        helptext=(TextView)view.findViewById(R.id.textViewHelp);
        helptext.setText("Presione [DESTINO] o deslice el dedo sobre el mapa para seleccionar otra ubicación de origen.");

        // Fixed icon over the map centre; it shows which point is being placed, and the camera
        // target under it becomes that point on release.
        centro=(ImageView)view.findViewById(R.id.imageViewCentroOrigen);
        centro.setImageResource(R.drawable.origen2);
        centro.setVisibility(View.GONE);

        waitlayaut=view.findViewById(R.id.waitlayout);
        waitlayaut.setVisibility(View.GONE);
        waitext=(TextView)view.findViewById(R.id.waittext);

        //*layout destino
        butlayoutdestino=view.findViewById(R.id.butlayoutDestino);;
        butlayoutdestino.setVisibility(View.GONE);
        destino=(Button)view.findViewById(R.id.imageButtonDestino);
        destino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user never panned, no origin marker exists yet, so the current camera
                // target is taken as the origin.
                if(mOrigen==null){
                    LatLng pos=map.getCameraPosition().target;
                    centro.setVisibility(View.GONE);
                    origenLoc=pos;

                    //agregar marcador origen
                    mOrigen = map.addMarker(new MarkerOptions().position(origenLoc).title("Origen").snippet("Origen").draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)).anchor(0.5f, 1.0f));
                }

                helptext.setText("Deslice el dedo sobre el mapa para seleccionar la ubicación de destino. Luego presione [CALCULAR]");
                centro.setImageResource(R.drawable.destino2);
                centro.setVisibility(View.VISIBLE);

                butlayoutdestino.setVisibility(View.GONE);
                // Clears any earlier destination so that Calcular's zero check forces a new pick
                // first.
                destinoLoc=new LatLng(0, 0);
                butlayoutcalcular.setVisibility(View.VISIBLE);

                estado=1;
            }
        });

        //*layout calcular
        butlayoutcalcular=view.findViewById(R.id.butlayoutCalcular);;
        butlayoutcalcular.setVisibility(View.GONE);
        calcular=(Button)view.findViewById(R.id.imageButtonCalcular);
        calcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps after a calculation has started do nothing; only step 1 with a
                // placed destination goes on.
                if(estado==2)return;

                if(estado==1){
                    if(destinoLoc.latitude==0 || destinoLoc.longitude==0){
                        showToast("Por favor, ubique el destino primero", false);
                        return;
                    }

                    helplayout.setVisibility(View.GONE);
                    calcular.setEnabled(false);

                    showWait("Calculando, espere...", true);
                    touchenable=false;

                    calculaTarifa();

                    // Set after the task is started; the result arrives later on the UI thread in
                    // ParserTask.onPostExecute.
                    estado=2;
                }
            }
        });

        //*layout reiniciar
        butlayoutreiniciar=view.findViewById(R.id.butlayoutReiniciar);
        butlayoutreiniciar.setVisibility(View.GONE);
        reiniciar=(Button)view.findViewById(R.id.imageButtonReiniciar);
        reiniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts after a calculation; map.clear removes both markers and the route
                // polyline, and setupMap returns to step 0.
                if(estado!=2)return;

                map.clear();
                mOrigen=null;
                helptext.setText("Presione [DESTINO] o deslice el dedo sobre el mapa para seleccionar otra ubicación de origen.");
                helplayout.setVisibility(View.VISIBLE);
                calcular.setEnabled(true);

                setupMap();
            }
        });

        detalleslayout=view.findViewById(R.id.detallesLayout);
        detalleslayout.setVisibility(View.GONE);
        tvTime=(TextView)view.findViewById(R.id.textViewTime);
        tvDistance=(TextView)view.findViewById(R.id.textViewDistance);
        tvMony=(TextView)view.findViewById(R.id.textViewMony);

        //colocar mapa predeterminado
        OnMapReadyCallback     mapCallback= new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map=googleMap;

                setupMap();
            }
        };
        TouchableMapFragment mf;
        // Above KITKAT_WATCH the map fragment is found in the child fragment manager, otherwise in
        // the activity's manager; onDestroyView removes it explicitly in the latter case.
        if(MainActivity.serviceReference.currentapiVersion > android.os.Build.VERSION_CODES.KITKAT_WATCH){
            mf=(TouchableMapFragment)getChildFragmentManager().findFragmentById(R.id.maptarifa);
        }else{
            mf=(TouchableMapFragment)getFragmentManager().findFragmentById(R.id.maptarifa);
        }
        mf.getMapAsync(mapCallback);
        // Touch and release bracket a pan gesture: on touch the old marker for the current step is
        // removed and the centre icon shown; on release a new marker is dropped at the camera
        // target.
        mf.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {

                if(!touchenable)return;

                switch(estado){
                    case 0:
                        centro.setImageResource(R.drawable.origen2);
                        if(mOrigen!=null)mOrigen.remove();
                        break;
                    case 1:
                        centro.setImageResource(R.drawable.destino2);
                        if(mDestino!=null)mDestino.remove();
                        break;
                }

                centro.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRelease() {
                if(!touchenable)return;

                // After the pan, the camera target is the point under the centre icon.
                LatLng pos=map.getCameraPosition().target;
                centro.setVisibility(View.GONE);

                 switch(estado){
                     case 0:
                         origenLoc=pos;
                         mOrigen = map.addMarker(new MarkerOptions().position(origenLoc).title("Origen").snippet("Origen").draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)).anchor(0.5f, 1.0f));
                         //origen seleccionado
                         butlayoutdestino.setVisibility(View.VISIBLE);
                         break;
                     case 1:
                         destinoLoc=pos;
                         mDestino = map.addMarker(new MarkerOptions().position(destinoLoc).title("Destino").snippet("Destino").draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.destino)).anchor(0.5f, 1.0f));
                         butlayoutdestino.setVisibility(View.GONE);

                         butlayoutcalcular.setVisibility(View.VISIBLE);
                         // Calcular may still be disabled from an earlier calculation, so a new
                         // destination enables it again.
                         calcular.setEnabled(true);

                         break;
                 }

                centro.setVisibility(View.GONE);
            }
        });


        return view;
    }

    /**
     * longi chooses LENGTH_LONG over LENGTH_SHORT.
     */
    void showToast(String texto2show,boolean longi){
        if(longi){
            Toast.makeText(getActivity(), texto2show,Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getActivity(), texto2show,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Frames both endpoints with 150 px of padding, then starts the download; the camera animates
     * while the request runs in the background.
     */
    void calculaTarifa(){
        LatLngBounds.Builder     builder = new LatLngBounds.Builder();

        builder.include(origenLoc);
        builder.include(destinoLoc);

        LatLngBounds bounds=builder.build();

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
        map.animateCamera(cu);

        String url = getDirectionsUrl(origenLoc, destinoLoc);
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.execute(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // ParserTask compares actualfragment with 10 before touching the map, so a route result is
        // applied only while this value is still set.
        MainActivity.serviceReference.actualfragment=10;
    }

    // region Setup Mapa
    void setupMap(){
        estado=0;
        LatLng myloc=MainActivity.serviceReference.mypos;
        CameraPosition camPos=new CameraPosition(myloc, 15, 0, 0);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));

        centro.setImageResource(R.drawable.origen2);
        centro.setVisibility(View.VISIBLE);

        detalleslayout.setVisibility(View.GONE);
        butlayoutreiniciar.setVisibility(View.GONE);

        butlayoutdestino.setVisibility(View.VISIBLE);

        touchenable=true;
    }
    // endregion

    public void showWait(String wtext,boolean visible){
        if(visible){
            waitlayaut.setVisibility(View.VISIBLE);
            waitext.setText(wtext);
        }
        else{
            waitlayaut.setVisibility(View.GONE);
            waitext.setText(wtext);
        }
    }

    // region AsyncTask para calcular distancia de la ruta
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){}
        finally{
            if(iStream!=null) iStream.close();
            if(urlConnection!=null) urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Builds a Directions request for JSON output from decimal lat,lng pairs, e.g.
     * origin=1.5,2.25&destination=1.6,2.3.
     */
    private String getDirectionsUrl(LatLng origen,LatLng dest){

        // Origin of route
        String str_origin = "origin="+origen.latitude+","+origen.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;


        // Waypoints
        String waypoints = "";
        // Points from index 2 on each add "lat,lng|" after a waypoints= prefix; with fewer than
        // three entries the waypoints text stays empty.
        for(int i=2;i<markerPoints.size();i++){
            LatLng point  = (LatLng) markerPoints.get(i);
            if(i==2){
                waypoints = "waypoints=";
            }
            waypoints += point.latitude + "," + point.longitude + "|";
        }

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+"sensor=false&"+waypoints;

        // Output format
        String output = "json";

        // Building the url to the web service
        String apiKey="YOUR_API_KEY";
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters+"&key="+apiKey;

        return url;
    }

    /**
     * Fetches the single URL given to execute on a background thread; on failure it hands "" on to
     * ParserTask all the same.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            try{
                data = downloadUrl(url[0]);
            }catch(Exception e){

            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }

    /**
     * Parses on a background thread with DirectionsJSONParser into routes, each a list of maps
     * with string "lat" and "lng" keys, or null if the JSON could not be built or parsed.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >{

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try{
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            PolylineOptions lineOptions = new PolylineOptions();

            // No route could be downloaded or parsed: the wait goes and Reiniciar starts over.
            if(result==null){
                showWait("",false);
                butlayoutreiniciar.setVisibility(View.VISIBLE);
                showToast("No se pudo calcular la ruta", false);
                return;
            }

            // Traversing through all the routes
            for(int i=0;i<result.size();i++){
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for(int j=0;j<path.size();j++){
                    HashMap<String,String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(5);
                lineOptions.color(Color.RED);
            }

            // The result is applied only while actualfragment still equals 10.
            if(MainActivity.serviceReference.actualfragment==10){
                // Drawing polyline in the Google Map
                map.addPolyline(lineOptions);

                showWait("",false);

                // Sums the distances in meters between consecutive polyline points; n points give
                // n-1 segments, and an empty route gives 0.
                ruta = 0;
                for(int i=0;i < points.size()-1; i++ ) {

                    Location.distanceBetween(points.get(i).latitude, points.get(i).longitude, points.get(i+1).latitude, points.get(i+1).longitude, results);
                    ruta = ruta + results[0];
                }
                results[0]=0;

                // Meters divided by 500, read as minutes below, e.g. 5000 m gives 10.
                tiempoRuta=ruta/500;

                //buscar tarifa de acuerdo a la hora
                int hora=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                int hini,hfin;
                // Every tariff whose inclusive hour range holds the current hour is copied into
                // serviceReference; when ranges overlap the last match wins, and with no match the
                // values already there are kept.
                for(int i=0;i<MainActivity.serviceReference.tarifas.size();i++){
                    hini=MainActivity.serviceReference.tarifas.get(i).hInicio;
                    hfin=MainActivity.serviceReference.tarifas.get(i).hFin;
                    if(hora>=hini && hora<=hfin){
                        MainActivity.serviceReference.tArifa=MainActivity.serviceReference.tarifas.get(i).numero;
                        MainActivity.serviceReference.cMinima=MainActivity.serviceReference.tarifas.get(i).CMinima;
                        MainActivity.serviceReference.aRanque=MainActivity.serviceReference.tarifas.get(i).CArranque;
                        MainActivity.serviceReference.Cmin=MainActivity.serviceReference.tarifas.get(i).Cmin;
                        MainActivity.serviceReference.Ckm0_3=MainActivity.serviceReference.tarifas.get(i).Ckm0_3;
                        MainActivity.serviceReference.Ckm3_10=MainActivity.serviceReference.tarifas.get(i).Ckm3_10;
                        MainActivity.serviceReference.Ckm10_x=MainActivity.serviceReference.tarifas.get(i).Ckm10_x;
                    }
                }
                //incluyendo COSTO KM
                if(ruta/1000<=3)
                {
                    // Up to 3 km: the start charge aRanque plus Ckm0_3 per km.
                    costoRuta=MainActivity.serviceReference.aRanque+MainActivity.serviceReference.Ckm0_3*ruta/1000;
                }
                else if(ruta/1000>3 && ruta/1000<=10)
                {
                    // From 3 to 10 km the first tier is charged in full plus Ckm3_10 per km beyond
                    // 3, e.g. 5 km gives aRanque + 3*Ckm0_3 + 2*Ckm3_10.
                    costoRuta=MainActivity.serviceReference.aRanque+MainActivity.serviceReference.Ckm0_3*3+MainActivity.serviceReference.Ckm3_10*(ruta/1000-3);
                }
                else
                {
                    // Beyond 10 km the first two tiers are charged in full (3 km and 7 km) and
                    // Ckm10_x applies to the remainder.
                    costoRuta=MainActivity.serviceReference.aRanque+MainActivity.serviceReference.Ckm0_3*3+MainActivity.serviceReference.Ckm3_10*7+MainActivity.serviceReference.Ckm10_x*(ruta/1000-10);
                }
                //Redondeamos a multiplos de 0.05
                int rnum=(int)(costoRuta*10);
                // Rounds down to a multiple of 0.05 by comparing the hundredths digit with 5: 7.37
                // gives rnum 73 and 737-730=7, so 7.35; 7.32 gives 2, so 7.30.
                if((int)(costoRuta*100)-rnum*10>=5){
                    costoRuta=(float) ((rnum*10+5)/100.0);
                }
                else{
                    costoRuta=(float) (rnum/10.0);
                }

                // Splits minutes into h:m:s without zero padding, e.g. 75.5 gives 1:15:30.
                int hr = (int) (tiempoRuta / 60);
                int min = (int) (tiempoRuta - hr * 60);
                int seg = (int) (60*(tiempoRuta - hr * 60 - min));
                tvTime.setText(String.valueOf(hr)+":"+String.valueOf(min)+":"+String.valueOf(seg));

                // String.format uses the default locale, so the decimal separator can vary by
                // device.
                distanciatext=String.format("%.2f",ruta/1000);
                tvDistance.setText(distanciatext+" [Km]");

                // A fare of 0 shows "No disponible"; otherwise the rounded fare is raised to at
                // least cMinima before display.
                if(costoRuta!=0){

                    if(costoRuta<MainActivity.serviceReference.cMinima)costoRuta=MainActivity.serviceReference.cMinima;

                    monytext=String.format("%.2f",costoRuta);
                    tvMony.setText("$ "+monytext);
                }else{
                    tvMony.setText("No disponible");
                }

                detalleslayout.setVisibility(View.VISIBLE);
                butlayoutcalcular.setVisibility(View.GONE);

                butlayoutreiniciar.setVisibility(View.VISIBLE);
            }
        }
    }
    // endregion

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Up to KITKAT_WATCH the map fragment sits in the activity's fragment manager, so it is
        // removed there and enableupdate is cleared; any failure of the removal is ignored.
        if(MainActivity.serviceReference.currentapiVersion <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            MainActivity.serviceReference.enableupdate=false;
            try {
                MainActivity.fragmentManager.beginTransaction().remove(MainActivity.fragmentManager.findFragmentById(R.id.maptarifa)).commit();
            }
            catch(Exception ignored) {
            }
        }
    }
}
