// Stand-in for the Yandex MapKit my-location overlay (OverlayManager.getMyLocation()): once
// enabled it listens to the device's location (android LocationManager, GPS and network
// providers), shows it as one item and hands that item to its listeners. Without a location
// permission it quietly gets nothing; enabling it again after a grant starts the updates.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;
    private final List<OnMyLocationListener> listeners = new ArrayList<>();
    private boolean enabled;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
        locationManager = (LocationManager) mapController.getMapView().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            startUpdates();
        } else {
            stopUpdates();
        }
    }

    /** Called by MapView when it is attached to a window again. */
    public void startUpdates() {
        if (!enabled) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d("yandexmapkit", "my location, " + provider + ": " + e);
            }
        }
    }

    /** Called by MapView when it leaves its window, so a closed screen stops listening. */
    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    /** A new device location; the LocationManager calls it, and tests may call it directly. */
    @Override
    public void onLocationChanged(Location location) {
        MyLocationItem item = new MyLocationItem(new GeoPoint(location.getLatitude(), location.getLongitude()));
        clearOverlayItems();
        addOverlayItem(item);
        for (OnMyLocationListener listener : new ArrayList<>(listeners)) {
            listener.onMyLocationChange(item);
        }
    }
}
