/*
 * Form with a current-value field and two new-value fields. The accept button rejects the form
 * with a short toast if any field is empty or the two new entries differ. Otherwise it shows the
 * wait layout and sends a #Cambiarclave pack through MainActivity.serviceReference.clientSocket.
 * It then keeps the new value in newPass and clears the form. The wait layout starts hidden and
 * changes only through showWait.
 */
package com.obrelio;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ClaveFragment extends Fragment {


    Handler handler;
    View   waitlayaut;
    View clavelayout;
    View layoutcancelada;
    TextView timeoutTw;

    boolean timeout=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cambioclave, container, false);
        clavelayout = view.findViewById(R.id.clavelayout);
        waitlayaut = view.findViewById(R.id.waitlayout);
        waitlayaut.setVisibility(View.GONE);
        final EditText claveactual=(EditText)view.findViewById(R.id.editTextActual);
        claveactual.requestFocus();
        final EditText nuevaclave1=(EditText)view.findViewById(R.id.editTextClaveNueva1);
        final EditText nuevaclave2=(EditText)view.findViewById(R.id.editTextClaveNueva2);
        final Button aceptarButton=(Button)view.findViewById(R.id.imageButtonclaveAceptar);
        aceptarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String c1=claveactual.getText().toString();

                String c2=nuevaclave1.getText().toString();
                String c3=nuevaclave2.getText().toString();

                // Only exactly empty strings are rejected; whitespace-only input counts as filled.
                if(c1.equals("") || c2.equals("") || c3.equals("")){
                    showToast("Rellene todos los campos por favor.",false);
                }else{
                    if(c2.equals(c3)){
                        showWait("Cambiando clave, espere...",true);
                        // The fields are comma-separated: idusuario, then the current value, then
                        // the new value, framed by leading and trailing '#'.
                        String pack = "#Cambiarclave"+","+MainActivity.serviceReference.idusuario+","+c1+","+c2+","+"#";
                        MainActivity.serviceReference.clientSocket.sendPack(pack,true);
                        // newPass is stored when the request goes out, not when any reply confirms
                        // it.
                        MainActivity.serviceReference.newPass=c2;
                        // Clearing the fields and refocusing the first one readies the form for
                        // another attempt.
                        claveactual.setText("");
                        claveactual.requestFocus();
                        nuevaclave1.setText("");
                        nuevaclave2.setText("");


                    }else {
                        showToast("Error en las nuevas claves. Por favor introduzcalas nuevamente.",false);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Records this screen on the service as number 6.
        MainActivity.serviceReference.actualfragment=6;

    }

    // Returns the text before the first comma, or an empty string if there is none
    private String getSendEvent(String s) {
        // "a,b" stops at j = 1 and gives "a". "ab" runs to j = 2, equal to the length, so j resets
        // to 0 and the result is "". An empty string or a leading comma also gives "".
        int j = 0;
        for (; j < s.length(); ++j) {
            if (s.charAt(j) == ',')
                break;
        }
        if (j == s.length()) {
            j = 0;
        }
        return s.substring(0, j);
    }

    public void showWait(String msg, boolean show){
        if(show){
            waitlayaut.setVisibility(View.VISIBLE);

        }else{
            waitlayaut.setVisibility(View.GONE);
        }
    }

    /**
     * Both calls in this file pass false, so their messages use LENGTH_SHORT.
     */
    void showToast(String txt, boolean longt){
        if(longt){
            Toast.makeText(getActivity(),txt,Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getActivity(),txt,Toast.LENGTH_SHORT).show();

        }

    }
}
