package com.drarovex.rubato.client.event;

/**
 * Feedback the gesture detection asks the user interface to give.
 */
public enum RubatoFeedback {
	/** A short vibration, e.g. when a finger has been held long enough to start a hold-drag. */
	VIBRATE;
}
