/*
 * Carries a screen point with keyboard requests (toggle, show, hide) and with caret moves, using
 * NaN where no point applies. Equality adds an exact comparison of the point to the base check on
 * id and type.
 */
package com.drarovex.rubato.client.bus;

/**
 * Event signaling that the on-screen keyboard should be toggled, shown or
 * hidden, or that the caret has moved
 * 
 */
public final class RubatoKeyboardBusEvent extends RubatoBusEvent {
	
	private final float x, y;

	private RubatoKeyboardBusEvent(float x, float y, Type type) {
		super(type);
		this.x = x;
		this.y = y;
	}

	public float getY() {
		return y;
	}
	
	public float getX() {
		return x;
	}

	@Override
	public String toString() {
		return "RubatoKeyboardBusEvent [" + getInfo() + ", x=" + x + ", y=" + y + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// floatToIntBits gives NaN a single bit pattern, so NaN coordinates hash and compare as
		// equal, which the == operator would not do.
		result = prime * result + Float.floatToIntBits(x);
		result = prime * result + Float.floatToIntBits(y);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals already handles null and a class mismatch, and it compares id and type.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RubatoKeyboardBusEvent other = (RubatoKeyboardBusEvent) obj;
		if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
			return false;
		if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
			return false;
		return true;
	}


	public static RubatoKeyboardBusEvent createToggleEvent() {
		// The toggle without arguments uses (1, 1) rather than NaN, so it still carries a real
		// point.
		return createToggleEvent(1, 1);
	}
	
	public static RubatoKeyboardBusEvent createToggleEvent(float caretX, float caretY) {
		return new RubatoKeyboardBusEvent(caretX, caretY, Type.KEYBOARD_TOGGLE);
	}
	
	public static RubatoKeyboardBusEvent createHideEvent() {
		// Hide never has a point, so both coordinates are NaN.
		return new RubatoKeyboardBusEvent(Float.NaN, Float.NaN, Type.KEYBOARD_HIDE);
	}
	
	public static RubatoKeyboardBusEvent createShowEvent() {
		return createShowEvent(Float.NaN, Float.NaN);
	}
	
	public static RubatoKeyboardBusEvent createShowEvent(float x, float y) {
		return new RubatoKeyboardBusEvent(x, y, Type.KEYBOARD_SHOW);
	}
	
	public static RubatoKeyboardBusEvent createCaretUpdateEvent(float x, float y) {
		return new RubatoKeyboardBusEvent(x, y, Type.UPDATE_CARET);
	}
}
