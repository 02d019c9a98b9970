package com.drarovex.rubato.client.ui.insession;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.core.client.ConnectionState;
import com.drarovex.pcoip.core.client.DisconnectCause;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoUiRunnableBusEvent;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.presession.RubatoPreSessionActivity2;
import com.drarovex.rubato.client.ui.tutorial.RubatoGestureTutorialPopupWindow;
import com.drarovex.rubato.client.ui.tutorial.RubatoTutorialPopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import stubs.RubatoHostRunner;
import stubs.pcoip.ShadowPCoIPCoreClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.RubatoLooper.await;
import static support.RubatoLooper.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-session navigation jobs J19-J23: the session is started as the pre-session activity does
 * after a direct connection, with the real Application, DB and bus and the core stand-in.
 */
@RunWith(RubatoHostRunner.class)
public class RubatoInSessionNavigationJobsTest {

    private ActivityController<RubatoInSessionActivity2> controller;
    private RubatoInSessionActivity2 activity;
    /** The bus events seen since the session was up. */
    private final List<RubatoBusEvent> seen = Collections.synchronizedList(new ArrayList<RubatoBusEvent>());

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();

        // As RubatoPreSessionActivity2.switchToSession starts a direct connection.
        final Intent intent = new Intent(app, RubatoInSessionActivity2.class)
                .putExtra("target-parcel", new Target("127.0.0.1", "hostname", "sni", "4172", "sessionId", "directConnectTag"))
                .putExtra("gateway-ticket-parcel", new GatewayTicket(false, "data", "creationTime", "expiryTime"));
        // On a device the core comes up after the window's first layout: the activity's set-up
        // tasks are held until the window is shown.
        RubatoEventBus.getInstance().addListener(new RubatoBusEventListener() {
            @Override
            public boolean onBusEvent(RubatoBusEvent event) {
                seen.add(event);
                return false;
            }
        });
        // AsyncTasks queued while the activity is built are collected here and run only after
        // setup() returns. This matches a device, where the core comes up after the window's first
        // layout. Run during setup() instead, they would start the core before any layout.
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        controller = Robolectric.buildActivity(RubatoInSessionActivity2.class, intent).setup();
        activity = controller.get();
        // The default executor must be restored before the held tasks run. Otherwise tasks those
        // tasks start would go into the held list, which is being iterated and is never run again.
        ShadowPausedAsyncTask.reset();
        for (Runnable task : held) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
        await("the session shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Besides the tutorial, the compass reset must have run. Its close arrives late
                // from a background thread and could undo a test's first click on the handle.
                return activity.isInSessionView() && tutorial() != null && compassReset();
            }
        });
        // Set-up events are cleared after a settle so each test's checks on seenTypes() see only
        // what the test itself caused.
        settle(300);
        seen.clear();
    }

    @After
    public void tearDown() throws Exception {
        // The user leaves the session: the activity finishes, which also ends any pending pause.
        if (!activity.isDestroyed()) {
            activity.finish();
            controller.pause();
            settle(100);
            controller.stop().destroy();
        }
        ShadowPCoIPCoreClient.awaitHost(1000);
    }

    // ---------------------------------------------------------------------------------------
    // J19 compass navigator

    @Test
    public void j19CompassNavigatorOpensClosesAndItsItemsWork() throws Exception {
        // First time in a session: the compass tutorial is shown, and remembered.
        assertTrue(tutorial().isShowing());
        assertTrue(preferences().isInSessionShown());
        closeCompassTutorial();
        assertFalse(tutorial().isShowing());

        // The handle opens and closes it; Back by mistake only closes it again.
        handle().performClick();
        assertTrue(compass().isOpened());
        handle().performClick();
        assertFalse(compass().isOpened());
        handle().performClick();
        // With the navigator open, Back only closes it. No disconnect question may follow.
        activity.onBackPressed();
        awaitSeen(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE);
        assertFalse(compass().isOpened());
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.DIALOG_SHOW));

        // Keyboard: the navigator closes and the soft keyboard is toggled.
        clickItem(R.string.keyboard);
        awaitSeen(RubatoBusEvent.Type.KEYBOARD_TOGGLE);
        assertFalse(compass().isOpened());

        // Tutorial: the gesture tutorial is shown.
        clickItem(R.string.tutorial);
        assertTrue(gestureTutorial().isShowing());
        gestureTutorial().dismiss();

        // Resolution: the resolution dialog is shown.
        clickItem(R.string.resolution);
        awaitResolutionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);

        // Disconnect: the disconnect question.
        clickItem(R.string.disconnect);
        awaitDialog(activity.getString(R.string.prompt_to_disconnect_));
        assertFalse(compass().isOpened());
    }

    // ---------------------------------------------------------------------------------------
    // J20 resolution dialog

    @Test
    public void j20ResolutionChoicesAreSavedAndRequested() throws Exception {
        closeCompassTutorial();
        // OK with nothing chosen changes nothing.
        clickItem(R.string.resolution);
        awaitResolutionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.REQUEST_TOPOLOGY));
        assertEquals(RubatoPreferencesDBO.DEFAULT_WIDTH, preferences().getPreferredWidth());

        // A preset: the window is portrait, so the portrait presets are offered and the size is
        // requested as the window lies.
        clickItem(R.string.resolution);
        chooseAndOk(awaitResolutionDialog(), "800x1280");
        // The preference keeps the preset as chosen, 800 wide by 1280 high, while the requested
        // topology is 1280 by 800.
        awaitTopology(1280, 800);
        assertEquals(800, preferences().getPreferredWidth());
        assertEquals(1280, preferences().getPreferredHeight());

        // Native: the window's size.
        clickItem(R.string.resolution);
        chooseAndOk(awaitResolutionDialog(), "Native");
        // Native and Automatic both give the 470x320 window size as topology. The preferences tell
        // them apart only by the stored NATIVE_* or DEFAULT_* values.
        awaitTopology(470, 320);
        assertEquals(RubatoPreferencesDBO.NATIVE_WIDTH, preferences().getPreferredWidth());
        assertEquals(RubatoPreferencesDBO.NATIVE_HEIGHT, preferences().getPreferredHeight());

        // Automatic: the window's size in topology units.
        clickItem(R.string.resolution);
        // A preset is chosen first so that Automatic is a real change. After Native the topology
        // is already 470x320, so waiting for it again would prove nothing.
        chooseAndOk(awaitResolutionDialog(), "720x1280");
        awaitTopology(1280, 720);
        clickItem(R.string.resolution);
        chooseAndOk(awaitResolutionDialog(), "Automatic");
        awaitTopology(470, 320);
        assertEquals(RubatoPreferencesDBO.DEFAULT_WIDTH, preferences().getPreferredWidth());
        assertEquals(RubatoPreferencesDBO.DEFAULT_HEIGHT, preferences().getPreferredHeight());
    }

    // ---------------------------------------------------------------------------------------
    // J21 gesture tutorial

    @Test
    public void j21GestureTutorialFingerTabsAndVideoLink() throws Exception {
        closeCompassTutorial();
        clickItem(R.string.tutorial);
        final RubatoGestureTutorialPopupWindow window = gestureTutorial();
        // One-finger gestures have five entries, and the first is "Tap".
        assertEquals(5, entries(window).getChildCount());
        assertEquals("Tap", entryTitle(window, 0));

        // Three fingers by mistake: no entries.
        window.getContentView().findViewById(R.id.threeFingerTextView).performClick();
        // The three-finger tab has no entries.
        assertEquals(0, entries(window).getChildCount());
        window.getContentView().findViewById(R.id.twoFingerTextView).performClick();
        assertEquals(2, entries(window).getChildCount());
        assertEquals("Pinch and spread", entryTitle(window, 0));
        // The selected finger tab is coloured aqua.
        assertEquals(activity.getResources().getColor(R.color.rubato_tutorial_aqua_color),
                ((TextView) window.getContentView().findViewById(R.id.twoFingerTextView)).getCurrentTextColor());

        entries(window).getChildAt(0).findViewById(R.id.gestureTutorialVideoButton).performClick();
        // The video button starts an ACTION_VIEW intent. Here it is only recorded, not launched.
        final Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.example.org/rubato/tutorial/2f-pinch-spread", video.getDataString());

        // A tap on the mask outside the content dismisses the window.
        window.getContentView().findViewById(R.id.gestureTutorialPopupMask).performClick();
        assertFalse(window.isShowing());
    }

    // ---------------------------------------------------------------------------------------
    // J22 disconnect

    @Test
    public void j22BackThenDisconnectFinishesAndDisconnectsTheCore() throws Exception {
        closeCompassTutorial();
        // Back by mistake, then Cancel: the session goes on.
        activity.onBackPressed();
        awaitDialog(activity.getString(R.string.prompt_to_disconnect_)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(200);
        assertFalse(activity.isFinishing());
        assertTrue(RubatoCoreUtility.getInstance().isConnected());

        activity.onBackPressed();
        awaitDialog(activity.getString(R.string.prompt_to_disconnect_)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(activity.isFinishing());

        // The launcher's screen is back before this one is destroyed: its question stays.
        final RubatoPreSessionActivity2 launcher = Robolectric.buildActivity(RubatoPreSessionActivity2.class).setup().get();
        final AlertDialog question = awaitDialog(launcher.getString(R.string.anon_usage_title));
        controller.pause().stop().destroy();
        await("the core disconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !RubatoCoreUtility.getInstance().isConnected();
            }
        });
        // The disconnect was the user's choice, so the core records it as manual.
        assertTrue(RubatoCoreUtility.getInstance().isManualDisconnection());
        assertTrue(question.isShowing());
    }

    // ---------------------------------------------------------------------------------------
    // J23 pause and resume, size change

    @Test
    public void j23PauseThenResumePausesAndResumesTheCore() throws Exception {
        closeCompassTutorial();
        // Away for a moment: the core is not paused.
        controller.pause();
        settle(300);
        controller.resume();
        // 5500 ms is longer than the five-second pause delay. A pause scheduled by the short
        // absence would have been posted by now, so resuming within 300 ms must have cancelled it.
        settle(5500);
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.PAUSE_SESSION));

        // Away for longer: the core is paused five seconds after the activity left the screen.
        controller.pause().stop();
        // The timeout covers the five-second delay after stop() with room to spare.
        awaitSeen(RubatoBusEvent.Type.SESSION_PAUSED, 8000);

        controller.restart().start().resume();
        awaitSeen(RubatoBusEvent.Type.SESSION_RESUMED);
        assertTrue(RubatoCoreUtility.getInstance().isConnected());
    }

    // ---------------------------------------------------------------------------------------
    // Rules: overlays

    /**
     * Back closes an open gesture tutorial before it asks to disconnect; the tutorial item does not
     * open a second one; the first-time compass tutorial is not shown again on a recreated screen.
     */
    @Test
    public void overlayRules() throws Exception {
        closeCompassTutorial();
        clickItem(R.string.tutorial);
        final RubatoGestureTutorialPopupWindow first = gestureTutorial();
        clickItem(R.string.tutorial);
        // The tutorial item does not build a second window while one is showing.
        assertSame(first, gestureTutorial());
        // Back here only dismisses the gesture tutorial. The check below shows no disconnect
        // dialog was raised.
        activity.onBackPressed();
        assertFalse(first.isShowing());
        settle(200);
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.DIALOG_SHOW));

        rotate("+land");
        // The compass tutorial was recorded as shown, so the recreated screen shows no new
        // tutorial popup, and the latest popup is not one.
        assertEquals(null, tutorial());
    }

    // ---------------------------------------------------------------------------------------
    // Rules: resolution

    /** The presets follow how the window lies; Cancel after a choice changes nothing. */
    @Test
    public void resolutionListFollowsTheWindowAndCancelChangesNothing() throws Exception {
        closeCompassTutorial();
        clickItem(R.string.resolution);
        AlertDialog dialog = awaitResolutionDialog();
        // Position 2 holds the portrait preset. After the rotation the same position holds the
        // landscape one.
        assertEquals("768x1024", dialog.getListView().getAdapter().getItem(2));
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(200);
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.REQUEST_TOPOLOGY));
        assertEquals(RubatoPreferencesDBO.DEFAULT_WIDTH, preferences().getPreferredWidth());

        rotate("+land");
        clickItem(R.string.resolution);
        dialog = awaitResolutionDialog();
        assertEquals("1024x768", dialog.getListView().getAdapter().getItem(2));
    }

    // ---------------------------------------------------------------------------------------
    // Rules: disconnects from the host

    /** A disconnect from the host is told with its cause; OK ends the session screen. */
    @Test
    public void hostDisconnectShowsItsCause() throws Exception {
        closeCompassTutorial();
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.UNCONNECTED, DisconnectCause.DEVICE_INTERNAL_PCOIP_LOST);
        // The cause is shown in the message with its name and number. This must match exactly,
        // including the double space.
        awaitDialog("Session disconnected!  Cause: DEVICE_INTERNAL_PCOIP_LOST (403)")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(activity.isFinishing());
    }

    /** A user's logout on the host ends the session screen without a notification. */
    @Test
    public void hostManualLogoutFinishesWithoutNotification() throws Exception {
        closeCompassTutorial();
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.UNCONNECTED, DisconnectCause.HOST_BROKER_MANUAL_USER_LOGOUT);
        await("the activity finishing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // A manual logout finishes without raising any dialog.
        assertFalse(seenTypes().contains(RubatoBusEvent.Type.DIALOG_SHOW));
    }

    /** A congested session is told; the notification goes when the session is connected again. */
    @Test
    public void congestedNotificationGoesWhenConnectedAgain() throws Exception {
        closeCompassTutorial();
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.CONGESTED, DisconnectCause.NONE);
        final AlertDialog congested = awaitDialog(activity.getString(R.string.connection_lost_));
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.CONNECTED, DisconnectCause.NONE);
        await("the notification gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !congested.isShowing();
            }
        });
        assertFalse(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------------------
    // Rules: orientation and size

    /**
     * An orientation change swaps the preferred size and recreates the activity, a size change
     * recreates it; the session goes on with the same core.
     */
    @Test
    public void orientationAndSizeChangesRecreateTheActivity() throws Exception {
        closeCompassTutorial();
        clickItem(R.string.resolution);
        chooseAndOk(awaitResolutionDialog(), "800x1280");
        awaitTopology(1280, 800);
        final RubatoCoreUtility core = RubatoCoreUtility.getInstance();

        final RubatoInSessionActivity2 portrait = activity;
        rotate("+land");
        assertTrue(seenTypes().contains(RubatoBusEvent.Type.ORIENTATION_CHANGED));
        assertNotSame(portrait, activity);
        // The rotation swapped the preferred size from 800x1280 to 1280x800.
        assertEquals(1280, preferences().getPreferredWidth());
        assertEquals(800, preferences().getPreferredHeight());

        final RubatoInSessionActivity2 landscape = activity;
        rotate("+w520dp");
        assertTrue(seenTypes().contains(RubatoBusEvent.Type.SCREEN_SIZE_CHANGED));
        assertNotSame(landscape, activity);
        assertEquals(1280, preferences().getPreferredWidth());
        // The core instance survives both recreations of the activity and stays connected.
        assertSame(core, RubatoCoreUtility.getInstance());
        assertTrue(core.isConnected());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** The device's screen changes; waits for the recreated session screen. */
    private void rotate(String qualifiers) throws Exception {
        // Cleared first so that an ACTIVITY_CREATED or display event from before the change cannot
        // end the wait.
        seen.clear();
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        await("the activity recreated", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // configurationChange() replaces the controller's activity. The field is re-read
                // on every poll so the helpers use the new one.
                activity = controller.get();
                return seenTypes().contains(RubatoBusEvent.Type.ACTIVITY_CREATED) && activity.isInSessionView()
                        && displayReady() && compassReset();
            }
        });
        settle(100);
    }

    private List<RubatoBusEvent.Type> seenTypes() {
        final List<RubatoBusEvent.Type> types = new ArrayList<>();
        synchronized (seen) {
            for (RubatoBusEvent event : seen) {
                types.add(event.getType());
            }
        }
        return types;
    }

    /** The last topology request the app posted. */
    private void assertRequested(int width, int height) {
        RubatoDisplayBusEvent last = null;
        synchronized (seen) {
            for (RubatoBusEvent event : seen) {
                if (event.getType() == RubatoBusEvent.Type.REQUEST_TOPOLOGY) {
                    last = (RubatoDisplayBusEvent) event;
                }
            }
        }
        assertEquals(width + "x" + height, last.getWidth() + "x" + last.getHeight());
    }

    private RubatoCompassNavigator compass() {
        return ReflectionHelpers.getField(activity, "theCompassNavigator");
    }

    private View handle() {
        return compass().getContentView().findViewById(R.id.compassNavHandle);
    }

    /** The first-time compass tutorial, once shown. */
    private PopupWindow tutorial() {
        // Returns null while the latest popup is some other window, such as the gesture tutorial.
        final PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return latest instanceof RubatoTutorialPopupWindow ? latest : null;
    }

    private RubatoGestureTutorialPopupWindow gestureTutorial() {
        return (RubatoGestureTutorialPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Closes the first-time compass tutorial; waits until its close of the navigator is done. */
    private void closeCompassTutorial() throws Exception {
        tutorial().getContentView().findViewById(R.id.closeButton).performClick();
        await("the compass navigator closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The close event alone is not enough. The wait also needs the navigator to report
                // it is closed, so the next handle click opens it.
                return seenTypes().contains(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE) && !compass().isOpened();
            }
        });
        settle(100);
    }

    /**
     * Whether the compass navigator's reset (a close once it is laid out, handed to the UI thread
     * from a background thread) has been run; until then a late close may undo an opening.
     */
    private boolean compassReset() {
        synchronized (seen) {
            for (RubatoBusEvent event : seen) {
                if (event instanceof RubatoUiRunnableBusEvent && ((RubatoUiRunnableBusEvent) event).getRunnable().getClass()
                        .getName().startsWith(RubatoCompassNavigator.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the display came ready after the session's last topology request. */
    private boolean displayReady() {
        final List<RubatoBusEvent.Type> types = seenTypes();
        // The display counts as ready only if the last DISPLAY_BUFFER_READY comes after both the
        // last NOT_READY and the last REQUEST_TOPOLOGY. For example, [REQUEST_TOPOLOGY, NOT_READY,
        // READY] gives ready=2, beating 1 and 0. With no READY, lastIndexOf gives -1, which never
        // beats -1, so the result is false.
        final int ready = types.lastIndexOf(RubatoBusEvent.Type.DISPLAY_BUFFER_READY);
        return types.contains(RubatoBusEvent.Type.REQUEST_TOPOLOGY)
                && ready > types.lastIndexOf(RubatoBusEvent.Type.DISPLAY_BUFFER_NOT_READY)
                && ready > types.lastIndexOf(RubatoBusEvent.Type.REQUEST_TOPOLOGY);
    }

    /** Opens the compass navigator with its handle and clicks the item of that name. */
    private void clickItem(int name) throws Exception {
        // The handle toggles, so it is clicked only when the navigator is closed. Clicking it
        // while open would close it.
        if (!compass().isOpened()) {
            handle().performClick();
        }
        // Items are found by a tag equal to their displayed label.
        final View item = compass().getContentView().findViewWithTag(activity.getString(name));
        item.performClick();
        settle(200);
    }

    private static ViewGroup entries(RubatoGestureTutorialPopupWindow window) {
        return (ViewGroup) window.getContentView().findViewById(R.id.gestureTutorialSelectorLayout);
    }

    private static String entryTitle(RubatoGestureTutorialPopupWindow window, int index) {
        return ((TextView) entries(window).getChildAt(index).findViewById(R.id.gestureEntryTitleView)).getText().toString();
    }

    private void chooseAndOk(AlertDialog dialog, String item) {
        final ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted to the main looper before the caller checks the
        // topology.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RubatoPreferencesDBO preferences() {
        return RubatoDBHelper.getInstance().getManager().getPreferences();
    }

    /** The resolution dialog, titled with the session's size. */
    private AlertDialog awaitResolutionDialog() throws Exception {
        // The title is formatted with 0x0 and cut at the first '0'. The text before the size then
        // matches the dialog whatever size it shows.
        final String title = activity.getString(R.string.resolution_dialog_title_formatter, 0, 0);
        final String prefix = title.substring(0, title.indexOf('0'));
        await("the resolution dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialog(prefix, false) != null;
            }
        });
        return shownDialog(prefix, false);
    }

    /** Waits for the dialog with that message or title to be shown. */
    private AlertDialog awaitDialog(final String text) throws Exception {
        await("the dialog " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialog(text, true) != null;
            }
        });
        return shownDialog(text, true);
    }

    /**
     * The newest showing alert dialog with that message or title (or title start). Not simply the
     * latest dialog: the app's "preparing display" progress dialog may come up after it.
     */
    private static AlertDialog shownDialog(String text, boolean exact) {
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs from newest to oldest, skipping dialogs no longer showing and those that
        // are not alert dialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                final AlertDialog dialog = (AlertDialog) shown.get(i);
                // String.valueOf turns a missing title into "null", so the comparisons below never
                // meet a null.
                final String title = String.valueOf(shadowOf(dialog).getTitle());
                // An exact search accepts either the message or the title. Otherwise only the
                // start of the title must match.
                if (exact ? text.equals(String.valueOf(shadowOf(dialog).getMessage())) || text.equals(title) : title.startsWith(text)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    private void awaitTopology(final int width, final int height) throws Exception {
        await("topology " + width + "x" + height, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the size in the core view's topology, not the stored preferences.
                return RubatoCoreUtility.getInstance().getView().getTopology().getPcoipWidth() == width
                        && RubatoCoreUtility.getInstance().getView().getTopology().getPcoipHeight() == height;
            }
        });
    }

    private void awaitSeen(RubatoBusEvent.Type type) throws Exception {
        // Three seconds is the default wait. The pause test passes a longer one.
        awaitSeen(type, 3000);
    }

    private void awaitSeen(final RubatoBusEvent.Type type, long timeoutMs) throws Exception {
        await(type.toString(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seenTypes().contains(type);
            }
        }, timeoutMs);
    }
}
