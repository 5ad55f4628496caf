/*
 * Shows a Yandex map in which the user either views an advert's stored place or picks a place of
 * their own, and returns the pick to the caller. onCreate sets up the views and map controller,
 * centres the map on the user's country, then calls init, which chooses the mode from the
 * launching intent and starts location updates. In add mode, device positions from both the map
 * kit and the network provider feed userLocPoint, and asynchronous reverse geocoding fills
 * userLocationName and the label. Tapping a point on the overlay sets a marker point and name,
 * which take priority over the device location. onClick turns whichever is present into the
 * activity result, but only after fine location permission is granted.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.GeoCodeOverlay;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.android.gms.maps.model.LatLng;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Выбранное место возвращается в extras результата: USER_MAP, LATITUDE, LONGITUDE.
 * */

public class YandexMapsActivity extends AppCompatActivity implements OnMyLocationListener, LocationListener, OnPermissionCallback {
    /**
     * Checked only in onCreate, to see whether GPS is enabled. Network location updates are
     * requested from init and onPermissionGranted, and removed in onDestroy.
     */
    private LocationManager locationManager;

    /**
     * Returned as USER_MAP when a point is chosen on the overlay. The tapped point's geocode
     * result, through setTxLocation, replaces this default.
     */
    private String markerLocationName = "Неизвестно";
    /**
     * Advert read from the MODEL extra in show mode; its location text fills the label and its
     * latitude and longitude place the marker.
     */
    private Adverts model;
    private boolean isFirstLocation = false;
    /**
     * Device position as a LatLng, set in add mode by onMyLocationChange and onLocationChanged, or
     * from outside through setSelectPosition; a tapped point never changes it.
     */
    private LatLng selectPosition;
    /**
     * Values for mode, chosen in init: show when the launching intent has any extras, add
     * otherwise.
     */
    private int SHOW_ADVERTS_LOCATION = 1;
    private int ADD_ADVERTS_LOCATION = 2;
    /**
     * Stays 0 until init runs. Each location callback and geocode result updates state only in add
     * mode, so in show mode the advert's point and label are never overwritten by the device
     * position.
     */
    private int mode = 0;
    private ImageButton imgBtnUserFind;
    private PermissionHelper permissionHelper;
    /**
     * onClick checks only the fine permission; init and onPermissionGranted start network updates
     * when either the fine or the coarse one is granted.
     */
    final String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    final String PERMISSION_LOCATION_COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * Last device point. A position fix sets it, then a finished geocode replaces it with the
     * geocoded point. It stays null until the first fix, and while it is null with no tapped
     * point, onClick shows a hint dialog instead of returning.
     */
    GeoPoint userLocPoint;
    MapController mMapController;
    OverlayManager mOverlayManager;
    /**
     * Overlay that holds the tapped point; a non-null point here makes onClick return it instead
     * of the device location.
     */
    private GeoCodeOverlay geoCodeOverlay;

    /**
     * Name of the device place from the latest geocode, returned as USER_MAP when no point is
     * tapped; it can still be null if a fix arrived but its geocode has not finished.
     */
    private String userLocationName;

    /**
     * Country ids compared with the logged-in user's country in setCountryLocation.
     */
    private final int KAZAKHSTAN = 81;
    private final int RUSSIAN = 82;
    private final int UKRAINA = 88;
    private final int BELARUS = 89;
    private final int KYRGYZSTAN = 90;
    private final int UZBEKISTAN = 91;


