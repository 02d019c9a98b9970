package com.drarovex.rubato.client.ui.insession;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.core.client.ConnectionState;
import com.drarovex.pcoip.core.client.DisconnectCause;
import com.drarovex.pcoip.vchan.plugins.ClipboardDataPlainText;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.event.RubatoOnTouchListenerFactory;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.opengl.RubatoGLES20SurfaceView;
import com.drarovex.rubato.client.util.RubatoHiddenEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.RubatoHostRunner;
import stubs.ShadowGLThreadSurfaceView;
import stubs.pcoip.ShadowPCoIPCoreClient;
import stubs.pcoip.ShadowPcoipVchanPluginsUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-session jobs J13-J18, each from the start: the launcher activity runs, then the
 * in-session activity starts with the target and ticket a direct connection gives it (J9), against
 * the core and virtual-channel stand-ins.
 */
@RunWith(RubatoHostRunner.class)
public class RubatoInSessionJobsTest {

    // The host gives the 320x470 portrait screen a 470x320 desktop, turned; it fills the screen's
    // width, so a screen point is the session point over 47/32. A tap at (100, 100) is at
    // (146.9, 146.9) of the session, here in the host's 0..65535 range:
    private static final String CLICK_AT_100_100 = "mouse 20479 30079 scroll 0 buttons ";

