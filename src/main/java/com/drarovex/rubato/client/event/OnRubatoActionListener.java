package com.drarovex.rubato.client.event;

import android.view.MotionEvent;

/**
 * Carries out {@link RubatoAction}s.
 */
public interface OnRubatoActionListener {
	/**
	 * Carries out an action.
	 * 
	 * @param action the action
	 * @param event the current motion-event
	 * @param x the raw x-coordinate where the action (gesture) started
	 * @param y the raw y-coordinate where the action (gesture) started
	 * @param args the action's arguments, see {@link RubatoAction}
	 * @throws UnsupportedRubatoActionException if the listener does not support the action
	 */
	void onRubatoAction(RubatoAction action, MotionEvent event, float x, float y, Object...args) throws UnsupportedRubatoActionException;
}