    /**
     * Label showing the current place name: the advert's location, the tapped point's name, or the
     * device place.
     */
    private TextView txLocation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yandex_js_api);
        MyApp.getInstance().onCreate(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        permissionHelper = PermissionHelper.getInstance(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txLocation = (TextView) findViewById(R.id.text1);
        imgBtnUserFind = (ImageButton) findViewById(R.id.button13);
        MapView mapView = (MapView) findViewById(R.id.map);
        mMapController = mapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        setCountryLocation(UserController.getInstance().getUser().getCountry());
        MyApp.getInstance().onCreate(this);
        init();

        // Only the GPS provider is checked here, though updates are requested from the network
        // provider. The dialog can't be cancelled by tapping outside and offers the system
        // location settings.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_title);
            builder.setMessage(R.string.gps_disabled_message)
                    .setCancelable(false)
                    .setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * In show mode the marker is fixed at the advert and the map zooms to it at 15. In add mode
     * the map stays on the country view until a device fix or a tap arrives.
     */
    private void init() {
        MapView mapView = (MapView) findViewById(R.id.map);
        mMapController = mapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        setCountryLocation(UserController.getInstance().getUser().getCountry());
        MyApp.getInstance().onCreate(this);
        mMapController.getOverlayManager().getMyLocation().addMyLocationListener(this);
        mOverlayManager.getMyLocation().setEnabled(true);
        geoCodeOverlay = new GeoCodeOverlay(this, mapView.getMapController());
        mapView.getMapController().getOverlayManager().addOverlay(geoCodeOverlay);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            model = intent.getParcelableExtra("MODEL");
            txLocation.setText(model.getLocation());
            findViewById(R.id.button2).setVisibility(View.GONE);
            GeoPoint loc = new GeoPoint(model.getLat(), model.getLng());
            // Turning off single taps keeps the advert marker in place, so the shown point can't
            // be replaced.
            geoCodeOverlay.setSingleTapWorking(false);
            geoCodeOverlay.setPoint(loc);
            mMapController.setPositionAnimationTo(loc, 15.f);

            mode = SHOW_ADVERTS_LOCATION;
        } else {
            mode = ADD_ADVERTS_LOCATION;
        }
        // Either permission is enough for the network provider. A minimum time of 0 ms and
        // distance of 0 m delivers every fix, and an IllegalArgumentException from the request is
        // printed so setup goes on.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }


    @Override
    public void onMyLocationChange(final MyLocationItem myLocationItem) {
        Log.d("app_logYANDEX", "Show my location");
        imgBtnUserFind.setImageResource(R.drawable.ic_svg_gps_fixed);
        if (mode == ADD_ADVERTS_LOCATION) {
            userLocPoint = myLocationItem.getGeoPoint();
            selectPosition = new LatLng(myLocationItem.getGeoPoint().getLat(), myLocationItem.getGeoPoint().getLon());
            // The geocode result arrives later in geoCodeListener, which sets the name and
            // replaces userLocPoint with the geocoded point.
            mMapController.getDownloader().getGeoCode(geoCodeListener, userLocPoint);
        }
    }

    /**
     * Receives reverse-geocode results of the device location. In ADD mode it sets the user name
     * to the found name, shows it unless a point was tapped, and moves userLocPoint to the
     * geocoded point.
     */
    GeoCodeListener geoCodeListener = new GeoCodeListener() {
        @Override
        public boolean onFinishGeoCode(GeoCode geoCode) {
            if (mode == ADD_ADVERTS_LOCATION) {
                Log.d("app_logYANDEX", "Find geocode" + geoCode.getDisplayName());
                userLocationName = geoCode.getDisplayName();
                if (geoCodeOverlay.getPoint() == null) {
                    txLocation.setText(userLocationName);
                }
                userLocPoint = geoCode.getGeoPoint();
            }
            return true;
        }
    };

    /**
     * Moves the map at once, with no animation, to a fixed centre and zoom per country id. For
     * example, a user with country 89 (BELARUS) gets the centre 53.906209, 27.440516 at zoom
     * 6.278. Requires mMapController to be set.
     */
    private void setCountryLocation(int country_id) {
        GeoPoint geoPoint = null;
        float zoom = 0;
        switch (country_id) {
            case KAZAKHSTAN:
                geoPoint = new GeoPoint(48.651810, 66.681915);
                zoom = 3.853f;
                break;
            case RUSSIAN:
                geoPoint = new GeoPoint(61.312909, 65.987006);
                zoom = 1.859f;
                break;
            case UKRAINA:
                geoPoint = new GeoPoint(49.481578, 30.028500);
                zoom = 5.099f;
                break;
            case BELARUS:
                geoPoint = new GeoPoint(53.906209, 27.440516);
                zoom = 6.278f;
                break;
            case UZBEKISTAN:
                geoPoint = new GeoPoint(42.289878, 62.244910);
                zoom = 5.217f;
                break;
            case KYRGYZSTAN:
                geoPoint = new GeoPoint(41.845295, 74.434222);
                zoom = 6.000f;
                break;
            // An id matching none of the cases gets the same view as KAZAKHSTAN.
            default:
                geoPoint = new GeoPoint(48.651810, 66.681915);
                zoom = 3.853f;
        }
        mMapController.setPositionNoAnimationTo(geoPoint, zoom);
    }


    /**
     * Returns the chosen place only once fine location permission is granted. Otherwise it
     * requests the permission, or points to the app's settings when it is permanently denied, and
     * returns nothing.
     */
    public void onClick(View view) {
        // Three outcomes. Not granted and not permanently denied: the permission is requested with
        // forced accepting, and nothing is returned on this click. Permanently denied: a dialog
        // leads to the app's settings. Granted: the result is built below.
        if (!permissionHelper.isPermissionGranted(PERMISSION_LOCATION) && !permissionHelper.isPermissionPermanentlyDenied(PERMISSION_LOCATION)) {
            permissionHelper
                    .setForceAccepting(true)
                    .request(PERMISSION_LOCATION);
        } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_LOCATION)) {
            showAlertDialogSettings("Настройки", "Приложение необходимо доступ к вашим местаположение", PERMISSION_LOCATION);
        } else {
            // A tapped point wins over the device location. For example, with a marker at 43.2,
            // 76.9 and a device fix elsewhere, LATITUDE is 43.2, LONGITUDE is 76.9 and USER_MAP is
            // the marker's name.
            if (geoCodeOverlay.getPoint() != null) {
                    GeoPoint point = geoCodeOverlay.getPoint();
                    Intent intent = new Intent();
                    intent.putExtra("USER_MAP", markerLocationName);
                    intent.putExtra("USER_IS_SELECT_POSITION", true);
                    intent.putExtra("LATITUDE", point.getLat());
                    intent.putExtra("LONGITUDE", point.getLon());
                    setResult(RESULT_OK, intent);
                    finish();
            } else {
                // Without a tapped point, the device point and its geocoded name are returned.
                if (userLocPoint != null) {
                    Intent intent = new Intent();
                    intent.putExtra("USER_MAP", userLocationName);
                    intent.putExtra("USER_IS_SELECT_POSITION", true);
                    intent.putExtra("LATITUDE", userLocPoint.getLat());
                    intent.putExtra("LONGITUDE", userLocPoint.getLon());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Neither a tapped point nor a fix exists yet, so the user is asked to tap the
                    // map or turn on location in the system settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Определение месторасположение")
                            .setMessage("Отметьте точку на карте или включите определение вашего месторасположение в настройках")
                            .setCancelable(true)
                            .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Перейти в настройке", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

public TextView getTxLocation (){
        return txLocation;
}
    /**
     * Stores the name that onClick returns as USER_MAP for a tapped point, and shows it in the
     * label.
     */
    public void setTxLocation(String text) {
        markerLocationName = text;
        txLocation.setText(text);
    }

    /**
     * Last device position or the value given to setSelectPosition, null before either; it is not
     * part of the activity result.
     */
    public LatLng getSelectPosition() {
        return selectPosition;
    }


    public void setSelectPosition(LatLng selectPosition) {
        this.selectPosition = selectPosition;
    }



    @Override
    public void onLocationChanged(final Location location) {
        if (location != null && mode == ADD_ADVERTS_LOCATION) {
            userLocPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            selectPosition = new LatLng(location.getLatitude(), location.getLongitude());
            if (isFirstLocation) {
                mMapController.getDownloader().getGeoCode(geoCodeListener, userLocPoint);
                mMapController.setPositionAnimationTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                mMapController.getDownloader().getGeoCode(geoCodeListener, userLocPoint);
                isFirstLocation = false;
                Log.d("app_log", "YandexMapKit:set user location");
            }
        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


    /**
     * Re-centres on the last known device point at zoom 13. It geocodes again, so the label shows
     * the user's place unless a point was tapped.
     */
    public void onClickShowMyLocation(View view) {
        if (userLocPoint != null) {
            mMapController.getDownloader().getGeoCode(geoCodeListener, userLocPoint);
            mMapController.setPositionAnimationTo(userLocPoint, 13);
        } else {
            Toast.makeText(getApplicationContext(), "Мы пытаемся найти вас", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        try {
            mMapController.getOverlayManager().getMyLocation().addMyLocationListener(this);
            mOverlayManager.getMyLocation().setEnabled(true);
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {

    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {

    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        showAlertDialog("Настройки", "Приложение необходимо доступ к вашим местаположение", permissionName);
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    /**
     * Dialog with a single button that calls requestAfterExplanation for the given permission; it
     * has no cancel button, but it can still be dismissed.
     */
    private void showAlertDialog(String title, String message, @NonNull final String permission) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permission);
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Used when the permission is permanently denied and can't be requested again: the negative
     * button opens this app's details page, where the user can grant it.
     */
    private void showAlertDialogSettings(String title, String message, @NonNull final String permission) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Перейти к настройке", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI built from this app's own package name opens the
                        // settings page for this app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.cancel();
                    }
                }).setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();

    }
}
