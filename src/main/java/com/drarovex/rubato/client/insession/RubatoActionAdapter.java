/*
 * Carries out each RubatoAction against the remote session or the local view. Mouse actions become
 * button presses and clicks at session coordinates, and scroll actions become repeated scroll
 * sends. Keyboard and dialog actions are posted on the event bus, while zoom, pan and magnifier
 * actions adjust the local view. Every call runs under one lock, so actions run one at a time
 * against the shared origin, coordinate and button-state fields.
 */
package com.drarovex.rubato.client.insession;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoKeyboardBusEvent;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.event.OnRubatoActionListener;
import com.drarovex.rubato.client.event.RubatoAction;
import com.drarovex.rubato.client.event.UnsupportedRubatoActionException;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoTimer;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Default adapter for {@link OnRubatoActionListener}.
 */
@SuppressLint("Assert")
public class RubatoActionAdapter implements OnRubatoActionListener {
	
	// pause between actions in ms
	private static final long SLEEP_TIME_MS = 10;
	// internal
	private final MotionEvent.PointerCoords origin = new MotionEvent.PointerCoords();
	/**
	 * Action origin in session coordinates, refreshed together with origin; scrolls and first
	 * button presses are sent at this point.
	 */
	private final MotionEvent.PointerCoords sessionOrigin = new MotionEvent.PointerCoords();
	private final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
	private final Lock lock = new ReentrantLock();
	private final RubatoTimer actionCooldownTimer = new RubatoTimer();
	/**
	 * These flags pair downs with ups: the first DOWN after a release also presses at the origin,
	 * and UP is sent only while the flag is set, so repeated UPs send nothing.
	 */
	private boolean leftButtonDown = false;
	private boolean rightButtonDown = false;
	private boolean middleButtonDown = false;
	/**
	 * Cleared on the first runtime failure in horizontal scrolling and never set again, so later
	 * horizontal scroll actions do nothing on this instance.
	 */
	private boolean horizontalScrollEnabled = true;
	
	// core objects
	private final RubatoCoreUtility theCore = RubatoCoreUtility.getInstance();
	private final float density = RubatoUtility.getScreenDensity();
	private final RubatoEventBus theEventBus = RubatoEventBus.getInstance();
	
	/**
	 * Constructor.
	 */
	public RubatoActionAdapter() {}
	
