/*
 * Logs statistics from the event bus. INFO_STATISTICS messages are written with a wall-clock
 * timestamp. INFO_SESSION_STATS triggers a block of session figures read from the core utility
 * singleton. Each figure is queried in its own try block, so one that throws RubatoCoreException
 * is left out silently while the rest are still logged. Other event types return false.
 */
package com.drarovex.rubato.client.application;

import com.drarovex.pcoip.core.client.SessionStatDataType;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.insession.RubatoCoreException;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.util.RubatoLog;

class RubatoClientStatisticsListener implements RubatoBusEventListener {
    @Override
    public boolean onBusEvent(RubatoBusEvent event) {
        boolean handled = true;
        switch (event.getType()) {
            case INFO_STATISTICS:
                // The cast relies on INFO_STATISTICS events being RubatoCheckpointBusEvent
                // instances.
                RubatoLog.v(getClass().getSimpleName(), "[t=" + System.currentTimeMillis() + "] " + ((RubatoCheckpointBusEvent) event).getMessage());
                break;
            case INFO_SESSION_STATS:
                // The figures are read from the core utility when the event arrives; the event
                // itself carries no data for them.
                logSessionStats();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private void logSessionStats() {
        // The label padding in the lines below lines the values up in a single column.
        RubatoLog.i(getClass().getSimpleName(), "========== Session Statistics ==========");

        RubatoCoreUtility cu = RubatoCoreUtility.getInstance();

        // Session establishment time
        try {
            int stat = cu.getSessionStats(SessionStatDataType.SESSION_ESTABLISHMENT_MS);
            RubatoLog.i(getClass().getSimpleName(), "Session establishment took: " + stat + "ms");
        } catch (RubatoCoreException e) {
        }

        // First-image-data to receive time
        try {
            int stat = cu.getSessionStats(SessionStatDataType.FIRST_IMAGE_DATA_MS);
            RubatoLog.i(getClass().getSimpleName(), "First image data took:      " + stat + "ms");
        } catch (RubatoCoreException e) {
        }

        // RTT (ping-ack) time
        try {
            int stat = cu.getSessionStats(SessionStatDataType.RTT_MS);
            RubatoLog.i(getClass().getSimpleName(), "RTT:                        " + stat + "ms");
        } catch (RubatoCoreException e) {
        }

        // Packets received
        try {
            int stat = cu.getSessionStats(SessionStatDataType.PACKETS_RECEIVED);
            RubatoLog.i(getClass().getSimpleName(), "Packets received:           " + stat);
        } catch (RubatoCoreException e) {
        }

        // Packets lost
        try {
            int stat = cu.getSessionStats(SessionStatDataType.PACKETS_LOST);
            RubatoLog.i(getClass().getSimpleName(), "Packets lost:               " + stat);
        } catch (RubatoCoreException e) {
        }

        // Session resumed
        try {
            int stat = cu.getSessionStats(SessionStatDataType.SESSION_RESUMED);
            RubatoLog.i(getClass().getSimpleName(), "Session resumed:            " + stat + " time(s)");
        } catch (RubatoCoreException e) {
        }

        // Session-resume failed
        try {
            // Logged as a boolean: a count above zero prints true, and zero or less prints false.
            boolean stat = cu.getSessionStats(SessionStatDataType.SESSION_RESUME_FAILED) > 0;
            RubatoLog.i(getClass().getSimpleName(), "Session resume failed:      "  + stat);

        } catch (RubatoCoreException e) {
        }
    }
}
