// Stand-in for Google Analytics' Tracker: send() only writes the hit to the log; nothing leaves
// the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("analytics", trackingId + " " + hit);
    }
}