    private ActivityController<Activity> launcher;
    private ActivityController<RubatoInSessionActivity2> controller;
    private RubatoInSessionActivity2 activity;
    private RubatoGLES20SurfaceView view;
    private RubatoPreferencesDBO preferences;
    /**
     * The down time of the current gesture, shared by all of its events.
     */
    private long downTime;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication();
        preferences = RubatoDBHelper.getInstance().getManager().getPreferences();
        // A returning user: the first-run question is J1's, the first-time compass tutorial J19's.
        preferences.setNotFirstTime();
        preferences.setInSessionShown();
    }

    @After
    public void tearDown() throws Exception {
        // System properties outlive a test, so they are cleared for the next test's start.
        System.clearProperty("rubato.core.touchInput");
        System.clearProperty("rubato.core.latencyMs");
        if (controller != null) {
            activity.finish();
            controller.destroy();
            // The host answers on its own thread; waiting for it and running the looper keeps its
            // late callbacks out of the next test.
            ShadowPCoIPCoreClient.awaitHost(2000);
            idle(300);
        }
        if (launcher != null) {
            launcher.get().finish();
            launcher.destroy();
        }
    }

    // ---------------------------------------------------------------- the jobs

    /** J13: connect, topology change, desktop picture and refresh, dialogs, the view shown. */
    @Test
    public void sessionConnectsAndShowsTheDesktop() throws Exception {
        start();

        // The address, port and name come from the Target that start() puts in the intent.
        assertTrue(ShadowLog.getLogsForTag("CoreStandIn").get(0).msg
                .startsWith("Connecting to 127.0.0.3:4172 (hostname), reconnect=false"));
        assertTrue(RubatoCoreUtility.getInstance().isConnected());
        assertEquals(470, view.getTopology().getPcoipWidth());
        assertEquals(320, view.getTopology().getPcoipHeight());
        // The host drew its desktop into the display buffer: the grey window in the middle.
        final ByteBuffer buffer = view.getBuffer();
        // Byte offset of the pixel in row 160, column 235, at four bytes a pixel: the middle of
        // the 470x320 desktop.
        assertEquals((byte) 0xe0, buffer.get((160 * 470 + 235) * 4));
        // The renderer ran on the GL thread, and the frame drawn for the refresh set the camera:
        // a point of the screen turns into the session point under it.
        assertEquals(1, countLogs("RubatoGLES20SurfaceRenderer", "Surface created: "));
        final MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
        point.x = 100;
        point.y = 100;
        view.getWorld().toSessionFromScreen(point);
        assertEquals(146.9, point.x, 0.1);
        assertEquals(146.9, point.y, 0.1);
        assertTrue(view.isShown());
        // Every progress message shown, each once, in the order shown.
        assertEquals(Arrays.asList("Connecting…", "Preparing display…"), shownMessages());
        assertFalse(anyDialogShowing());

        // The host loses the session for a while: the notice shows, and goes when it is back;
        // the topology asked for again on reconnecting is the same and is not sent twice.
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.RECONNECTING, DisconnectCause.NONE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // The latest alert is the notice, kept so its going can be watched.
        final AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_lost_), shadowOf(notice).getMessage().toString());
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.CONNECTED, DisconnectCause.NONE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !notice.isShowing();
            }
        });
        // One request in all: the same topology is not asked for again on reconnecting.
        assertEquals(1, countLogs("CoreStandIn", "Topology request: "));
        assertTrue(view.isShown());
    }

    /** J14: touch mode 1, local gestures mapped to actions, reaching the core as mouse input. */
    @Test
    public void localGesturesReachTheCoreAsTheMapSays() throws Exception {
        preferences.setTouchMode(1);
        start();

        tap(100, 100);
        expectEvents(CLICK_AT_100_100 + 1, CLICK_AT_100_100 + 0);

        // double tap: a double click
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        tap(100, 100);
        expectEvents(CLICK_AT_100_100 + 1, CLICK_AT_100_100 + 0, CLICK_AT_100_100 + 1, CLICK_AT_100_100 + 0);

        // hold still for a second: a right click, with a vibration half-way
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        later(1300);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // A long hold goes as button 4, not 1.
        expectEvents(CLICK_AT_100_100 + 4, CLICK_AT_100_100 + 0);
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // hold half a second, then move: the left button drags to (120, 100)
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        later(600);
        touch(MotionEvent.ACTION_MOVE, 120, 100);
        touch(MotionEvent.ACTION_UP, 120, 100);
        // (120, 100) is 176.25 in the session, and 176.25/470 of 65535 truncates to 24575; the
        // button goes down at the start and stays 1 until the lift.
        expectEvents(CLICK_AT_100_100 + 1, "mouse 24575 30079 scroll 0 buttons 1", "mouse 24575 30079 scroll 0 buttons 0");

        // a one-finger drag up scrolls, one notch a 10 px gathered at the start point
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // advance moves the clock without running the looper's timers, so the touch is not taken
        // as a hold.
        advance(250);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // One notch up, at the start point: 200 * 47/32 = 293.75, and 293.75/320 of 65535 is
        // 60159.
        expectEvents("mouse 20479 60159 scroll 1 buttons 0");

        // a quick flick down scrolls the other way, in 10 px steps
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        advance(50);
        touch(MotionEvent.ACTION_MOVE, 100, 110);
        touch(MotionEvent.ACTION_UP, 100, 110);
        // A 60 px move down yields five notches of -1 at the start point (100, 50), whose y of 50
        // maps to 15039.
        expectEvents("mouse 20479 15039 scroll -1 buttons 0", "mouse 20479 15039 scroll -1 buttons 0",
                "mouse 20479 15039 scroll -1 buttons 0", "mouse 20479 15039 scroll -1 buttons 0",
                "mouse 20479 15039 scroll -1 buttons 0");

        // a two-finger tap has no action: nothing is sent (the harmless mistake)
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 200, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), 100, 100, 200, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        later(400);
        // later(400) lets the gesture timers run out before checking that nothing was sent.
        assertEquals(0, ShadowPCoIPCoreClient.events.size());

        // spread zooms the local view in, pinch back out
        spreadOrPinch(100, 200, 40);
        // spreadOrPinch(100, 200, 40) widens the gap from 100 to 140 px.
        assertTrue(view.getWorld().getWorldWidth() > 470);
        spreadOrPinch(40, 280, -160);
        // 240 to 80 px zooms out further than the spread zoomed in, and the world stops at the
        // desktop's 470.
        assertEquals(470, view.getWorld().getWorldWidth(), 0.01);

        // zoomed in, a two-finger drag pans: the same tap lands further right
        spreadOrPinch(100, 200, 40);
        // Waits for the frame that sets the camera for the new zoom, so the tap maps through it.
        frame();
        tap(160, 100);
        // Only the x of the press is compared, before and after the pan.
        final int before = xOf(waitForEvents(2).get(0));
        ShadowPCoIPCoreClient.events.clear();
        touch(MotionEvent.ACTION_DOWN, 200, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 200, 100, 280, 100);
        advance(250);
        touch(MotionEvent.ACTION_MOVE, 180, 100, 260, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 100, 240, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), 160, 100, 240, 100);
        touch(MotionEvent.ACTION_UP, 160, 100);
        frame();
        tap(160, 100);
        assertTrue(xOf(waitForEvents(2).get(0)) > before);
        ShadowPCoIPCoreClient.events.clear();
        spreadOrPinch(40, 280, -160);
        frame();

        // tap, then hold: the loupe shows there and follows the finger; nothing is sent
        touch(MotionEvent.ACTION_DOWN, 150, 100);
        touch(MotionEvent.ACTION_UP, 150, 100);
        touch(MotionEvent.ACTION_DOWN, 150, 100);
        later(600);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getMagnifier().isShowing();
            }
        });
        touch(MotionEvent.ACTION_MOVE, 170, 110);
        touch(MotionEvent.ACTION_UP, 170, 110);
        // The loupe is centred on the finger's last point.
        assertEquals(170, view.getMagnifier().getBounds().centerX());
        assertEquals(110, view.getMagnifier().getBounds().centerY());
        later(400);
        assertTrue(ShadowPCoIPCoreClient.events.isEmpty());
        // a tap outside it puts it away
        tap(300, 200);
        // The tap outside is sent as a click too: (300, 200) maps to 61439, 60159.
        expectEvents("mouse 61439 60159 scroll 0 buttons 1", "mouse 61439 60159 scroll 0 buttons 0");
        assertFalse(view.getMagnifier().isShowing());
    }

    /** J15: touch mode 0 with the host's touch input on: touches go to the core as they are. */
    @Test
    public void remoteTouchesReachTheCore() throws Exception {
        // The core reads this when it starts, so it is set before start().
        System.setProperty("rubato.core.touchInput", "true");
        start();

        // Each host event lists every finger down with its id, its session point in whole pixels,
        // and its phase: (100, 200) * 47/32 = (146.875, 293.75) gives 146 293.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 200, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 110, 210, 200, 300);
        // Without pointer() the index is 0, so the first finger (id 0) goes up.
        touch(MotionEvent.ACTION_POINTER_UP, 110, 210, 200, 300);
        // the first finger is up; a new one (id 2) lands beside the second (id 1)
        touchWithIds(pointer(MotionEvent.ACTION_POINTER_DOWN), new int[]{1, 2}, 200, 300, 50, 60);
        touchWithIds(MotionEvent.ACTION_CANCEL, new int[]{1, 2}, 200, 300, 50, 60);

        // the cancel is not a touch the host takes (the harmless mistake)
        assertEquals(Arrays.asList(
                "touch 0 146 293 DOWN",
                "touch 0 146 293 MOVE, 1 293 440 DOWN",
                "touch 0 161 308 MOVE, 1 293 440 MOVE",
                "touch 0 161 308 UP, 1 293 440 MOVE",
                "touch 1 293 440 MOVE, 2 73 88 DOWN"), ShadowPCoIPCoreClient.events);
    }

    /** J16: mouse hover, left and right buttons, the wheel. */
    @Test
    public void mouseHoverButtonsAndWheelReachTheCore() throws Exception {
        start();

        mouse(MotionEvent.ACTION_HOVER_MOVE, 0, 160, 100, 0);
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY, 160, 100, 0);
        mouse(MotionEvent.ACTION_MOVE, MotionEvent.BUTTON_PRIMARY, 170, 110, 0);
        mouse(MotionEvent.ACTION_UP, 0, 170, 110, 0);
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_SECONDARY, 170, 110, 0);
        mouse(MotionEvent.ACTION_UP, 0, 170, 110, 0);
        // two buttons at once are no single press: nothing is sent (the harmless mistake)
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY, 170, 110, 0);
        // three notches down, at the pointer: the first starts the count there
        mouse(MotionEvent.ACTION_SCROLL, 0, 170, 110, -3f);
        // a fine wheel's part of a notch is a notch too
        mouse(MotionEvent.ACTION_SCROLL, 0, 170, 110, -0.5f);

        // (160, 100) maps to 32767, 30079 and (170, 110) to 34815, 33087. The secondary button
        // goes as 4. The three scroll 1 lines come from both wheel events together, and a negative
        // wheel value goes as a positive notch.
        assertEquals(Arrays.asList(
                "mouse 32767 30079 scroll 0 buttons 0",
                "mouse 32767 30079 scroll 0 buttons 1",
                "mouse 32767 30079 scroll 0 buttons 1",
                "mouse 34815 33087 scroll 0 buttons 1",
                "mouse 34815 33087 scroll 0 buttons 0",
                "mouse 34815 33087 scroll 0 buttons 4",
                "mouse 34815 33087 scroll 0 buttons 4",
                "mouse 34815 33087 scroll 0 buttons 0",
                "mouse 34815 33087 scroll 1 buttons 0",
                "mouse 34815 33087 scroll 1 buttons 0",
                "mouse 34815 33087 scroll 1 buttons 0"), ShadowPCoIPCoreClient.events);
    }

    /** J17: hardware keys, caps lock out of step, text, an unmapped key; the soft keyboard. */
    @Test
    public void keyboardKeysAndSoftKeyboardReachTheCore() throws Exception {
        start();

        press(KeyEvent.KEYCODE_A, 0);
        // the host's caps lock is on, this keyboard's is off: it is put in step before a capital
        ShadowPCoIPCoreClient.hostCapsLock(true);
        ShadowPCoIPCoreClient.awaitHost(1000);
        // Key 58 is what the caps-lock key itself sends (see capsLockIsKeptInStepWithTheKeys);
        // here its pair goes out on the shift press, ahead of shift's own key 42.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.META_SHIFT_ON));
        press(KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON);
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
        // A text event: the capital H goes as shift around key 35, the é, which has no key here,
        // as unicode.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "Hé", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        // A key with no mapping is not handled: dispatch returns false and nothing is sent.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(Arrays.asList("key 30 down", "key 30 up", "key 58 down", "key 58 up", "key 42 down",
                "key 48 down", "key 48 up", "key 42 up", "key 42 down", "key 35 down", "key 35 up", "key 42 up",
                "unicode 'é' down", "unicode 'é' up"), ShadowPCoIPCoreClient.events);
        ShadowPCoIPCoreClient.events.clear();

        // the soft keyboard, from the compass navigator, then typed into
        final PopupWindow compass = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The navigator opens on its handle; the keyboard button is found by its text tag.
        compass.getContentView().findViewById(R.id.compassNavHandle).performClick();
        idle(200);
        compass.getContentView().findViewWithTag(activity.getString(R.string.keyboard)).performClick();
        final RubatoHiddenEditText editText = waitForEditText();
        assertTrue(softInputVisible());
        // Committed text goes as key presses, a down and an up for each letter.
        editText.onCreateInputConnection(new EditorInfo()).commitText("ok", 1);
        waitForEvents(4);
        assertEquals(Arrays.asList("key 24 down", "key 24 up", "key 37 down", "key 37 up"), ShadowPCoIPCoreClient.events);

        // the host hides it and shows it again, a two-finger double tap toggles it
        ShadowPcoipVchanPluginsUtility.remoteKeyboardStatus(0, false, 0, 0, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editText.getVisibility() != View.VISIBLE;
            }
        });
        assertFalse(softInputVisible());
        // shown with no text selected, whatever the host's reason flag
        ShadowPcoipVchanPluginsUtility.remoteKeyboardStatus(1, false, 0, 0, true);
        waitForEditText();
        // Two two-finger taps in a row hide the keyboard the host showed.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 200);
            touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 200, 200, 200);
            touch(pointer(MotionEvent.ACTION_POINTER_UP), 100, 200, 200, 200);
            touch(MotionEvent.ACTION_UP, 100, 200);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editText.getVisibility() != View.VISIBLE;
            }
        });
        assertFalse(softInputVisible());

        // a first tap lifted just before the short-hold timer fires still waits for the second
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 200, 200, 200);
        // The sleeps give real time to work off the main looper, and advance moves only the app's
        // clock; neither runs the looper's delayed tasks, so the first tap is lifted just short of
        // the hold.
        Thread.sleep(350);
        advance(200);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), 100, 200, 200, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        Thread.sleep(250);
        advance(100);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 200, 200, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), 100, 200, 200, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // The keyboard shows again, so the two taps still counted as one double tap.
        waitForEditText();
    }

    /** J18: text copied here reaches the remote clipboard; remote text arrives here. */
    @Test
    public void clipboardTextGoesBothWays() throws Exception {
        start();
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // copied in another app while the session is in the background: sent on coming back
        windowFocus(false);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "local text"));
        windowFocus(true);
        assertEquals("local text", ((ClipboardDataPlainText) ShadowPcoipVchanPluginsUtility.remoteClipboard).data);

        // a picture's link is no text: nothing is sent (the harmless mistake)
        ShadowPcoipVchanPluginsUtility.remoteClipboard = null;
        windowFocus(false);
        // A URI clip carries no text, so nothing reaches the host.
        clipboard.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://pictures/1")));
        windowFocus(true);
        assertEquals(null, ShadowPcoipVchanPluginsUtility.remoteClipboard);

        // Remote text lands on the local primary clip, checked straight away.
        ShadowPcoipVchanPluginsUtility.remoteClipboardData(new ClipboardDataPlainText("remote text"));
        assertEquals("remote text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---------------------------------------------------------------- the rules

    /** Session points become the host's 0..65535 range by the world's size, clamped at its edges. */
    @Test
    public void mouseCoordinatesConvertByTheWorldAndClamp() throws Exception {
        start();
        final RubatoCoreUtility core = RubatoCoreUtility.getInstance();

        // The world is 470x320: 235/470 and 160/320 of 65535 both give 32767.
        core.sendMouseButtonPress(235, 160, 1, true);
        // Points outside clamp: -5 becomes 0, and 400, past 320, becomes 65535; the edge 470
        // itself maps to 65535.
        core.sendMouseButtonPress(-5, 400, 1, false);
        core.sendMouseButtonPress(500, -1, 1, false);
        core.sendMouseButtonPress(470, 320, 1, false);
        assertEquals(Arrays.asList("mouse 32767 32767 scroll 0 buttons 1", "mouse 0 65535 scroll 0 buttons 0",
                "mouse 65535 0 scroll 0 buttons 0", "mouse 65535 65535 scroll 0 buttons 0"), ShadowPCoIPCoreClient.events);
        ShadowPCoIPCoreClient.events.clear();

        // zoomed in twice as far, the world is twice the size
        spreadOrPinch(80, 240, 160);
        assertEquals(2 * 470, view.getWorld().getWorldWidth(), 0.01);
        // 235/940 of 65535 = 16383.75, truncated to 16383: the same point in a world twice as
        // wide.
        core.sendMouseButtonPress(235, 160, 1, false);
        assertEquals(Arrays.asList("mouse 16383 16383 scroll 0 buttons 0"), ShadowPCoIPCoreClient.events);
    }

    /** Scroll distance gathers at one point and goes as one notch a 10 px; elsewhere starts over. */
    @Test
    public void scrollGathersAtOnePointIntoNotches() throws Exception {
        start();
        final RubatoCoreUtility core = RubatoCoreUtility.getInstance();

        // 6 + 3 = 9 stays under 10, so nothing is sent yet.
        core.sendVerticalScroll(235, 160, 6);
        core.sendVerticalScroll(235, 160, 3);
        assertTrue(ShadowPCoIPCoreClient.events.isEmpty());
        // Reaching 12 sends one notch up; the -50 then sends just one notch down, and the 5 after
        // it sends nothing.
        core.sendVerticalScroll(235, 160, 3);
        core.sendVerticalScroll(235, 160, -50);
        core.sendVerticalScroll(235, 160, 5);
        // at another point the count starts over: its own first step is not counted
        core.sendVerticalScroll(0, 0, -8);
        // -9 and -1 make -10: one notch down, sent at (0, 0).
        core.sendVerticalScroll(0, 0, -9);
        core.sendVerticalScroll(0, 0, -1);
        assertEquals(Arrays.asList("mouse 32767 32767 scroll 1 buttons 0", "mouse 32767 32767 scroll -1 buttons 0",
                "mouse 0 0 scroll -1 buttons 0"), ShadowPCoIPCoreClient.events);
    }

    /** Caps lock follows the key events; the host's state counts; the caps-lock key itself never syncs. */
    @Test
    public void capsLockIsKeptInStepWithTheKeys() throws Exception {
        start();

        // Caps lock is on here and off at the host, so the first C is preceded by a caps-lock pair
        // (58); the second C needs none.
        press(KeyEvent.KEYCODE_C, KeyEvent.META_CAPS_LOCK_ON);
        press(KeyEvent.KEYCODE_C, KeyEvent.META_CAPS_LOCK_ON);
        // The caps-lock key itself goes through with no pair added.
        press(KeyEvent.KEYCODE_CAPS_LOCK, 0);
        // After that key the host counts as on while this keyboard reports off, so another
        // caps-lock pair precedes C.
        press(KeyEvent.KEYCODE_C, 0);
        ShadowPCoIPCoreClient.hostCapsLock(true);
        ShadowPCoIPCoreClient.awaitHost(1000);
        // The host now reports caps lock on, as this keyboard does: C goes with no pair.
        press(KeyEvent.KEYCODE_C, KeyEvent.META_CAPS_LOCK_ON);

        assertEquals(Arrays.asList(
                "key 58 down", "key 58 up", "key 46 down", "key 46 up",
                "key 46 down", "key 46 up",
                "key 58 down", "key 58 up",
                "key 58 down", "key 58 up", "key 46 down", "key 46 up",
                "key 46 down", "key 46 up"), ShadowPCoIPCoreClient.events);
    }

    /** The steps run in order to COMPLETED; a start the core can't take stops at FAILED. */
    @Test
    public void initializationRunsItsStatesInOrderOrFails() throws Exception {
        start();
        assertEquals(Arrays.asList("UNINITIALIZED", "CORE_INITIALIZED", "ACTIVITY_SETUP", "COMPLETED"), states());
        activity.finish();
        controller.destroy();
        ShadowPCoIPCoreClient.awaitHost(2000);
        idle(300);
        ShadowLog.clear();
        // Logs and host events are cleared so that states() and the log checks see only the second
        // start.
        ShadowPCoIPCoreClient.reset();

        startWithoutTarget();
        assertEquals(Arrays.asList("UNINITIALIZED", "FAILED"), states());
        // No connecting log: without a target the core is never reached.
        assertTrue(ShadowLog.getLogsForTag("CoreStandIn").isEmpty());
        // the user is told
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
    }

    /** A session whose core can't be made: closed, it calls no core and leaves no listener behind. */
    @Test
    public void aSessionWithoutCoreClosesCleanly() throws Exception {
        startWithoutTarget();
        activity.finish();
        controller.destroy();
        // Null stops tearDown from finishing and destroying the activity a second time.
        controller = null;
        // Posted after destroy: no "Session disconnected" log means the destroyed activity left no
        // listener on the bus.
        RubatoEventBus.getInstance().post(RubatoBusEvent.Type.SESSION_DISCONNECTED);
        idle(300);
        assertEquals(0, countLogs("RubatoInSessionActivity2", "Session disconnected"));
    }

    // ---------------------------------------------------------------- the host's part

    /**
     * The app from the start: the launcher activity, then the in-session activity with the target
     * and ticket of a direct connection, until the desktop shows.
     */
    private void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<Activity> launcherClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        // The launcher runs first, found from the package's launch intent, as when a user opens
        // the app.
        launcher = Robolectric.buildActivity(launcherClass, launch).setup();
        idle(300);
        // The host answers as over a network: after the app's own steps.
        System.setProperty("rubato.core.latencyMs", "300");

        final Intent intent = new Intent(app, RubatoInSessionActivity2.class)
                .putExtra("target-parcel", new Target("127.0.0.3", "hostname", "sni", "4172", "sessionId", "directConnectTag"))
                .putExtra("gateway-ticket-parcel", new GatewayTicket(false, "data", "creationTime", "expiryTime"));
        // On a device the window is laid out before the core has started; the host holds the
        // app's background tasks until the window is shown.
        final CountDownLatch shown = new CountDownLatch(1);
        final AtomicInteger tasks = new AtomicInteger();
        // Held tasks wait on the thread pool, not on the main looper, so the latch blocks only
        // their own threads and the activity can still be set up meanwhile.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupted wait drops the task without running it.
                            shown.await();
                        } catch (InterruptedException e) {
                            return;
                        }
                        // In a new process the touch listeners' class is first used by the
                        // second step, and keeps the core and preferences it meets then.
                        if (tasks.incrementAndGet() == 2) {
                            ReflectionHelpers.callStaticMethod(RubatoOnTouchListenerFactory.class, "__staticInitializer__");
                        }
                        task.run();
                    }
                });
            }
        });
        // setup() creates, starts and resumes the activity and shows its window, while background
        // tasks wait on the latch.
        controller = Robolectric.buildActivity(RubatoInSessionActivity2.class, intent).setup();
        activity = controller.get();
        view = (RubatoGLES20SurfaceView) activity.findViewById(R.id.theInSessionView);
        // Released only after setup and the view lookup, so no held task runs before the window
        // exists.
        shown.countDown();
        windowFocus(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done only when the view shows, COMPLETED is logged and no dialog of this
                // activity is left.
                return view.isShown() && states().contains("COMPLETED") && !anyDialogShowing();
            }
        });
        idle(300);
        // Later steps get the host's answers without the added delay.
        System.clearProperty("rubato.core.latencyMs");
        frame();
        // Each job starts from an empty event list, so what startup sent is not checked here.
        ShadowPCoIPCoreClient.events.clear();
    }

    /** The in-session activity from an intent without target and ticket, until it has failed. */
    private void startWithoutTarget() throws Exception {
        controller = Robolectric.buildActivity(RubatoInSessionActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), RubatoInSessionActivity2.class)).setup();
        activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states().contains("FAILED");
            }
        });
    }

    /** Waits for the frames the app has asked for: each one sets the camera for the surface. */
    private static void frame() throws Exception {
        ShadowGLThreadSurfaceView.awaitRendered(2000);
    }

    /**
     * Tells the window it gained or lost focus as the system would, then lets the looper act on
     * it.
     */
    private void windowFocus(boolean hasFocus) throws InterruptedException {
        final ShadowViewRootImpl window = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        window.callWindowFocusChanged(hasFocus);
        idle(100);
    }

    /**
     * Runs the looper at least once, then every 20 ms until the time is up, giving other threads
     * real time between rounds.
     */
    private static void idle(long ms) throws InterruptedException {
        final long end = System.nanoTime() + ms * 1000000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.nanoTime() < end);
    }

    /** Runs the main looper until the condition holds (five seconds at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Five seconds in nanoseconds.
        final long end = System.nanoTime() + 5000000000L;
        while (!condition.call() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more round after the wait; the assertion fails if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited in vain", condition.call());
    }

    /** A moment passes on the app's clock, too short for its timers. */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Time passes for the app: on its clock and for its timers. */
    private static void later(long ms) throws InterruptedException {
        // idleFor runs the looper's timers due within that span, and the sleep gives other threads
        // the same real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private static List<String> waitForEvents(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowPCoIPCoreClient.events.size() >= count;
            }
        });
        // A copy, so later clears do not change what the caller holds.
        return new ArrayList<>(ShadowPCoIPCoreClient.events);
    }

    private static void expectEvents(String... expected) throws Exception {
        // Waits for at least as many events as expected; any extra event fails the comparison.
        assertEquals(Arrays.asList(expected), waitForEvents(expected.length));
        ShadowPCoIPCoreClient.events.clear();
    }

    private static int xOf(String mouseEvent) {
        // The x of "mouse X Y scroll S buttons B".
        return Integer.parseInt(mouseEvent.split(" ")[1]);
    }

    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RubatoInSessionActivity2")) {
            if (item.msg.startsWith("Initializing... (state=")) {
                // Cuts the 23-character prefix and the closing bracket: "Initializing...
                // (state=COMPLETED)" gives "COMPLETED".
                states.add(item.msg.substring(23, item.msg.length() - 1));
            }
        }
        return states;
    }

    private static int countLogs(String tag, String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private static List<String> shownMessages() {
        final List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                final String message = String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
                if (!messages.contains(message)) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    private boolean anyDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs owned by this activity count; the launcher's are ignored.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                return true;
            }
        }
        return false;
    }

    private boolean softInputVisible() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    private RubatoHiddenEditText waitForEditText() throws Exception {
        final ViewGroup layout = (ViewGroup) activity.findViewById(R.id.rubatoActivityLayout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // While the soft keyboard is up, the hidden edit text shows as the layout's first
                // child.
                return layout.getChildAt(0) instanceof RubatoHiddenEditText && layout.getChildAt(0).getVisibility() == View.VISIBLE;
            }
        });
        return (RubatoHiddenEditText) layout.getChildAt(0);
    }

    private void press(int keyCode, int metaState) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    private static int pointer(int action) {
        // Puts pointer index 1 into the action, so the second finger goes down or up.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The 350 ms pause keeps the next gesture from being joined to this tap.
        later(350);
    }

    /** Two fingers at x0 and x1 on one line move apart by the given distance in two steps. */
    private void spreadOrPinch(float x0, float x1, float distance) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x0, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), x0, 200, x1, 200);
        // Each finger moves out a quarter, then half, of the distance, so the gap grows by the
        // whole distance: 100 and 200 with 40 end at 80 and 220.
        touch(MotionEvent.ACTION_MOVE, x0 - distance / 4, 200, x1 + distance / 4, 200);
        touch(MotionEvent.ACTION_MOVE, x0 - distance / 2, 200, x1 + distance / 2, 200);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), x0 - distance / 2, 200, x1 + distance / 2, 200);
        touch(MotionEvent.ACTION_UP, x0 - distance / 2, 200);
        later(50);
    }

    private void touch(int action, float... xy) {
        // The ids follow position: 0 for the first coordinate pair, 1 for the next.
        final int[] ids = new int[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        touchWithIds(action, ids, xy);
    }

    /** A finger event on the session view, as the touch screen gives it. */
    private void touchWithIds(int action, int[] ids, float... xy) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        final long now = SystemClock.uptimeMillis();
        // The down time stays from the last ACTION_DOWN, so every later event of the gesture
        // measures its time from there.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // No meta or button state, precision 1, from the touch screen.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, ids.length, properties, coords, 0, 0, 1, 1,
                0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A mouse event on the session view: hover and wheel come as generic motion. */
    private void mouse(int action, int buttons, float x, float y, float wheel) {
        final MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, wheel);
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, action, 1, properties, coords, 0, buttons, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
        // Hover and wheel go as generic motion; presses go as touch events carrying the button
        // state.
        if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_SCROLL) {
            view.dispatchGenericMotionEvent(event);
        } else {
            view.dispatchTouchEvent(event);
        }
    }
}
