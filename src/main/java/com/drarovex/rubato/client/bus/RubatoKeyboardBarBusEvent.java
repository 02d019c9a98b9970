/*
 * Reports that the keyboard toolbar was shown or hidden, along with its height. The constructor is
 * private, so the two static factories fix the only types this event takes.
 */
package com.drarovex.rubato.client.bus;

/**
 * Event for tracking the visibility of the keyboard toolbar
 * 
 */
public final class RubatoKeyboardBarBusEvent extends RubatoBusEvent {
	
	private final int keyboardBarHeight;
	
	private RubatoKeyboardBarBusEvent(int keyboardBarHeight, Type type) {
		super(type);
		this.keyboardBarHeight = keyboardBarHeight;
	}

	public int getKeyboardBarHeight() {
		return keyboardBarHeight;
	}
	
	public static RubatoKeyboardBarBusEvent createShownEvent(int keyboardBarHeight) {
		return new RubatoKeyboardBarBusEvent(keyboardBarHeight, Type.KEYBOARD_BAR_SHOWN);
	}
	
	public static RubatoKeyboardBarBusEvent createHiddenEvent(int keyboardBarHeight) {
		return new RubatoKeyboardBarBusEvent(keyboardBarHeight, Type.KEYBOARD_BAR_HIDDEN);
	}
}
