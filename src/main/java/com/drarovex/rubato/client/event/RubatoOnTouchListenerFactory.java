package com.drarovex.rubato.client.event;

import android.view.MotionEvent;
import android.view.View;

import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoUtility;

/**
 * Onscreen OnTouchListener factory.
 */
public final class RubatoOnTouchListenerFactory {

	/**
	 * Onscreen OnTouchListener that supports adding and removing of feedback listeners.
	 */
	public static interface RubatoOnTouchListener extends View.OnTouchListener, View.OnGenericMotionListener {
		/**
		 * Adds a feedback target to the listener.
		 * 
		 * @param listener the feedback target
		 */
		void addRubatoFeedbackListener(OnRubatoFeedbackListener listener);
		/**
		 * Removes a feedback target from the listener.
		 * 
		 * @param listener the feedback target
		 */
		void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener);
	}
	
	// internal
	private static final RubatoOnTouchListener MOUSE_LISTENER = new RubatoMouseTouchListener();
	/**
	 * Listeners are shared singletons, so their state carries across views.
	 */
	private static final RubatoOnTouchListener GESTURE_LISTENER = new RubatoGestureTouchListener();
	private static final RubatoOnTouchListener TOUCH_LISTENER = new RubatoRemoteTouchListener();
	/**
	 * Preferences are read once at class load, so the database helper must be ready before this
	 * class is first used.
	 */
	private static final RubatoPreferencesDBO PREFERENCES = RubatoDBHelper.getInstance().getManager().getPreferences();

	/**
	 * Returns the on-screen listener without a visible component.
	 * 
	 * @param event the current motion-event
	 * @return the onscreen listener
	 */
	public static RubatoOnTouchListener getOnTouchListener(MotionEvent event) {
		// On a Chromebook every event takes the mouse path, whatever the tool type or touch mode.
		if (RubatoUtility.isChromebook() || isMouseEvent(event)) {
			return MOUSE_LISTENER;
		}
		
		// Touch mode 0 lets the core choose between remote and local detection; 1 forces local
		// gestures; any other stored value throws.
		switch (PREFERENCES.getTouchMode()) {
		case RubatoConstants.TOUCH_MODE_AUTO:
			return RubatoCoreUtility.getInstance().useRemoteTouchDetection() ? TOUCH_LISTENER : GESTURE_LISTENER;
		case RubatoConstants.TOUCH_MODE_LOCAL:
			return GESTURE_LISTENER;
		default:
			throw new IllegalArgumentException("Unsupported touch-mode: "+PREFERENCES.getTouchMode());
		}
	}
	
	private static boolean isMouseEvent(MotionEvent event) {
		return event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
	}
	
	/**
	 * Adds passed-in listener to all instances of {@link RubatoOnTouchListener}.
	 * 
	 * @param listener the feedback target
	 */
	public static void addRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		// Only the gesture listener keeps feedback targets; the others ignore them, so adding to
		// all is harmless.
		MOUSE_LISTENER.addRubatoFeedbackListener(listener);
		GESTURE_LISTENER.addRubatoFeedbackListener(listener);
		TOUCH_LISTENER.addRubatoFeedbackListener(listener);
	}
	
	/**
	 * Removes passed-in listener from all instances of {@link RubatoOnTouchListener}.
	 * 
	 * @param listener the feedback target
	 */
	public static void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		MOUSE_LISTENER.removeRubatoFeedbackListener(listener);
		GESTURE_LISTENER.removeRubatoFeedbackListener(listener);
		TOUCH_LISTENER.removeRubatoFeedbackListener(listener);
	}
}
