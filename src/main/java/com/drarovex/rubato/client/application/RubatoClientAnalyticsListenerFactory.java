/*
 * Chooses the analytics listener for the event bus. createInstance tries to build a Google
 * Analytics listener; if construction throws, it logs the error and returns a listener that sends
 * nothing. Both listeners claim INFO_ANALYTICS events. The Google listener turns each such event
 * into an event hit with category, action and label, and sends it through the one tracker it
 * creates at construction.
 */
package com.drarovex.rubato.client.application;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.util.RubatoLog;

import java.util.Map;

abstract class RubatoClientAnalyticsListenerFactory implements RubatoBusEventListener {
    /**
     * Return the appropriate analytics listener based on the environment.
     */
    public static RubatoBusEventListener createInstance(Context context) {
        // Any exception here, checked or not, falls back to the do-nothing listener, so callers
        // always get a non-null listener.
        try {
            return new RubatoGoogleAnalyticsListener(context);
        } catch (Exception e) {
            RubatoLog.e(RubatoClientAnalyticsListenerFactory.class.getSimpleName(), e.getMessage(), e);
            return new RubatoDummyAnalyticsListener();
        }
    }

    // Do nothing except indicate the event is "handled"
    private static class RubatoDummyAnalyticsListener implements RubatoBusEventListener {
        @Override
        public boolean onBusEvent(RubatoBusEvent event) {
            // Returns true for analytics events only, so they count as handled even though nothing
            // is sent.
            return event.getType() == RubatoBusEvent.Type.INFO_ANALYTICS;
        }
    }

    /**
     * Google Analytics
     */
    private static class RubatoGoogleAnalyticsListener implements RubatoBusEventListener {
        private static final String TRACKER_ID = "UA-XXXXXXXX-X";

        // The interval that the GAnalytics request is dispatched (in seconds).
        private static int DISPATCH_INTERVAL_SEC = 10;

        private final Tracker theTracker;

        private RubatoGoogleAnalyticsListener(Context context) {
            // Check for Google Play Services APK
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // A missing or unusable Play Services install is only logged, and setup still
            // continues.
            if (result != ConnectionResult.SUCCESS) {
                RubatoLog.i(getClass().getSimpleName(), "Google Play Services are not available!  Analytics may not work.");
            }

            // Create & configure the Google-Analytics instance
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            // Hits are dispatched locally every DISPATCH_INTERVAL_SEC seconds, here 10.
            analytics.setLocalDispatchPeriod(DISPATCH_INTERVAL_SEC);

            // Every hit from this listener goes through this single tracker.
            theTracker = analytics.newTracker(TRACKER_ID);
        }

        private Map<String, String> buildEvent(String category, String action, String label, String value) {
            final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            // The value is optional. When it is given, it must parse as a long (for example "42"),
            // or Long.parseLong throws NumberFormatException.
            if (value != null) {
                builder.setValue(Long.parseLong(value));
            }
            return builder.build();
        }

        private void postEvent(String category, String action, String label) {
            // Always passes a null value, so hits sent from the bus carry no event value.
            theTracker.send(buildEvent(category, action, label, null));
        }

        @Override
        public boolean onBusEvent(RubatoBusEvent event) {
            boolean handled = true;
            switch (event.getType()) {
                case INFO_ANALYTICS:
                    // The cast assumes every INFO_ANALYTICS event is a RubatoAnalyticsBusEvent.
                    // Other types fall to default and return false.
                    final RubatoCheckpointBusEvent.RubatoAnalyticsBusEvent e = (RubatoCheckpointBusEvent.RubatoAnalyticsBusEvent) event;
                    postEvent(e.getCategory(), e.getAction(), e.getLabel());
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    }
}
