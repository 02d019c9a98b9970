package com.drarovex.rubato.client.event;

import com.drarovex.rubato.client.util.RubatoSide;

/**
 * Gestures the {@link RubatoGestureDetector} posts, by number of fingers (1F, 2F) and, for drags
 * and flicks, by the {@link RubatoSide} the finger moved towards.
 */
public enum RubatoGesture {
	/**
	 * The getters below build these names from parts. Renaming a constant, or changing how a
	 * RubatoSide prints, fails only at run time.
	 */
	TAP_1F, TAP_2F,
	DOUBLE_TAP_1F, DOUBLE_TAP_2F,
	/** A finger held still for the hold threshold. */
	HOLD_1F, HOLD_2F,
	/** A tap followed by a finger held still for the short-hold threshold. */
	TAP_AND_HOLD_1F, TAP_AND_HOLD_2F,
	DRAG_1F_TOP, DRAG_1F_BOTTOM, DRAG_1F_LEFT, DRAG_1F_RIGHT,
	DRAG_2F_TOP, DRAG_2F_BOTTOM, DRAG_2F_LEFT, DRAG_2F_RIGHT,
	/** A drag after a short hold. */
	HOLD_DRAG_1F_TOP, HOLD_DRAG_1F_BOTTOM, HOLD_DRAG_1F_LEFT, HOLD_DRAG_1F_RIGHT,
	HOLD_DRAG_2F_TOP, HOLD_DRAG_2F_BOTTOM, HOLD_DRAG_2F_LEFT, HOLD_DRAG_2F_RIGHT,
	/** A drag after a tap and hold. */
	TAP_HOLD_DRAG_1F_TOP, TAP_HOLD_DRAG_1F_BOTTOM, TAP_HOLD_DRAG_1F_LEFT, TAP_HOLD_DRAG_1F_RIGHT,
	TAP_HOLD_DRAG_2F_TOP, TAP_HOLD_DRAG_2F_BOTTOM, TAP_HOLD_DRAG_2F_LEFT, TAP_HOLD_DRAG_2F_RIGHT,
	FLICK_1F_TOP, FLICK_1F_BOTTOM, FLICK_1F_LEFT, FLICK_1F_RIGHT,
	FLICK_2F_TOP, FLICK_2F_BOTTOM, FLICK_2F_LEFT, FLICK_2F_RIGHT,
	PINCH_2F,
	SPREAD_2F;
	
	/*
	 * The getters below throw IllegalArgumentException (from valueOf) for a number of fingers
	 * without gestures; the detector catches it and cancels the gesture.
	 */
	
	public static RubatoGesture getTap(int fingers) {
		return valueOf("TAP_" + fingers + "F");
	}
	
	public static RubatoGesture getDoubleTap(int fingers) {
		return valueOf("DOUBLE_TAP_" + fingers + "F");
	}
	
	public static RubatoGesture getHold(int fingers) {
		return valueOf("HOLD_" + fingers + "F");
	}
	
	public static RubatoGesture getTapAndHold(int fingers) {
		return valueOf("TAP_AND_HOLD_" + fingers + "F");
	}
	
	public static RubatoGesture getDrag(int fingers, RubatoSide side) {
		// For example, 2 fingers and side TOP look up "DRAG_2F_TOP"; 0 or 3 fingers throw.
		return valueOf("DRAG_" + fingers + "F_" + side);
	}
	
	public static RubatoGesture getHoldDrag(int fingers, RubatoSide side) {
		return valueOf("HOLD_DRAG_" + fingers + "F_" + side);
	}
	
	public static RubatoGesture getTapHoldDrag(int fingers, RubatoSide side) {
		return valueOf("TAP_HOLD_DRAG_" + fingers + "F_" + side);
	}
	
	public static RubatoGesture getFlick(int fingers, RubatoSide side) {
		return valueOf("FLICK_" + fingers + "F_" + side);
	}
}
