package com.drarovex.rubato.client.event;

import com.drarovex.rubato.client.util.RubatoConstants;

/**
 * Thresholds of the gesture detection: times in ms, distances in pixels (dp scaled by the screen
 * density).
 */
public final class RubatoGestureParameters {
	
	// A tap is a down and up within this time.
	private static final long TAP_THRESHOLD_MS = 250;
	// Longest gap from the first tap's up to the second tap's down.
	private static final long DOUBLE_TAP_THRESHOLD_MS = 300;
	// A finger held still this long vibrates and may start a hold-drag. It must exceed a double
	// tap's first down to second down, or the first tap is posted before the second comes.
	private static final long SHORT_HOLD_THRESHOLD_MS = 500;
	// A finger held still this long is a hold.
	private static final long HOLD_THRESHOLD_MS = 1000;
	// Movement released before this time is a flick, movement from this time on a drag.
	private static final long FLICK_THRESHOLD_MS = 200;
	// Change of the two fingers' spread, in dp, that makes a pinch or spread.
	private static final float PINCH_OR_SPREAD_THRESHOLD_DP = 20f;
	// Travel, in dp, that makes a flick.
	private static final float FLICK_THRESHOLD_DP = 50f;
	
	// internal
	private final float moveThresholdDistance;
	private final float pinchOrSpreadThresholdDistance;
	private final float flickThresholdDistance;
	
	/**
	 * Constructor.
	 * 
	 * @param density the screen density the distances are scaled by
	 */
	public RubatoGestureParameters(float density) {
		// A touch may move by the scroll tolerance and still be a tap.
		this.moveThresholdDistance = RubatoConstants.SCROLL_TOLERANCE * density;
		// For example, density 2 gives 40 px for a pinch or spread and 100 px for a flick.
		this.pinchOrSpreadThresholdDistance = PINCH_OR_SPREAD_THRESHOLD_DP * density;
		this.flickThresholdDistance = FLICK_THRESHOLD_DP * density;
	}
	
	public long getTapThresholdMs() {
		// The times are constants shared by every instance; only the distances depend on the
		// density.
		return TAP_THRESHOLD_MS;
	}
	
	public long getDoubleTapThresholdMs() {
		return DOUBLE_TAP_THRESHOLD_MS;
	}
	
	public long getShortHoldThresholdMs() {
		return SHORT_HOLD_THRESHOLD_MS;
	}
	
	public long getHoldThresholdMs() {
		return HOLD_THRESHOLD_MS;
	}
	
	public long getFlickThresholdMs() {
		return FLICK_THRESHOLD_MS;
	}
	
	/**
	 * @return the least travel, in pixels, that counts as motion; also the step of a flick
	 */
	public float getMoveThresholdDistance() {
		return moveThresholdDistance;
	}
	
	public float getPinchOrSpreadThresholdDistance() {
		return pinchOrSpreadThresholdDistance;
	}
	
	public float getFlickThresholdDistance() {
		return flickThresholdDistance;
	}
}
