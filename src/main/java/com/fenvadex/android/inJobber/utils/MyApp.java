package com.fenvadex.android.inJobber.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The application: the application context, one Volley queue, the image loader, analytics and
 * the currency of the user's country. Everything shared is static, so a second MyApp object (see
 * onCreate(Context)) works on the same state.
 */
public class MyApp extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    private static MyApp instance;
    private static Context appContext;
    private static RequestQueue requestQueue;
    private static Tracker tracker;

    /**
     * Currency suffix of the user's country, tenge until setCURRENCY is called.
     */
    public static String CURRENCY = "тг";

    /**
     * True in debug builds (FLAG_DEBUGGABLE); set by onCreate(Context).
     */
    public static boolean DEBUGGABLE = false;

    /**
     * Avatars: the corner radius is larger than any avatar, so square pictures come out round.
     */
    public static DisplayImageOptions roundedImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.ic_male_fill_circle)
            .showImageOnFail(R.drawable.ic_male_fill_circle)
            .displayer(new RoundedBitmapDisplayer(1000))
            .build();

    /**
     * Puts the default avatar into the view when loading fails or gives no bitmap.
     */
    public static ImageLoadingListener imgProfileListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (loadedImage == null) ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
        }
    };

    public MyApp() {
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        onCreate(this);
    }

    /**
     * Called by screens before their first request. It only fills the shared state from the
     * given context and keeps whatever already exists, so it can run any number of times.
     */
    public void onCreate(Context context) {
        appContext = context.getApplicationContext();
        DEBUGGABLE = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(appContext)
                    .defaultDisplayImageOptions(roundedImageOptions)
                    .build());
        }
        getRequestQueue();
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }

    public static void addRequest(Request<?> request) {
        getRequestQueue().add(request);
    }

    public static String getCURRENCY() {
        return CURRENCY;
    }

    /**
     * 81 Kazakhstan, 82 Russia, 88 Ukraine, 89 Belarus, 90 Kyrgyzstan, 91 Uzbekistan; any other
     * id gets tenge, as the map screen treats unknown countries as Kazakhstan.
     */
    public static void setCURRENCY(int countryId) {
        switch (countryId) {
            case 82:
                CURRENCY = "руб";
                break;
            case 88:
                CURRENCY = "грн";
                break;
            case 89:
                CURRENCY = "бел.руб";
                break;
            case 90:
                CURRENCY = "сом";
                break;
            case 91:
                CURRENCY = "сум";
                break;
            default:
                CURRENCY = "тг";
                break;
        }
    }

    /**
     * Hex MD5 of the text, used to tell whether a polled answer changed.
     */
    public static String md5Encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * The device id, or "NOT_HAVE_PERMISSION" while READ_PHONE_STATE is not granted. Android 10
     * and later give apps no device id; then the answer is "".
     */
    public String getPhoneImei() {
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "NOT_HAVE_PERMISSION";
        }
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        return imei != null ? imei : "";
    }

    /**
     * The preferences file of the saved user, the same one UserController uses.
     */
    public SharedPreferences getSharedPre() {
        return UserController.getInstance().getSharePre();
    }

    public void trackEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    private static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(appContext).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
