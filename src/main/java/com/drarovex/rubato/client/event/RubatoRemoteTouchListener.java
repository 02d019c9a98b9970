package com.drarovex.rubato.client.event;

import android.view.MotionEvent;
import android.view.View;

import com.drarovex.rubato.client.insession.RubatoCoreUtility;

/**
 * Remote touch listener that forwards touch events to the remote session.
 */
public class RubatoRemoteTouchListener
	implements RubatoOnTouchListenerFactory.RubatoOnTouchListener {

	/* (non-Javadoc)
	 * @see android.view.View.OnGenericMotionListener#onGenericMotion(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		// Unsupported actions such as hover or cancel are left to the view.
		if (isSupportedTouchEvent(event)) {
			RubatoCoreUtility.getInstance().sendTouchEvent(event);
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch and generic motion share one path.
		return onGenericMotion(v, event);
	}

	@Override
	public void addRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		// no action
	}

	@Override
	public void removeRubatoFeedbackListener(OnRubatoFeedbackListener listener) {
		// no action
	}

	/*
	 * Returns true if the event is supported, i.e. is one of the following: ACTION_DOWN,
	 * ACTION_UP, ACTION_MOVE, ACTION_POINTER_DOWN, ACTION_POINTER_UP.
	 */
	private boolean isSupportedTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			return true;
		default:
			return false;
		}
	}
}
