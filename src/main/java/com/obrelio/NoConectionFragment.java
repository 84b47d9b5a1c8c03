/*
 * Fragment that only inflates the fragment_no_conection layout; it keeps no state and adds no
 * behaviour of its own.
 */
package com.obrelio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NoConectionFragment extends Fragment  {


    /**
     * Android needs a public no-argument constructor to recreate the fragment, for example after a
     * configuration change.
     */
    public NoConectionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_conection, container, false);
    }


}
