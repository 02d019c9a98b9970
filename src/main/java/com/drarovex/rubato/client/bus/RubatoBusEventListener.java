/*
 * Callback the bus runs on its dispatch thread; it returns true when it handled the event.
 */
package com.drarovex.rubato.client.bus;

public interface RubatoBusEventListener {
	boolean onBusEvent(RubatoBusEvent event);
}
