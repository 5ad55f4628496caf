/*
 * A map screen that either shows an advert's stored position or lets the user pick a point and
 * send it back with an address. onCreate picks the mode: any intent extras mean show mode using
 * the "MODEL" parcelable, and no extras mean pick mode. onMapReady runs once the map fragment is
 * loaded. In show mode it draws the advert's marker. In pick mode the first location fix and every
 * map tap go to findNameLocation, which sets selectPosition and fills user_location_text from a
 * geocoding reply. onClick then returns both to the caller.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private TextView txLocation;

    /**
     * Mode values. mode stays 0 until onCreate sets one of them.
     */
    private int SHOW_ADVERTS_LOCATION = 1;
    private int ADD_ADVERTS_LOCATION = 2;
    private int mode = 0;

    private Adverts model;
    private LatLng selectPosition;

    /**
     * Only the first location fix moves the camera and sets the point; later fixes are ignored, so
     * they never replace a point the user tapped.
     */
    private boolean showFirstLocation = true;

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            if (mMap != null && showFirstLocation) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 14.0f));
                selectPosition = loc;
                showFirstLocation = false;
                findNameLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    };
    private String user_location_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        txLocation = (TextView) findViewById(android.R.id.text1);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Any extras at all switch to show mode, which then needs "MODEL" to be present; the
            // pick button (button2) is hidden.
            model = intent.getParcelableExtra("MODEL");
            findViewById(R.id.button2).setVisibility(View.GONE);
            txLocation.setText(model.getLocation());
            mode = SHOW_ADVERTS_LOCATION;
        } else {
            mode = ADD_ADVERTS_LOCATION;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mode == SHOW_ADVERTS_LOCATION) {
            LatLng advertsPosition = new LatLng(model.getLat(), model.getLng());
            drawMarker(advertsPosition, "Объявление");
            txLocation.setText(model.getLocation());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(advertsPosition, 12.0f));
            showFirstLocation = false;
        } else if (mode == ADD_ADVERTS_LOCATION) {
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Removes the previous marker so that only the latest tap is marked.
                    mMap.clear();
                    drawMarker(latLng, "Ваш маркер");
                    findNameLocation(latLng);
                }
            });
        }

        // Either the fine or the coarse permission turns on the my-location layer. Without either,
        // no fix arrives, and pick mode relies on taps alone.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }


    private void findNameLocation(LatLng latLng) {
        // Set before the lookup, so the point changes even if the address request later fails.
        selectPosition = latLng;
        // Takes the server_address resource, replaces its path, and appends the coordinates as
        // "lat,lng". For example, 55.75 and 37.61 give ?latlng=55.75,37.61&sensor=false.
        String url = Uri.parse(getString(R.string.server_address)).buildUpon().path("/maps/api/geocode/json").build() + "?latlng=" +
                latLng.latitude + "," +
                latLng.longitude + "&sensor=false";

        JsonObjectRequest js = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("APP_LOG", response.toString());
                        try {
                            JSONArray results = response.getJSONArray("results");
                            // Each result overwrites the label, so it ends on the last result's
                            // formatted_address; a "street_address" type sets that same value
                            // again. With an empty "results" array the previous text stays.
                            for (int i = 0; i < results.length(); i++) {
                                JSONArray jsonArray = results.getJSONObject(i)
                                        .getJSONArray("types");

                                user_location_text = results.getJSONObject(i)
                                        .getString("formatted_address");

                                txLocation.setText(user_location_text);

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    if (jsonArray.getString(j).equals("street_address")) {
                                        user_location_text = results.getJSONObject(i)
                                                .getString("formatted_address");

                                        txLocation.setText(user_location_text);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }
        );

        MyApp.getRequestQueue().add(js);
    }


    private void drawMarker(LatLng latLng, String text) {
        // Does nothing until onMapReady has stored the map.
        if (mMap != null) {
            MarkerOptions marker = new MarkerOptions().position(latLng);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_svg_location)).title(text);
            mMap.addMarker(marker);
        }
    }

    /**
     * Returns the chosen point under RESULT_OK. "USER_MAP" holds the last geocoded address,
     * which is an empty string if no lookup has succeeded. With no fix and no tap yet there is no
     * point, and the screen stays open.
     */
    public void onClick(View view) {
        if (selectPosition == null) {
            Toast.makeText(this, "Отметьте точку на карте", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("USER_MAP", user_location_text);
        // This flag is always true when a result is returned, since onClick exits early while no
        // point is set.
        intent.putExtra("USER_IS_SELECT_POSITION", true);
        intent.putExtra("LATITUDE", selectPosition.latitude);
        intent.putExtra("LONGITUDE", selectPosition.longitude);
        setResult(RESULT_OK, intent);
        finish();
    }
}
