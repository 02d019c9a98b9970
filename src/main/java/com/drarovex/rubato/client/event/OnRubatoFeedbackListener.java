package com.drarovex.rubato.client.event;

/**
 * Target of the feedback posted to a {@link RubatoAbstractGestureMap}.
 */
public interface OnRubatoFeedbackListener {
	/**
	 * Gives the feedback to the user. Called on the thread that posted it, which may be a
	 * gesture detector's pool thread.
	 * 
	 * @param feedback the feedback
	 */
	void onRubatoFeedback(RubatoFeedback feedback);
}
