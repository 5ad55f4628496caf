// Stand-in for the Yandex MapKit downloader (MapController.getDownloader()): only the reverse
// geocoder. It names a point through android.location.Geocoder when the device has one, else it
// names it "lat, lng", and answers the listener on the UI thread.
package ru.yandex.yandexmapkit.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Downloader {

    private static Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "geocoder");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Downloader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Test hook: the executor the lookups run on (e.g. Runnable::run to look up on the calling
     * thread). The answer is always posted to the main looper.
     */
    public static void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    public void getGeoCode(final GeoCodeListener listener, final GeoPoint geoPoint) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GeoCode geoCode = new GeoCode(findName(geoPoint), geoPoint);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinishGeoCode(geoCode);
                    }
                });
            }
        });
    }

    private String findName(GeoPoint geoPoint) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(geoPoint.getLat(), geoPoint.getLon(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (address.getMaxAddressLineIndex() >= 0) {
                        return address.getAddressLine(0);
                    }
                    if (address.getLocality() != null) {
                        return address.getLocality();
                    }
                }
            } catch (IOException e) {
                Log.d("yandexmapkit", "geocoder: " + e);
            }
        }
        return String.format(Locale.US, "%.6f, %.6f", geoPoint.getLat(), geoPoint.getLon());
    }
}
