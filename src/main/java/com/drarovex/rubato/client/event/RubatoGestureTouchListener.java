/*
 * Passes each touch and generic motion event first through a gesture detector and then to the
 * view's own touch handling. The detector is built from a gesture-to-action map and from
 * parameters scaled by the screen density. Feedback listeners are registered on that same map, so
 * detection and feedback share one mapping. An IllegalArgumentException during handling is logged,
 * and the event is then reported as not consumed.
 */
package com.drarovex.rubato.client.event;

import android.view.MotionEvent;
import android.view.View;

import com.drarovex.rubato.client.insession.RubatoActionAdapter;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

/**
 * Local gesture touch listener.
 */
public final class RubatoGestureTouchListener
	implements RubatoOnTouchListenerFactory.RubatoOnTouchListener {
	
	// internal
	private final RubatoAbstractGestureMap mapping;
	private final RubatoGestureParameters params;
	private final RubatoGestureDetector theGestureDetector;
	
	/**
	 * Constructor.
	 */
	RubatoGestureTouchListener() {
		// Without a given map, detected gestures are mapped onto a new RubatoActionAdapter, which
		// carries out the resulting actions.
		this(RubatoAbstractGestureMap.createInstance(new RubatoActionAdapter()));
	}
	
	/**
	 * Constructor.
	 * 
	 * @param mapping the gesture/action mapping
	 */
	public RubatoGestureTouchListener(RubatoAbstractGestureMap mapping) {
		this.mapping = mapping;
		this.params = new RubatoGestureParameters(RubatoUtility.getScreenDensity());
		this.theGestureDetector = new RubatoGestureDetector(mapping, params);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// The detector sees every event before the view does; the view's onTouchEvent then
			// decides whether the event counts as consumed, and with no view the event always
			// counts as consumed.
			theGestureDetector.onMotion(event);
			if (v != null) {
				return v.onTouchEvent(event);
			} else {
				return true;
			}
		} catch (IllegalArgumentException e) {
			RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		try {
			theGestureDetector.onMotion(event);
			if (v != null) {
				return v.onTouchEvent(event);
			} else {
				return true;
			}
		} catch (IllegalArgumentException e) {
			RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns the gesture parameters.
	 * 
	 * @return the parameters
	 */
	public RubatoGestureParameters getParameters() {
		return params;
	}
	
	/**
	 * Returns the gesture/action mapping.
	 * 
	 * @return the mapping
	 */
	public RubatoAbstractGestureMap getMapping() {
		return mapping;
	}

	@Override
	public void addRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		mapping.addRubatoFeedbackListener(listener);
	}

	@Override
	public void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		mapping.removeRubatoFeedbackListener(listener);
	}
}
