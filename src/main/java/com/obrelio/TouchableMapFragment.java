package com.obrelio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

/**
 * The map fragment with its view inside a TouchableWrapper, so the press and release of a drag
 * reach one listener.
 */
public class TouchableMapFragment extends MapFragment {
    private TouchableWrapper touchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchView = new TouchableWrapper(getActivity());
        touchView.addView(mapView);
        return touchView;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        touchView.setTouchListener(listener);
    }
}
