package com.drarovex.rubato.client.event;

/**
 * Actions an {@link OnRubatoActionListener} carries out.
 */
public enum RubatoAction {
	/** Moves the pointer without pressing a button. */
	MOUSE_HOVER_MOVE,
	/** Presses the left button; repeated while the button is down it drags. */
	MOUSE_LEFT_BUTTON_DOWN,
	/** Releases the left button. */
	MOUSE_LEFT_BUTTON_UP,
	/** Presses the right button; repeated while the button is down it drags. */
	MOUSE_RIGHT_BUTTON_DOWN,
	/** Releases the right button. */
	MOUSE_RIGHT_BUTTON_UP,
	/** Presses the middle button; repeated while the button is down it drags. */
	MOUSE_MIDDLE_BUTTON_DOWN,
	/** Releases the middle button. */
	MOUSE_MIDDLE_BUTTON_UP,
	/** Clicks the left button. */
	MOUSE_LEFT_BUTTON_CLICK,
	/** Double-clicks the left button. */
	MOUSE_LEFT_BUTTON_DOUBLE_CLICK,
	/** Clicks the right button. */
	MOUSE_RIGHT_BUTTON_CLICK,
	/** Hides the soft keyboard. */
	HIDE_SOFT_KEYBOARD,
	/** Shows the default soft keyboard. */
	SHOW_DEFAULT_SOFT_KEYBOARD,
	/** Shows the soft keyboard if hidden, hides it otherwise. */
	TOGGLE_SOFT_KEYBOARD,
	/** Scrolls vertically by each amount in args[1] (float[]); args has two entries. */
	SCROLL_UP,
	/** Scrolls vertically by each amount in args[1] (float[]); args has two entries. */
	SCROLL_DOWN,
	/** Scrolls horizontally by each amount in args[0] (float[]); args has two entries. */
	SCROLL_LEFT,
	/** Scrolls horizontally by each amount in args[0] (float[]); args has two entries. */
	SCROLL_RIGHT,
	/** Scrolls up by a page. */
	BLOCK_SCROLL_UP,
	/** Scrolls down by a page. */
	BLOCK_SCROLL_DOWN,
	/** Zooms the local view; args are the two start and the two current pointer coordinates. */
	LOCAL_ZOOM_IN,
	/** Zooms the local view; args are the two start and the two current pointer coordinates. */
	LOCAL_ZOOM_OUT,
	/** Asks the user whether to disconnect. */
	SHOW_DISCONNECT_DIALOG,
	/** Pans the local view by args[0][0] and args[1][0] (float[] each), in pixels. */
	PAN,
	/** Shows the magnifier at the touch point. */
	TURN_ON_MAGNIFICATION,
	/** Moves the magnifier to the touch point. */
	MOVE_MAGNIFICATION;
}
