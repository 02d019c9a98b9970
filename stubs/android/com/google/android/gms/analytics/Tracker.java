// Stand-in for Play services' analytics Tracker (not served here): logs each hit it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only logs here; Play services' queues the hit for dispatch.
     */
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "Hit for " + trackingId + ": " + hit);
    }
}
