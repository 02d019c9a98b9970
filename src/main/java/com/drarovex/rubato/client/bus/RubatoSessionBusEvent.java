/*
 * A session event identified by its type alone; the constructor accepts only the eight connection
 * and pause or resume types and throws IllegalArgumentException for any other.
 */
package com.drarovex.rubato.client.bus;

public final class RubatoSessionBusEvent extends RubatoBusEvent {

	private static boolean validateType(Type type) {
		switch (type){
		case SESSION_CONNECTED:
		case SESSION_DISCONNECTED:
		case SESSION_CONGESTED:
		case SESSION_RECONNECTING:		
		case PAUSE_SESSION:
		case RESUME_SESSION:
		case SESSION_PAUSED:
		case SESSION_RESUMED:
			return true;
		default:
			return false;
		}
	}
	public RubatoSessionBusEvent(Type type) {
		super(type);
		if (!validateType(type)) {
			throw new IllegalArgumentException("Unsupported session bus event type");
		}
	}
}
