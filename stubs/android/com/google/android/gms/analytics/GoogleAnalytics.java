// Stand-in for Play services' GoogleAnalytics (not served here): hands out a logger and trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Hits are logged as they are sent, so the period is only logged.
     */
    public void setLocalDispatchPeriod(int seconds) {
        Log.v("GoogleAnalytics", "Dispatch period: " + seconds + "s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
