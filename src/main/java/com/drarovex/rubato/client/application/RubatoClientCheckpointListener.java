/*
 * Logs INFO_GENERIC checkpoint messages from the event bus at verbose level, prefixed with a
 * wall-clock timestamp in milliseconds. Every other event type is reported as unhandled by
 * returning false.
 */
package com.drarovex.rubato.client.application;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.util.RubatoLog;

class RubatoClientCheckpointListener implements RubatoBusEventListener {
    @Override
    public boolean onBusEvent(RubatoBusEvent event) {
        boolean handled = true;
        switch (event.getType()) {
            case INFO_GENERIC:
                // The cast relies on INFO_GENERIC events being RubatoCheckpointBusEvent instances.
                RubatoLog.v(getClass().getSimpleName(), "[t=" + System.currentTimeMillis() + "] " + ((RubatoCheckpointBusEvent) event).getMessage());
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
