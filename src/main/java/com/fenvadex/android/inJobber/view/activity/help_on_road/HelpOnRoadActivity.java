/*
 * Shows a map of adverts fetched from the server around the map center, plus a sliding panel with
 * a form that posts a new advert at the user's current location. onCreate wires the form, the
 * panel, the map and two listeners: location changes store userLocPoint, and map actions call
 * getAdvertsList. getAdvertsList sends at most one request every 5 seconds and passes the parsed
 * adverts to showMapsObject only when the response differs from the last one drawn. The price
 * field's watcher keeps realPrice in sync with the digits typed, and the accept button posts
 * through sendServerAdverts, which needs a location fix to have arrived first. onStart prompts to
 * turn on GPS, onResume asks for fine location permission, and back or a tap on the faded area
 * collapses the panel.
 */
package com.fenvadex.android.inJobber.view.activity.help_on_road;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.yandex.ObvBallonItem;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.fenvadex.android.inJobber.view.dialogs.YandexMenuSideDialog;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class HelpOnRoadActivity extends AppCompatActivity implements OnPermissionCallback,
                                                            YandexMenuSideDialog.Communicator,
                                                            View.OnClickListener {

    /**
     * Permission name that onResume checks and, when missing, requests through permissionHelper.
     */
    final String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    private SlidingUpPanelLayout mLayout;
    MapController mMapController;
    OverlayManager mOverlayManager;
    PermissionHelper permissionHelper;
    /**
     * Latest location fix from the map's location layer; null until the first fix arrives, which
     * is why the accept button, the FAB and onClickShowMyLocation all check it.
     */
    private GeoPoint userLocPoint;
    private Overlay overlay;
    private GeoPoint tempGeoPoint;
    private Overlay userSetBallon;
    /**
     * Numeric value of the price field, rebuilt from its digits by the watcher; validation and the
     * post request read this rather than the field text. It starts at 0 to match the initial "0"
     * text.
     */
    private Long realPrice = 0L;

    private Button btnAccept;
    private Button btnCancel;
    private EditText edPrice;
    private EditText edText;
    private EditText edTitle;

    private ProgressDialogFragment fragment;

    /**
     * Time of the last adverts request, in whole seconds since the epoch; the starting 0 lets the
     * first call through the 5-second throttle.
     */
    private long lastRequest = 0L;

    /**
     * Hash of the last adverts response drawn; each new response's hash is compared against it so
     * an unchanged list is not redrawn.
     */
    private String lastStringRequestMD5 = "";

    private String TAG = "HelpOnRoadActivity: app_log";

    /**
     * Holder reused for each advert parsed in getAdvertsList.
     */
    Adverts temp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().onCreate(this);

        permissionHelper = PermissionHelper.getInstance(this);

        UserController.getInstance().getUser();

        setContentView(R.layout.activity_yandex_help_on_road);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MapView mapView = (MapView) findViewById(R.id.map);

        //Адверты панелька
        edTitle = (EditText) findViewById(R.id.add_adverts_autocomplete_title);
        edText  = (EditText) findViewById(R.id.add_adverts_autocomplete_textarea_description);

        edPrice = (EditText) findViewById(R.id.add_adverts_autocomplete_textarea_price);
        // The field starts at zero followed by the currency label, in step with realPrice.
        edPrice.setText(String.format("%d %s",0,MyApp.getCURRENCY()));

        edPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                long time1 = System.currentTimeMillis();
                String price = s.toString();

                // The watcher is detached so the setText calls below don't re-enter
                // afterTextChanged in an endless loop; it is reattached once formatting is done.
                edPrice.removeTextChangedListener(this);

                // Keeps digits only, dropping the currency label and any stray characters; for
                // example "1 20x5" becomes "1205", which is shown again as "1205" plus the
                // currency.
                price = price.replaceAll("[^0-9]", "").replaceAll(" ", "");
                // More digits than a long holds keep the price as it was.
                if (price.length() > 18) {
                    price = String.valueOf(realPrice);
                }

                // Cursor position is read before setText, because setText moves it.
                int lastposition = edPrice.getSelectionStart();

                // Clearing the field yields a price of 0; in this branch the cursor is not
                // restored.
                if (price.length() == 0) {

                    price = "0";

                    edPrice.setText(String.format("%d %s", Long.parseLong(price), MyApp.getCURRENCY()));

                }else{

                    edPrice.setText(String.format("%d %s", Long.parseLong(price), MyApp.getCURRENCY()));
                    // The cursor is clamped to the new text length; for example, a cursor at 9 in
                    // text that shrank to 6 characters goes to the end.
                    edPrice.setSelection( (lastposition > edPrice.getText().length() ? edPrice.length() : lastposition) );
                }

                edPrice.addTextChangedListener(this);

                long time2 = System.currentTimeMillis() - time1;

                // At most 18 digits reach this parse, and that always fits a long, whose largest
                // value has 19 digits.
                realPrice = Long.parseLong(price);

                Log.d("APP_LOG", "afterTextChanged: " + time2 );

            }
        });
        //END Adverts


        btnAccept = (Button) findViewById(R.id.accept);
        btnCancel = (Button) findViewById(R.id.cancel);

        btnAccept.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        edTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the title only expands the panel from the collapsed state, leaving
                // other states alone.
                if( hasFocus && mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED ){
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }

            }
        });

        mLayout= (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("APP_LOG", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("APP_LOG", "onPanelStateChanged " + newState);
            }
        });
        // Tapping the faded area above an open panel collapses it.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mMapController = mapView.getMapController();
        // Fixed starting center at zoom 13, used until the first location fix re-centers the map.
        mMapController.setPositionAnimationTo(new GeoPoint(43.248489, 76.871261), 13.0f);

        mOverlayManager = mMapController.getOverlayManager();
        mOverlayManager.getMyLocation().setEnabled(true);

        // Every location change stores the new point and re-centers the map on it at zoom 13.
        mOverlayManager.getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(MyLocationItem myLocationItem) {
                userLocPoint = myLocationItem.getGeoPoint();
                mMapController.setPositionAnimationTo(myLocationItem.getGeoPoint(),13.0f);
            }
        });

        // Every map action asks for adverts; the throttle inside getAdvertsList keeps this from
        // flooding the server.
        mMapController.addMapListener(new OnMapListener() {
            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                getAdvertsList();
            }
        });

        // 1-й обращаемся к удаленной серверной службе и получаем весь список обьвлений, выдем их на карту

        getAdvertsList();

        final FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.yandex_help_on_road_fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a fix, the FAB centers on the user and opens the form; without one it only
                // shows a toast.
                if( userLocPoint != null ) {
                    mMapController.setPositionAnimationTo(userLocPoint,13.0f);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }else{
                    Toast.makeText(HelpOnRoadActivity.this,"Мы пытаемся вас найти",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Created here so showMapsObject can reuse one layer; showMapsObject also creates it if it
        // is still null.
        overlay = new Overlay(mMapController);

    }

    @Override
    protected void onStart() {
        super.onStart();

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Checked on every start, so the prompt comes back each time the activity returns with GPS
        // off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_title);
            // Not cancelable, so the user must pick an answer; "Да" opens the system location
            // settings.
            builder.setMessage(R.string.gps_disabled_message)
                    .setCancelable(false)
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent dialog_intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(dialog_intent);
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Получаем список объявлений и рисуем их на карте
     */
    private void getAdvertsList() {

        // Allows one request per 5 seconds; for example, with lastRequest at 1000, a call at 1003
        // is dropped and one at 1005 passes. Dropped calls are not queued, so the last map move
        // inside a window fetches nothing until the next event.
        if ((System.currentTimeMillis() / 1000) - lastRequest >= 5) {

            Log.d("app_log", " Pass: => " + lastRequest);

            // The timestamp is set before the request is sent, so failed requests also start the
            // 5-second wait.
            lastRequest = (System.currentTimeMillis() / 1000);

            final GeoPoint geoPoint = mMapController.getMapCenter();

            // Coordinates are rounded away from zero to 6 decimals; for example, 76.8712614 is
            // sent as 76.871262.
            Double lat = new BigDecimal(geoPoint.getLat()).setScale(6, RoundingMode.UP).doubleValue();
            Double lng = new BigDecimal(geoPoint.getLon()).setScale(6, RoundingMode.UP).doubleValue();

            final String url = new MyRequest().add("action", 45)
                    .add("lat", lat)
                    .add("lng", lng)
                    .build();

            JsonArrayRequest js = new JsonArrayRequest(
                    url, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {

                    // The hash of the whole response text lets an identical list skip the rebuild
                    // and the redraw.
                    String requestMD5 = MyApp.md5Encrypt(response.toString());

                    if (!requestMD5.equals(lastStringRequestMD5)) {

                        lastStringRequestMD5 = requestMD5;

                        ArrayList<Adverts> models = new ArrayList<>();

                        // Each element is an array whose item at index 1 holds the advert object;
                        // an element that fails to parse is logged and skipped, and the rest are
                        // still drawn.
                        for (int i = 0; i < response.length(); i++) {

                            try {

                                temp = new Adverts(response.getJSONArray(i).getJSONObject(1));
                                temp.setViews(response.getJSONArray(i).getJSONObject(1).getInt("views"));

                                models.add(temp);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        showMapsObject(models);

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("app_log_ERROR", "getAdvertsList ERROR: " + error.toString());
                }
            });

            MyApp.addRequest(js);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume, so the request repeats when the user returns without having
        // granted it.
        if( !permissionHelper.isPermissionGranted( PERMISSION_LOCATION ) )
            permissionHelper.setForceAccepting(true).request( PERMISSION_LOCATION );

    }

    @Override
    public String getMessageFromDialog(String dialog_name, boolean status) {
       // Clears the user-placed balloon whatever dialog name or status is passed; it always
       // returns null.
       if( userSetBallon != null ){
           userSetBallon.clearOverlayItems();
       }
       return  null;
    }

    @Override
    public GeoPoint getUserBallonPoints() {
        // Returns the point under the screen center, not the user's location.
        GeoPoint geoPoint = mMapController.getMapCenter();
        return geoPoint;
    }

    /**
     * Replaces all markers on the shared overlay with one marker per advert; each marker carries a
     * balloon bound to its advert, with a click handler on the balloon view.
     */
    public void showMapsObject( ArrayList<Adverts> models ){

        Resources res = getResources();

        if( overlay == null ) {
            overlay = new Overlay(mMapController);
        }

        // Old markers are removed first so adverts from an earlier response don't stay on the map.
        if( overlay.getOverlayItems().size() > 0 ){
            overlay.clearOverlayItems();
        }

        for( int i = 0; i < models.size(); i++ ){

            tempGeoPoint = new GeoPoint(models.get(i).getLat(),models.get(i).getLng());

            OverlayItem marker = new OverlayItem(tempGeoPoint, res.getDrawable(R.drawable.ic_svg_location));
            ObvBallonItem balloon = new ObvBallonItem(this, marker.getGeoPoint());
            balloon.setObject(models.get(i));
            balloon.setOnViewClickListener();
            marker.setBalloonItem(balloon);

            overlay.addOverlayItem(marker);

            mOverlayManager.addOverlay(overlay);

        }
    }

    @Override
    public void onPermissionGranted(String[] permissionName) {

    }

    @Override
    public void onPermissionDeclined(String[] permissionName) {

    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {

    }

    @Override
    public void onPermissionNeedExplanation(String permissionName) {

    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first and leaves the screen only when the panel is not
        // expanded.
        if( mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes the activity.
        if ( item.getItemId() == android.R.id.home )
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ){
            case R.id.accept:
                // Posting needs a location fix; without one the form is left untouched.
                if( userLocPoint == null ){
                    Toast.makeText(this,"Пожалуйста, включите GPS ",Toast.LENGTH_SHORT).show();
                    break;
                }
                sendServerAdverts( userLocPoint.getLat(), userLocPoint.getLon() );
                // sendServerAdverts marks an invalid field with an error; in that case the form
                // stays filled so the user can correct it. Otherwise it is reset and collapsed at
                // once, before the server answers.
                if( edTitle.getError() != null || edText.getError() != null || edPrice.getError() != null ){
                    break;
                }
                edTitle.setText("");
                edPrice.setText(String.format("%d %s",0,MyApp.getCURRENCY()));
                edText.setText("");
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.cancel:
                edTitle.setText("");
                edPrice.setText(String.format("%d %s",0,MyApp.getCURRENCY()));
                edText.setText("");
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            default:
                break;
        }
    }

    private void sendServerAdverts(double lat, double lng) {

        // Old errors are cleared first so only the current failure shows, which is what the caller
        // checks.
        edTitle.setError(null);
        edText.setError(null);
        edPrice.setError(null);

        // Fields are checked in order (title, text, then price), and only the first failing one is
        // flagged; the price check uses realPrice, so text showing "0" plus the currency fails.
        if( edTitle.length() == 0) {
            edTitle.setError("Поля пустое");
        } else if ( edText.length() == 0 ) {
            edText.setError("Поля пустое");
        } else if ( realPrice == 0 ) {
            edPrice.setError("Цена не должно быть ровно к 0");
        } else {

            // The progress dialog stays up until one of the two request callbacks dismisses it.
            fragment = ProgressDialogFragment.newInstance();

            fragment.show(getSupportFragmentManager(), "PROGRESSBAR");

            String title, text;

            try {
                // Title and text are URL-encoded as UTF-8 before they are put into the request
                // URL.
                title = URLEncoder.encode(edTitle.getText().toString(), "utf-8");
                text = URLEncoder.encode(edText.getText().toString(), "utf-8");

                String url = new MyRequest().add("action", 42)
                        .add("user_id", UserController.getInstance().getUser().getId())
                        .add("title", title)
                        .add("text", text)
                        .add("lat", lat)
                        .add("lng", lng)
                        .add("price", realPrice)
                        .build();

                StringRequest js = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissing while allowing state loss still works if the activity's state
                        // was saved before the response came in.
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(HelpOnRoadActivity.this,"Обьявление успешно добавлена: " + response,Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(HelpOnRoadActivity.this,"Проблема: " + error.toString() ,Toast.LENGTH_SHORT).show();
                    }
                });

                MyApp.addRequest(js);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-centers on the last fix at zoom 13 but, unlike the FAB, does not open the panel.
     */
    public void onClickShowMyLocation(View view) {
        if( userLocPoint != null ) {
            mMapController.setPositionAnimationTo(userLocPoint, 13.0f);
        }else{
            Toast.makeText(getApplicationContext(),"Мы пытаемся найти вас",Toast.LENGTH_SHORT).show();
        }
    }
}
