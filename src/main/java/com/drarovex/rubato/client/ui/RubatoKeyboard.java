package com.drarovex.rubato.client.ui;

import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoLifecycleEvent;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;
import com.drarovex.rubato.client.util.RubatoHiddenEditText;
import com.drarovex.rubato.client.util.RubatoLog;

/**
 * The in-session soft keyboard. It answers the keyboard bus events by showing, hiding, toggling or
 * resetting a {@link RubatoHiddenEditText}; the keys typed into it reach the activity's
 * dispatchKeyEvent and so the core.
 */
public final class RubatoKeyboard implements RubatoBusEventListener {
	private final RubatoInSessionActivity2 theActivity;
	private final RubatoHiddenEditText theEditText;
	
	public RubatoKeyboard(final RubatoInSessionActivity2 activity) {
		theActivity = activity;
		theEditText = new RubatoHiddenEditText(activity);
		
		// The keyboard is on the bus from construction on. Only ACTIVITY_DESTROYED for its own
		// activity removes it.
		RubatoEventBus.getInstance().addListener(this);
	}
	
	/**
	 * Must be called on the UI thread.
	 */
	public void hideKeyboard() {
		// The edit text stays in the layout once added; hiding only disables it.
		theEditText.setEnabled(false);
	}
	
	private void showKeyboard() {
		// The edit text joins the activity's layout on first use, behind the session's views.
		if (theEditText.getParent() == null) {
			((ViewGroup) theActivity.findViewById(R.id.rubatoActivityLayout)).addView(theEditText, 0);
		}
		theEditText.setEnabled(true);
	}
	
	/**
	 * The edit text is visible exactly while the keyboard was last shown.
	 */
	private boolean isKeyboardShown() {
		return theEditText.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public boolean onBusEvent(final RubatoBusEvent event) {
		final RubatoBusEvent.Type type = event.getType();
		
		switch (type) {
		case KEYBOARD_SHOW:
		case KEYBOARD_HIDE:
		case KEYBOARD_TOGGLE:
		case KEYBOARD_RESET:
			// Bus events arrive on the bus thread; the edit text is changed on the UI thread.
			theActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RubatoLog.v(RubatoKeyboard.class.getSimpleName(), "Keyboard event: " + type);
					
					if (type == RubatoBusEvent.Type.KEYBOARD_RESET) {
						theEditText.reset();
					} else if (type == RubatoBusEvent.Type.KEYBOARD_SHOW
							|| (type == RubatoBusEvent.Type.KEYBOARD_TOGGLE && !isKeyboardShown())) {
						showKeyboard();
					} else {
						hideKeyboard();
					}
				}
			});
			break;
			
		case ACTIVITY_DESTROYED:
			// Only this keyboard's own activity unregisters it.
			if (((RubatoLifecycleEvent) event).getActivity() == theActivity) {
				RubatoEventBus.getInstance().removeListener(this);
			}
			break;
			
		default:
			return false;
		}
		
		return true;
	}
}