	@Override
	public void onRubatoAction(RubatoAction action, MotionEvent event, float x, float y, Object...args) throws UnsupportedRubatoActionException {
		// The lock is released in the finally block, so an exception, including
		// UnsupportedRubatoActionException, never leaves it held.
		lock.lock();
		try {
			actionCooldownTimer.tic();
			
			// close the loupe?
			if (theCore.getView().getMagnifier().isShowing() && !theCore.getView().getMagnifier().getBounds().contains((int) x, (int) y)) {
				// A touch outside the visible magnifier's bounds closes the magnifier before the
				// action runs; x and y are cast to int for the bounds test.
				theCore.getView().getMagnifier().hide();
			}
			
			// update current action origin
			if (!RubatoUtility.areCloseEnough(origin.x, x) ||
				!RubatoUtility.areCloseEnough(origin.y, y)) {
				// save the origin
				origin.x = x;
				// The origin only moves when x or y is no longer close enough to the stored value,
				// so small jitter keeps scrolls and first presses at the same session point.
				origin.y = y;
				sessionOrigin.x = x;
				sessionOrigin.y = y;
				// sessionOrigin keeps the origin in session coordinates; origin stays in screen
				// coordinates for the comparison.
				theCore.getView().getWorld().toSessionFromScreen(sessionOrigin);
			}
			
			// save current X, Y
			coords.x = event.getRawX();
			coords.y = event.getRawY();
			// Unlike the origin, the current position comes from the event's raw coordinates, not
			// from x and y.
			theCore.getView().getWorld().toSessionFromScreen(coords);

			switch (action) {
			case MOUSE_HOVER_MOVE:
				// Hover is sent as a press call with button 0 and the down flag false, at the
				// current position.
				theCore.sendMouseButtonPress(coords.x, coords.y, 0, false);
				break;
			case MOUSE_LEFT_BUTTON_DOWN:
				if (!leftButtonDown) {
					// the first press also goes to the action origin
					leftButtonDown = true;
					theCore.sendMouseButtonPress(sessionOrigin.x, sessionOrigin.y, RubatoCoreUtility.MOUSE_BUTTON_LEFT, true);
				}
				theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_LEFT, true);
				break;
			case MOUSE_LEFT_BUTTON_UP:
				if (leftButtonDown) {
					leftButtonDown = false;
					theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_LEFT, false);
				}
				break;
			case MOUSE_RIGHT_BUTTON_DOWN:
				if (!rightButtonDown) {
					rightButtonDown = true;
					theCore.sendMouseButtonPress(sessionOrigin.x, sessionOrigin.y, RubatoCoreUtility.MOUSE_BUTTON_RIGHT, true);
				}
				theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_RIGHT, true);
				break;
			case MOUSE_RIGHT_BUTTON_UP:
				if (rightButtonDown) {
					rightButtonDown = false;
					theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_RIGHT, false);
				}
				break;
			case MOUSE_MIDDLE_BUTTON_DOWN:
				if (!middleButtonDown) {
					middleButtonDown = true;
					theCore.sendMouseButtonPress(sessionOrigin.x, sessionOrigin.y, RubatoCoreUtility.MOUSE_BUTTON_MIDDLE, true);
				}
				theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_MIDDLE, true);
				break;
			case MOUSE_MIDDLE_BUTTON_UP:
				if (middleButtonDown) {
					middleButtonDown = false;
					theCore.sendMouseButtonPress(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_MIDDLE, false);
				}
				break;
			case MOUSE_LEFT_BUTTON_CLICK:
				theCore.sendMouseButtonClick(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_LEFT);
				break;
			case MOUSE_LEFT_BUTTON_DOUBLE_CLICK:
				theCore.sendMouseButtonDoubleClick(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_LEFT);
				break;
			case MOUSE_RIGHT_BUTTON_CLICK:
				theCore.sendMouseButtonClick(coords.x, coords.y, RubatoCoreUtility.MOUSE_BUTTON_RIGHT);
				break;
			case HIDE_SOFT_KEYBOARD:
				theEventBus.post(RubatoKeyboardBusEvent.createHideEvent());
				break;
			case SHOW_DEFAULT_SOFT_KEYBOARD:
				theEventBus.post(RubatoKeyboardBusEvent.createShowEvent(coords.x, coords.y));
				break;
			case TOGGLE_SOFT_KEYBOARD:
				theEventBus.post(RubatoKeyboardBusEvent.createToggleEvent(coords.x, coords.y));
				break;
			case SCROLL_UP:
			case SCROLL_DOWN:
				// Steps are read from args[1], and args must have exactly two entries; e.g. (null,
				// {-10, -10, -10}) from a three-notch wheel sends three scrolls of -10.
				if (args == null || args.length != 2) {
					throw new IllegalArgumentException("args="+Arrays.toString(args));
				}
				final float[] scrolls = (float[]) args[1];
				for (float val : scrolls) {
					theCore.sendVerticalScroll(sessionOrigin.x, sessionOrigin.y, val);
					// Each step pauses 10 ms while the lock is held, so three steps block this and
					// any waiting action for about 30 ms.
					SystemClock.sleep(SLEEP_TIME_MS);
				}
				break;
			case SCROLL_LEFT:
			case SCROLL_RIGHT:
				if (horizontalScrollEnabled) {
					try {
						if (args == null || args.length != 2) {
							throw new IllegalArgumentException("args="+Arrays.toString(args));
						}
						// Horizontal steps come from args[0], the slot that vertical scrolling
						// does not read.
						final float[] scrl = (float[]) args[0];
						for (float val : scrl) {
							theCore.sendHorizontalScroll(sessionOrigin.x, sessionOrigin.y, val);
							SystemClock.sleep(SLEEP_TIME_MS);
						}
					} catch (RuntimeException e) {
						horizontalScrollEnabled = false;
						RubatoLog.w(getClass().getSimpleName(), "Horizontal scrolling is not enabled.");
					}
				}
				break;
			case BLOCK_SCROLL_UP:
				theCore.sendKeyPress(KeyEvent.KEYCODE_PAGE_UP, true);
				theCore.sendKeyPress(KeyEvent.KEYCODE_PAGE_UP, false);
				break;
			case BLOCK_SCROLL_DOWN:
				theCore.sendKeyPress(KeyEvent.KEYCODE_PAGE_DOWN, true);
				theCore.sendKeyPress(KeyEvent.KEYCODE_PAGE_DOWN, false);
				break;
			case LOCAL_ZOOM_IN:
			case LOCAL_ZOOM_OUT:
				// Zoom reads four PointerCoords from args and passes them to adjustZoom in this
				// order.
				final MotionEvent.PointerCoords p1  = (MotionEvent.PointerCoords) args[0];
				final MotionEvent.PointerCoords p2  = (MotionEvent.PointerCoords) args[1];
				final MotionEvent.PointerCoords p1a = (MotionEvent.PointerCoords) args[2];
				final MotionEvent.PointerCoords p2a = (MotionEvent.PointerCoords) args[3];
				theCore.getView().getWorld().adjustZoom(p1, p2, p1a, p2a);
				break;
			case SHOW_DISCONNECT_DIALOG:
				theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectQueryEvent());
				break;
			case PAN:
				if (args == null || args.length != 2) {
					throw new IllegalArgumentException("args="+Arrays.toString(args));
				}
				// scale the pixel offset by the screen density
				final float dx = ((float[]) args[0])[0]/density;
				// Each offset is the first value of its array divided by density, with y negated;
				// e.g. density 2 and args ({20}, {10}) give dx 10 and dy -5.
				final float dy = -1f*((float[]) args[1])[0]/density;
				// update the drift offset
				theCore.getView().getWorld().adjustXYOffset(dx, dy);
				break;
			case TURN_ON_MAGNIFICATION:
				if (theCore.getView().getMagnifier().isShowing() && theCore.getView().getMagnifier().getBounds().contains((int) x, (int) y)) {
					// keep the touch point's offset from the magnifier centre
					final MotionEvent.PointerCoords centre = theCore.getView().getMagnifier().getCentre(new MotionEvent.PointerCoords());
					// E.g. a centre at (200, 300) touched at (180, 310) gives an offset of (20,
					// -10).
					theCore.getView().getMagnifier().setOffset(centre.x - x, centre.y - y);
				} else {
					theCore.getView().getMagnifier().setOffset(0, 0);
				}
			// TURN_ON_MAGNIFICATION falls through to here after setting the offset, so both
			// actions show the magnifier at the event's view-relative position.
			case MOVE_MAGNIFICATION:
				theCore.getView().getMagnifier().show(event.getX(), event.getY());
				break;
			default:
				// Any action without a case above reaches the caller as a checked exception.
				throw new UnsupportedRubatoActionException(action);
			}
		} finally {
			lock.unlock();
		}
	}
}
