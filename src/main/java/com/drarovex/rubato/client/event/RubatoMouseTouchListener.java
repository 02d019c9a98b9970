/*
 * Turns mouse and single-finger input into actions handled by a RubatoActionAdapter. Mouse touches
 * become button-down, drag and button-up actions, while finger drags, wheel scrolls and hover
 * moves become scroll or hover actions. Both paths share the last recorded start point (x0, y0),
 * which is passed on as the action origin. They also share the button held at the last mouse
 * press, so a press must be seen before its moves and release can map to the right button.
 * Feedback listeners are accepted but ignored.
 */
package com.drarovex.rubato.client.event;

import android.view.MotionEvent;
import android.view.View;

import com.drarovex.rubato.client.insession.RubatoActionAdapter;
import com.drarovex.rubato.client.util.RubatoLog;

import java.util.Arrays;

/**
 * Mouse touch event handler. This is used for local event processing only.
 */
final class RubatoMouseTouchListener
	implements RubatoOnTouchListenerFactory.RubatoOnTouchListener {
	
	// internal
	private float x0, y0;
	/**
	 * Button state captured at ACTION_DOWN, so that MOVE and UP events map to the pressed button
	 * rather than to the button state they carry themselves.
	 */
	private int button;
	
	private final OnRubatoActionListener theActionListener = new RubatoActionAdapter();
	
	/**
	 * Constructor.
	 */
	RubatoMouseTouchListener() {
	}
	
	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		// Only mouse generic motions, such as wheel and hover, are handled; other tool types are
		// logged and left unconsumed.
		if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
			try {
				return processWheelEvent(event);
			} catch (UnsupportedRubatoActionException e) {
				RubatoLog.e(RubatoMouseTouchListener.class.getSimpleName(), e.getMessage(), e);
				return false;
			}
		} else {
			RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported generic motion-event: "+event);
			return false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The first pointer's tool type decides the path: mouse touches are button events and
		// finger touches are scroll drags.
		switch (event.getToolType(0)) {
		case MotionEvent.TOOL_TYPE_MOUSE:
			try {
				return processButtonEvent(event);
			} catch (UnsupportedRubatoActionException e) {
				RubatoLog.e(RubatoMouseTouchListener.class.getSimpleName(), e.getMessage(), e);
				return false;
			}
		case MotionEvent.TOOL_TYPE_FINGER:
			try {
				return processWheelEvent(event);
			} catch (UnsupportedRubatoActionException e) {
				RubatoLog.e(RubatoMouseTouchListener.class.getSimpleName(), e.getMessage(), e);
				return false;
			}
		default:
			RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported onTouch motion-event: "+event);
			return false;
		}

	}
	
	private boolean processButtonEvent(MotionEvent event) throws UnsupportedRubatoActionException {
		final RubatoAction action;
		// check for an actual click or drag event
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.button = event.getButtonState();
			this.x0 = event.getRawX();
			this.y0 = event.getRawY();
		// ACTION_DOWN falls through to here after recording the button and origin, so the press
		// and each later move both send a button-down action. A button state matching no single
		// case, such as zero or two buttons at once, is logged and left unconsumed.
		case MotionEvent.ACTION_MOVE:
			switch (this.button) {
			case MotionEvent.BUTTON_PRIMARY:
				action = RubatoAction.MOUSE_LEFT_BUTTON_DOWN;
				break;
			case MotionEvent.BUTTON_TERTIARY:
				action = RubatoAction.MOUSE_MIDDLE_BUTTON_DOWN;
				break;
			case MotionEvent.BUTTON_SECONDARY:
				action = RubatoAction.MOUSE_RIGHT_BUTTON_DOWN;
				break;
			default:
				RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported button: "+this.button);
				return false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			action = null;
			break;
		case MotionEvent.ACTION_UP:
			switch (this.button) {
			case MotionEvent.BUTTON_PRIMARY:
				action = RubatoAction.MOUSE_LEFT_BUTTON_UP;
				break;
			case MotionEvent.BUTTON_TERTIARY:
				action = RubatoAction.MOUSE_MIDDLE_BUTTON_UP;
				break;
			case MotionEvent.BUTTON_SECONDARY:
				action = RubatoAction.MOUSE_RIGHT_BUTTON_UP;
				break;
			default:
				RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported button: "+this.button);
				return false;
			}
			break;
		default:
			RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported click-event: "+event);
			return false;
		}
		// dispatch click or drag event (nothing is dispatched on CANCEL)
		if (action != null) {
			try {
				theActionListener.onRubatoAction(action, event, x0, y0);
			} catch (IllegalArgumentException e) {
				RubatoLog.e(this.getClass().getSimpleName(), e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	
	private boolean processWheelEvent(MotionEvent event) throws UnsupportedRubatoActionException {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.x0 = event.getRawX();
			this.y0 = event.getRawY();
			return true;
		case MotionEvent.ACTION_UP:
			return true;
		case MotionEvent.ACTION_MOVE:
			// dy is measured from the DOWN point, which MOVE never updates. Every move below the
			// start sends one step of -10 and every other move sends one step of 10; e.g. starting
			// at y=300, moves to 320 and then 310 both scroll down.
			final float dy = event.getRawY() - y0;
			if (dy > 0) {
				// The steps go in the second argument slot, which is where the adapter reads
				// vertical scroll values.
				theActionListener.onRubatoAction(RubatoAction.SCROLL_DOWN, event, x0, y0, null, new float[]{-10f});
			} else {
				theActionListener.onRubatoAction(RubatoAction.SCROLL_UP, event, x0, y0, null, new float[]{10f});
			}
			return true;
		case MotionEvent.ACTION_SCROLL:
			final float value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			// One step per started wheel notch, rounded up either way: 2.3 gives 3 steps, -0.4
			// gives 1; a value of 0 gives no steps and scrolls up with an empty array.
			final float[] param = new float[(int) Math.ceil(Math.abs(value))];
			Arrays.fill(param, (value > 0) ? -10f : 10f);
			theActionListener.onRubatoAction((value > 0) ? RubatoAction.SCROLL_DOWN : RubatoAction.SCROLL_UP, event, x0, y0, null, param);
			return true;
		case MotionEvent.ACTION_HOVER_MOVE:
			// Hover moves refresh the origin, so a later wheel scroll is sent at the last hovered
			// point.
			x0 = event.getRawX();
			y0 = event.getRawY();
			theActionListener.onRubatoAction(RubatoAction.MOUSE_HOVER_MOVE, event, x0, y0, null, new float[]{10f});
			return true;
		default:
			RubatoLog.w(RubatoMouseTouchListener.class.getSimpleName(), "Unsupported wheel-event: "+event);
			return false;
		}
	}

	@Override
	public void addRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		// no feedback
	}

	@Override
	public void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		// no feedback
	}
}
