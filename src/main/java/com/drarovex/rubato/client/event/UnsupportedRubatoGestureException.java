package com.drarovex.rubato.client.event;

/**
 * Checked exception carrying the unhandled gesture's text as its message.
 */
public class UnsupportedRubatoGestureException extends Exception {
	public UnsupportedRubatoGestureException(RubatoGesture gesture) {
		super(gesture.toString());
	}
}
