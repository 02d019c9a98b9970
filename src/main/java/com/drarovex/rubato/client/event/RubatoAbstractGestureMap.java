package com.drarovex.rubato.client.event;

import android.view.MotionEvent;

import com.drarovex.rubato.client.util.RubatoLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gesture/action mapping: turns posted gestures into actions for an {@link OnRubatoActionListener}
 * and hands posted feedback to its {@link OnRubatoFeedbackListener}s. Gestures and feedback are
 * posted from the detector's caller and from its pool threads.
 */
public abstract class RubatoAbstractGestureMap {
	
	// internal
	private final OnRubatoActionListener theActionListener;
	/**
	 * Copy-on-write lets listeners be added or removed from any thread while postRubatoFeedback
	 * iterates, with no lock and no ConcurrentModificationException.
	 */
	private final List<OnRubatoFeedbackListener> feedbackListeners = new CopyOnWriteArrayList<OnRubatoFeedbackListener>();
	
	/**
	 * Constructor.
	 * 
	 * @param listener the listener that carries out the actions
	 */
	protected RubatoAbstractGestureMap(OnRubatoActionListener listener) {
		this.theActionListener = listener;
	}
	
	/**
	 * Creates the default mapping.
	 * 
	 * @param listener the listener that carries out the actions
	 * @return the mapping
	 */
	public static RubatoAbstractGestureMap createInstance(OnRubatoActionListener listener) {
		return new RubatoDefaultGestureMap(listener);
	}
	
	/**
	 * Returns the action of a gesture.
	 * 
	 * @param gesture the gesture
	 * @return the action
	 * @throws UnsupportedRubatoGestureException if the gesture has no action
	 */
	protected abstract RubatoAction getRubatoAction(RubatoGesture gesture) throws UnsupportedRubatoGestureException;
	
	/**
	 * Carries out the action of a gesture; a gesture without action is logged and ignored. The
	 * arguments go to the action unchanged.
	 * 
	 * @param gesture the gesture
	 * @param event the current motion-event
	 * @param x the raw x-coordinate where the gesture started
	 * @param y the raw y-coordinate where the gesture started
	 * @param args the gesture's arguments
	 */
	public void postRubatoGesture(RubatoGesture gesture, MotionEvent event, float x, float y, Object...args) {
		try {
			// Only the lookup's UnsupportedRubatoGestureException is caught here. postRubatoAction
			// catches the listener's unsupported action itself, so neither exception reaches the
			// poster.
			postRubatoAction(getRubatoAction(gesture), event, x, y, args);
		} catch (UnsupportedRubatoGestureException e) {
			RubatoLog.w(getClass().getSimpleName(), "Unsupported gesture: "+e.getMessage());
		}
	}
	
	/**
	 * Carries out an action; an action the listener does not support is logged and ignored.
	 * 
	 * @param action the action
	 * @param event the current motion-event
	 * @param x the raw x-coordinate where the action started
	 * @param y the raw y-coordinate where the action started
	 * @param args the action's arguments
	 */
	public void postRubatoAction(RubatoAction action, MotionEvent event, float x, float y, Object...args) {
		try {
			theActionListener.onRubatoAction(action, event, x, y, args);
		} catch (UnsupportedRubatoActionException e) {
			// An unsupported action is logged with its stack trace and dropped. Any other
			// exception from the listener propagates to the poster.
			RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Hands feedback to all feedback listeners.
	 * 
	 * @param feedback the feedback
	 */
	public void postRubatoFeedback(RubatoFeedback feedback) {
		// The loop walks a snapshot, so a listener added or removed meanwhile counts from the next
		// post on. A listener that throws stops the loop, and the rest get nothing.
		for (OnRubatoFeedbackListener listener : feedbackListeners) {
			listener.onRubatoFeedback(feedback);
		}
	}
	
	public void addRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		feedbackListeners.add(listener);
	}
	
	public void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		feedbackListeners.remove(listener);
	}
	
	/**
	 * The default mapping. One finger: tap is a left click, double tap a double click, hold a
	 * right click, hold-drag a left-button drag (the detector releases the button when the finger
	 * lifts), tap-and-hold shows the magnifier and the following drag moves it, drag and flick
	 * scroll. Two fingers: double tap toggles the soft keyboard, pinch and spread zoom, drag pans.
	 */
	private static final class RubatoDefaultGestureMap extends RubatoAbstractGestureMap {
		
		RubatoDefaultGestureMap(OnRubatoActionListener listener) {
			super(listener);
		}
		
		@Override
		protected RubatoAction getRubatoAction(RubatoGesture gesture) throws UnsupportedRubatoGestureException {
			// Gestures not listed fall to the default and throw, which postRubatoGesture logs and
			// drops. These are the two-finger tap, hold, tap-and-hold, hold-drag, tap-hold-drag
			// and flick.
			switch (gesture) {
			case TAP_1F:
				return RubatoAction.MOUSE_LEFT_BUTTON_CLICK;
			case DOUBLE_TAP_1F:
				return RubatoAction.MOUSE_LEFT_BUTTON_DOUBLE_CLICK;
			case HOLD_1F:
				return RubatoAction.MOUSE_RIGHT_BUTTON_CLICK;
			case HOLD_DRAG_1F_TOP:
			case HOLD_DRAG_1F_BOTTOM:
			case HOLD_DRAG_1F_LEFT:
			case HOLD_DRAG_1F_RIGHT:
				// Every event of a hold-drag posts a button down; a down repeated while the button
				// is held drags.
				return RubatoAction.MOUSE_LEFT_BUTTON_DOWN;
			case TAP_AND_HOLD_1F:
				return RubatoAction.TURN_ON_MAGNIFICATION;
			case TAP_HOLD_DRAG_1F_TOP:
			case TAP_HOLD_DRAG_1F_BOTTOM:
			case TAP_HOLD_DRAG_1F_LEFT:
			case TAP_HOLD_DRAG_1F_RIGHT:
				return RubatoAction.MOVE_MAGNIFICATION;
			// drag and flick arguments are the x and y steps the scroll actions expect
			case DRAG_1F_TOP:
			case FLICK_1F_TOP:
				return RubatoAction.SCROLL_UP;
			case DRAG_1F_BOTTOM:
			case FLICK_1F_BOTTOM:
				return RubatoAction.SCROLL_DOWN;
			case DRAG_1F_LEFT:
			case FLICK_1F_LEFT:
				return RubatoAction.SCROLL_LEFT;
			case DRAG_1F_RIGHT:
			case FLICK_1F_RIGHT:
				return RubatoAction.SCROLL_RIGHT;
			case DOUBLE_TAP_2F:
				return RubatoAction.TOGGLE_SOFT_KEYBOARD;
			case PINCH_2F:
				return RubatoAction.LOCAL_ZOOM_OUT;
			case SPREAD_2F:
				return RubatoAction.LOCAL_ZOOM_IN;
			case DRAG_2F_TOP:
			case DRAG_2F_BOTTOM:
			case DRAG_2F_LEFT:
			case DRAG_2F_RIGHT:
				return RubatoAction.PAN;
			default:
				throw new UnsupportedRubatoGestureException(gesture);
			}
		}
	}
}
