/*
 * Keeps the soft keyboard and the compass navigator from being shown together. It also reacts to
 * session-state bus events and forwards touch and generic-motion events to the listener chosen by
 * RubatoOnTouchListenerFactory after asking an open navigator to close. compassNavigatorState
 * follows the drawer through the onNavigatorOpened and onNavigatorClosed callbacks plus this
 * class's own CLOSING request, and setCompassNavigatorState rejects unexpected transitions. When
 * ACTIVITY_DESTROYED arrives for this activity, the listener removes itself from the bus and
 * unregisters the vibration feedback listener.
 */
package com.drarovex.rubato.client.ui.insession;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoLifecycleEvent;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.event.OnRubatoFeedbackListener;
import com.drarovex.rubato.client.event.RubatoFeedback;
import com.drarovex.rubato.client.event.RubatoOnTouchListenerFactory;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.util.RubatoLog;

/**
 * Listen for events in interactive sessions. This class also handles the
 * overlay-eviction policy for the virtual keyboard and compass-navigator.
 * Whatever is opened last will be displayed, all other overlays get
 * kicked off screen.
 */
@TargetApi(13)
@SuppressLint("ClickableViewAccessibility")
final class RubatoInSessionListener implements RubatoBusEventListener, View.OnTouchListener, View.OnGenericMotionListener,
        RubatoCompassNavigator.RubatoCompassNavigatorListener {

    /**
     * CLOSING marks a close request that has been posted to the bus but not yet confirmed by
     * onNavigatorClosed.
     */
    private enum DrawerState {
        CLOSED, OPENED, CLOSING
    }

    /**
     * Length in milliseconds of the vibration for VIBRATE feedback.
     */
    private static int VIBRATION_DURATION_MS = 50;

    private final RubatoEventBus theEventBus;
    private final RubatoInSessionActivity2 theActivity;
    private final OnRubatoFeedbackListener theFeedbackListener;
    private DrawerState compassNavigatorState;

    /** Create a new listener for specified session activity. */
    public RubatoInSessionListener(RubatoInSessionActivity2 activity) {
        theEventBus = RubatoEventBus.getInstance();
        theActivity = activity;
        compassNavigatorState = DrawerState.CLOSED;

        final Context appContext = theActivity.getApplicationContext();
        theFeedbackListener = new OnRubatoFeedbackListener() {
            @Override
            public void onRubatoFeedback(RubatoFeedback feedback) {
                if (feedback == RubatoFeedback.VIBRATE) {
                    // The Vibrator service is looked up from the application context each time
                    // VIBRATE feedback arrives; other feedback values are ignored.
                    Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VIBRATION_DURATION_MS);
                }
            }
        };
        // The factory is reached statically, so this registration must be undone on
        // ACTIVITY_DESTROYED or the listener stays registered after the activity is gone.
        RubatoOnTouchListenerFactory.addRubatoFeedbackListener(theFeedbackListener);
    }

    private void hideSoftKeyboard() {
        if (theActivity.isKeyboardShowing()) {
            // KEYBOARD_HIDE is posted only while the keyboard is showing, avoiding redundant hide
            // events.
            theEventBus.post(RubatoBusEvent.Type.KEYBOARD_HIDE);
        }
    }

    private void hideCompassNavigator() {
        // Only an OPENED drawer is asked to close. Example: two quick touches leave the first
        // setting CLOSING and posting the close event, while the second finds CLOSING and posts
        // nothing.
        if (compassNavigatorState == DrawerState.OPENED) {
            setCompassNavigatorState(DrawerState.CLOSING);
            theEventBus.post(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE);
        }
    }

    private void applyOverlayRules(RubatoBusEvent.Type eventType) {
        switch (eventType) {
        case KEYBOARD_SHOW:
        case KEYBOARD_TOGGLE:
            hideCompassNavigator();
            break;
        case COMPASS_NAVIGATOR_OPEN:
            hideSoftKeyboard();
            break;
        case SWITCH_TO_IN_SESSION_VIEW:
            hideSoftKeyboard();
            hideCompassNavigator();
            break;
        default:
            // Callers may pass only the four overlay event types; any other type throws.
            throw new IllegalArgumentException("Unsupported value: " + eventType);
        }
    }

    @Override
    public boolean onBusEvent(RubatoBusEvent event) {
        switch (event.getType()) {
        case KEYBOARD_TOGGLE:
        case KEYBOARD_SHOW:
        case COMPASS_NAVIGATOR_OPEN:
        case SWITCH_TO_IN_SESSION_VIEW:
            applyOverlayRules(event.getType());
            break;
        case ACTIVITY_DESTROYED:
            // ACTIVITY_DESTROYED for a different activity is ignored but still reported as
            // handled.
            if (((RubatoLifecycleEvent) event).getActivity() == theActivity) {
                theEventBus.removeListener(this);
                RubatoOnTouchListenerFactory.removeRubatoFeedbackListener(theFeedbackListener);
            }
            break;
        case SESSION_DISCONNECTED:
            RubatoLog.i(RubatoInSessionListener.class.getSimpleName(), "Session disconnected");
            // A manual disconnection finishes the activity; any other disconnection posts a
            // notification dialog instead.
            if (RubatoCoreUtility.getInstance().isManualDisconnection()) {
                theActivity.finish();
            } else {
                theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectedNotificationEvent());
            }
            break;
        case SESSION_CONGESTED:
        case SESSION_RECONNECTING:
            // Show a "congested" message that will go away once the session has
            // been connected again.
            theEventBus.addListener(new RubatoBusEventListener() {
                @Override
                public boolean onBusEvent(RubatoBusEvent event) {
                    if (event.getType() == RubatoBusEvent.Type.SESSION_CONNECTED) {
                        theEventBus.removeListener(this);
                        theEventBus.post(RubatoBusEvent.Type.DIALOG_HIDE);
                        theEventBus.post(RubatoDisplayBusEvent.createRedrawEvent());
                        return true;
                    } else {
                        // Nor is it kept once the session is gone or its activity destroyed.
                        if (event.getType() == RubatoBusEvent.Type.SESSION_DISCONNECTED || (event.getType() == RubatoBusEvent.Type.ACTIVITY_DESTROYED
                                && ((RubatoLifecycleEvent) event).getActivity() == theActivity)) {
                            theEventBus.removeListener(this);
                        }
                        // Events other than SESSION_CONNECTED are reported as not handled by this
                        // temporary listener.
                        return false;
                    }
                }
            });
            theEventBus.post(RubatoShowDialogBusEvent.createShowCongestedNotificationEvent());
            break;
        case SESSION_RESUMED:
            // Force a display redraw when the session is resumed.
            theEventBus.post(RubatoDisplayBusEvent.createRedrawEvent());
            break;
        default:
            return false;
        }
        // Every case that breaks out of the switch reports the event as handled; unlisted types
        // return false.
        return true;
    }

    /**
     * On an unexpected transition only a warning is logged and the current state is kept.
     */
    private void setCompassNavigatorState(DrawerState state) {
        switch (state) {
        case OPENED:
            // A finger may swipe inwards to open the menu from closed state only
            if (compassNavigatorState != DrawerState.CLOSED) {
                RubatoLog.w(RubatoInSessionListener.class.getSimpleName(), "Unexpected drawer-state transition: " +
                        compassNavigatorState);
                return;
            }
            break;
        case CLOSED:
            // Menu can be closed from open state (normal transition) or from closing state (via intermediate).
            // Don't expect to close menu from closed state or to be interrupted while opening
            if (compassNavigatorState != DrawerState.OPENED && compassNavigatorState != DrawerState.CLOSING) {
                RubatoLog.w(RubatoInSessionListener.class.getSimpleName(), "Unexpected drawer-state transition: " +
                        compassNavigatorState);
                return;
            }
            break;
        case CLOSING:
            // Can interrupt open drawers only
            if (compassNavigatorState != DrawerState.OPENED) {
                RubatoLog.w(RubatoInSessionListener.class.getSimpleName(), "Unexpected drawer-state transition: " +
                        compassNavigatorState);
                return;
            }
            break;
        }

        RubatoLog.v(RubatoInSessionListener.class.getSimpleName(), "Setting compass-navigator state: " +
                compassNavigatorState + " => " + state);
        // Reached only when the transition passed its case check; every rejected case returns
        // before this.
        this.compassNavigatorState = state;
    }

    @Override
    public void onNavigatorOpened() {
        // Once the drawer reports open, the overlay rules hide the soft keyboard.
        setCompassNavigatorState(DrawerState.OPENED);
        applyOverlayRules(RubatoBusEvent.Type.COMPASS_NAVIGATOR_OPEN);
    }

    @Override
    public void onNavigatorClosed() {
        // Accepted from OPENED, when the drawer closed itself, or from CLOSING, after this class
        // requested the close.
        setCompassNavigatorState(DrawerState.CLOSED);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the session view first closes an open navigator, then goes to the factory's
        // listener for that event.
        hideCompassNavigator();

        return RubatoOnTouchListenerFactory.getOnTouchListener(event).onTouch(v, event);
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // Generic motion, such as pointer or hover input, closes the navigator the same way as a
        // touch.
        hideCompassNavigator();

        return RubatoOnTouchListenerFactory.getOnTouchListener(event).onGenericMotion(v, event);
    }
}
