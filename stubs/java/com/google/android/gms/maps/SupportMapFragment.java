// Stand-in for the Google Maps SupportMapFragment: a support Fragment (usable from a <fragment>
// tag) whose view is a plain View and whose GoogleMap stand-in is handed to getMapAsync callbacks
// on the main looper, after the caller's onCreate has finished.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Test hook: the fragment's map, e.g. for performMapClick. */
    public GoogleMap getMap() {
        return map;
    }
}
