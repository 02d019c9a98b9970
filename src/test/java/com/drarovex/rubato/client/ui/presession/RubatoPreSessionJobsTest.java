/*
 * Drives the pre-session activity through Robolectric the way a user would: each test launches it
 * from the package's launch intent, then taps list rows, fills fields and clicks dialog buttons,
 * checking the screens shown, the rows stored in the DB and the lines the app logs. The helpers at
 * the end share the activity, its controller and a session counter, so launch must run before any
 * of them. Each click idles the main looper, and each await polls through waitFor so the app's
 * background tasks can finish. Log lines counted by tag are how the tests tell how many connects,
 * state changes and session switches happened.
 */
package com.drarovex.rubato.client.ui.presession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.db.RubatoBrokerDBO;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoDBManager;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.db.RubatoRecentDesktopDBO;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.RubatoDialogBuilder;
import com.drarovex.rubato.client.ui.RubatoFontUtility;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The pre-session jobs J1-J12 as a user runs them from the start: the LAUNCHER activity on the
 * real application, bus and DB, against the broker stand-in. One test a job, then the rules and
 * error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RubatoPreSessionJobsTest {

    /**
     * The activity's simple class name is the tag its state changes and task ends are logged
     * under; count, transitions and awaitSession read the log by this tag.
     */
    private static final String TAG = RubatoPreSessionActivity2.class.getSimpleName();

    private Application app;
    /**
     * Kept so restart, comeBack and the permission test can drive the lifecycle of the activity
     * already running.
     */
    private ActivityController<RubatoPreSessionActivity2> controller;
    private RubatoPreSessionActivity2 activity;
    /**
     * How many in-session starts awaitSession has taken so far. A fresh test instance starts it at
     * zero, and each awaitSession waits for one more switchToSession line than this, so after the
     * first session it waits for the second.
     */
    private int sessions;

    @Before
    public void setUp() throws Exception {
        // Also echoes each log line to standard output; ShadowLog still keeps the items that
        // getLogsForTag returns.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // The user let the app use the microphone before (J12 takes it back).
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The dialog builder lives as long as the JVM: drop the dialog an earlier test left.
        RubatoDialogBuilder.getInstance().reset();
        // Some tests set this property before slow broker steps; clearing it here keeps a value
        // from an earlier test out of this one.
        System.clearProperty("rubato.broker.delayMs");
    }

    // ---------------------------------------------------------------------------------------
    // The jobs
    // ---------------------------------------------------------------------------------------

    @Test
    public void j1StartShowsAddScreenAsksAboutUsageThenListsServers() throws Exception {
        // Resolving the launch intent proves the pre-session activity is the one the app starts
        // with.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RubatoPreSessionActivity2.class.getName(), launch.getComponent().getClassName());
        launch();
        assertTrue(RubatoEventBus.getInstance().isRunning());
        assertNotNull(RubatoFontUtility.getInstance().getDefaultTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainScreen).getVisibility());
        // With no servers stored, the first screen is the add screen, not the list.
        assertTrue(shown(R.id.fragment_rubato_edit_brokers_screen));
        assertFalse(shown(R.id.fragment_rubato_show_brokers_screen));
        // Before the usage question is answered, an analytics event must not reach the tracker.
        assertFalse(trackerHit());

        // Yes to the usage question stores analytics as on and clears the first-run flag, and only
        // after that do events reach the tracker.
        click(awaitDialog(R.string.anon_usage_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored().isAnalyticsEnabled());
        assertFalse(stored().isFirstTime());
        assertTrue(trackerHit());

        addServer("Office", "broker.local", false);
        // The restart proves the server and the answer were stored: the list shows the server and
        // the question is not asked again.
        restart();
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));
        assertEquals(Arrays.asList("Office"), names(servers()));
        assertNull(findDialog(R.string.anon_usage_title));
    }

    @Test
    public void j2AddConnectionServers() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        // addServer left the list showing, so the edit screen must be opened again before typing
        // by hand.
        click(R.id.editBrokerButton);
        ((EditText) activity.findViewById(R.id.addConnectionServerNameField)).setText("Bob's Lab");
        ((EditText) activity.findViewById(R.id.addConnectionServerUrlField)).setText("untrusted.local");
        // The box starts unchecked, so one click marks this server as a direct connection.
        activity.findViewById(R.id.directConnectionCheckBox).performClick();
        ((EditText) activity.findViewById(R.id.addConnectionServerUrlField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitShown(R.id.fragment_rubato_show_brokers_screen);
        // Three adds that must be refused, each with its own dialog: an empty name, an empty
        // address and a name already in use. addServer does not fail on them, because a field is
        // empty or the name is already listed.
        addServer("", "spare.local", false);
        click(awaitDialog(R.string.enter_server_name), DialogInterface.BUTTON_POSITIVE);
        addServer("Spare", "", false);
        click(awaitDialog(R.string.enter_server_address), DialogInterface.BUTTON_POSITIVE);
        addServer("Office", "other.local", false);
        click(awaitDialog(R.string.duplicate_server_name), DialogInterface.BUTTON_POSITIVE);
        // A refused add stays on the add screen.
        assertTrue(shown(R.id.fragment_rubato_edit_brokers_screen));

        // Only the two accepted servers are stored, in the order they were added, each with its
        // own direct-connection flag.
        final List<RubatoBrokerDBO> brokers = manager().getAll(RubatoBrokerDBO.class);
        assertEquals(2, brokers.size());
        assertEquals("broker.local", brokers.get(0).getBrokerAddress());
        assertFalse(brokers.get(0).getDirectConnect());
        assertEquals("untrusted.local", brokers.get(1).getBrokerAddress());
        assertTrue(brokers.get(1).getDirectConnect());
        assertEquals(Arrays.asList("Office", "Bob's Lab"), names(servers()));
        assertEquals(Arrays.asList("Office", "Bob's Lab"), names(editServers()));
    }

    @Test
    public void j3RemoveAServer() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        addServer("Lab", "untrusted.local", false);
        longPress(servers(), "Lab");
        // No keeps the server; the Yes below removes it from both lists and from the DB.
        click(awaitDialog(R.string.prompt_to_remove_broker), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Office", "Lab"), names(servers()));

        longPress(servers(), "Lab");
        click(awaitDialog(R.string.prompt_to_remove_broker), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Office"), names(servers()));
        assertEquals(Arrays.asList("Office"), names(editServers()));
        assertEquals(1, manager().getAll(RubatoBrokerDBO.class).size());
    }

    @Test
    public void j4ConnectToABrokerOrRetryAnUnreachableOne() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        addServer("Nowhere", "nowhere.local", false);

        // The unreachable server brings up the retry dialog: Retry fails a second time, Cancel
        // gives up, so two CONNECT_FAILED changes are logged and the list stays on screen.
        tap(servers(), "Nowhere");
        click(awaitDialog(R.string.presession_transition_error_msg), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(R.string.presession_transition_error_msg), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count(TAG, "NOT_CONNECTED => CONNECT_FAILED"));
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));

        tap(servers(), "Office");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertEquals("Office", text(R.id.brokerNameLabel));
        assertEquals("broker.local", text(R.id.brokerAddressLabel));
        // On a first login the user name is empty and the domain spinner holds the broker's
        // domains.
        assertEquals("", text(R.id.usernameField));
        assertEquals(Arrays.asList("CORP", "LAB"), items(domains()));
    }

    @Test
    public void j5LogInConnectsTheOnlyDesktopAndRemembersUserAndDomain() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        tap(servers(), "Office");
        // A wrong password shows the broker's message in the login-failed dialog, and the login
        // screen stays up for another try.
        logIn("alice", "alice-pass", "LAB");
        final AlertDialog failed = awaitDialog(R.string.login_failed);
        assertEquals("Unknown user name or incorrect password.", shadowOf(failed).getMessage().toString());
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.fragment_rubato_broker_login_screen));

        logIn("alice", "alice-pw", "LAB");
        // This user has a single desktop, so the session starts at once and the desktops screen is
        // never shown.
        final Target target = awaitSession().getParcelableExtra("target-parcel");
        assertEquals("session-alice-1", target.getSessionId());
        assertFalse(shown(R.id.fragment_rubato_broker_desktops_screen));

        // After the session the login screen is filled from the stored server row with the last
        // user name and domain.
        comeBack();
        tap(servers(), "Office");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertEquals("alice", text(R.id.usernameField));
        assertEquals("LAB", domains().getSelectedItem());
        final RubatoBrokerDBO stored = manager().getAll(RubatoBrokerDBO.class).get(0);
        assertEquals("alice", stored.getUserName());
        assertEquals("LAB", stored.getDomain());
    }

    @Test
    public void j6PasscodeRoundIsBuiltFromTheBrokersDialog() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        tap(servers(), "Office");
        logIn("carol", "carol-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_dialog_screen);
        // The page is built from the broker's dialog: a prompt, a passcode field and a submit
        // button, in that order.
        final ViewGroup page = dialogPage();
        assertEquals("Enter the passcode sent to you.", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals("Passcode", ((EditText) page.getChildAt(1)).getHint().toString());
        assertEquals("Submit", ((Button) page.getChildAt(2)).getText().toString());
        assertEquals(3, page.getChildCount());

        ((EditText) page.getChildAt(1)).setText("654321");
        page.getChildAt(2).performClick();
        // A wrong passcode adds a fourth child with the broker's error text. Submitting runs off
        // the main thread, so this waits for it.
        waitFor("the passcode error", () -> page.getChildCount() == 4);
        assertEquals("Wrong passcode. Try again.", ((TextView) page.getChildAt(3)).getText().toString());

        ((EditText) page.getChildAt(1)).setText("123456");
        page.getChildAt(2).performClick();
        assertEquals("session-carol-1", ((Target) awaitSession().getParcelableExtra("target-parcel")).getSessionId());
    }

    @Test
    public void j7ChooseADesktopOrCancelItsConnection() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        tap(servers(), "Office");
        logIn("bob", "bob-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_desktops_screen);
        assertEquals(Arrays.asList("Bob Office", "Bob Lab", "Bob Build Machine"), names(desktops()));

        // The slower broker keeps the desktop connect running long enough for its progress dialog
        // to be cancelled.
        System.setProperty("rubato.broker.delayMs", "5000");
        tap(desktops(), "Bob Build Machine");
        final ProgressDialog progress = awaitProgress();
        // Cancel on the progress dialog leads to the transition error; its button returns to the
        // list after one disconnect and no session start.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(awaitDialog(R.string.presession_transition_error_msg), DialogInterface.BUTTON_POSITIVE);
        // Cleared so that the steps after this run at normal speed.
        System.clearProperty("rubato.broker.delayMs");
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));
        assertEquals(1, count("BrokerStandIn", "Disconnected from broker.local"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(servers(), "Office");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        ((EditText) activity.findViewById(R.id.passwordField)).setText("bob-pw");
        ((EditText) activity.findViewById(R.id.passwordField)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitShown(R.id.fragment_rubato_broker_desktops_screen);
        tap(desktops(), "Bob Lab");
        final Intent session = awaitSession();
        final Target target = session.getParcelableExtra("target-parcel");
        // A brokered desktop gets the address, port and ticket the broker returned, not the
        // server's own address.
        assertEquals("localhost", target.getIpAddress());
        assertEquals("4173", target.getPort());
        final GatewayTicket ticket = session.getParcelableExtra("gateway-ticket-parcel");
        assertEquals("ticket-bob-bob-2", ticket.getData());
        // The recent desktop is stored after the session starts, so this waits for it to show in
        // the list before reading the DB.
        waitFor("the recent desktop", () -> names(recents()).contains("Bob Lab"));
        // The recent desktop is found by name and desktop id under the one stored server.
        final RubatoRecentDesktopDBO recent = manager().getRecentDesktop("Bob Lab", "bob-2",
                manager().getAll(RubatoBrokerDBO.class).get(0));
        assertNotNull(recent);
    }

    @Test
    public void j8RecentDesktopLogsInStraightToThatDesktop() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        tap(servers(), "Office");
        logIn("bob", "bob-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_desktops_screen);
        tap(desktops(), "Bob Build Machine");
        awaitSession();
        waitFor("the recent desktop", () -> names(recents()).contains("Bob Build Machine"));
        comeBack();

        // No on the removal prompt keeps the recent desktop, so it can be tapped next.
        longPress(recents(), "Bob Build Machine");
        click(awaitDialog(R.string.prompt_to_remove_recent_desktop), DialogInterface.BUTTON_NEGATIVE);
        // A recent desktop opens the login screen with its user filled in; after login the session
        // goes straight to that desktop, without the desktops screen.
        tap(recents(), "Bob Build Machine");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertEquals("bob", text(R.id.usernameField));
        logIn("bob", "bob-pw", "CORP");
        final Target target = awaitSession().getParcelableExtra("target-parcel");
        assertEquals("session-bob-3", target.getSessionId());
        assertFalse(shown(R.id.fragment_rubato_broker_desktops_screen));
    }

    @Test
    public void j9DirectConnectionTargetsTheServersAddress() throws Exception {
        launchAnswered();
        // A direct server's address is used as the session target with port 4172, with no broker
        // connect and no recent desktop.
        addServer("Host", "127.0.0.2", true);
        tap(servers(), "Host");
        // The second tap lands while the first is still running and must not start a second
        // session; the idle and check below prove it.
        tap(servers(), "Host");
        final Intent session = awaitSession();
        final Target target = session.getParcelableExtra("target-parcel");
        assertEquals("127.0.0.2", target.getIpAddress());
        assertEquals("4172", target.getPort());
        assertNotNull(session.getParcelableExtra("gateway-ticket-parcel"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, count("RubatoBrokerUtility", "Connecting to broker"));
        assertTrue(names(recents()).isEmpty());
    }

    @Test
    public void j10OptionsAreStoredAndShownAgainAfterARestart() throws Exception {
        launchAnswered();
        assertFalse(stored().isFirstTime());
        click(R.id.optionsButton);
        awaitShown(R.id.fragment_rubato_options_screen);
        // After No to the usage question analytics is off, and the certificate spinner starts at
        // position 1.
        assertFalse(((CompoundButton) activity.findViewById(R.id.analyticsSwitch)).isChecked());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.certificateModeSpinner)).getSelectedItemPosition());
        select(R.id.certificateModeSpinner, 2);
        ((CompoundButton) activity.findViewById(R.id.hostNativeGesturesSwitch)).performClick();
        // Only the last choice, position 3 (1280x800), must be stored; the wait below watches for
        // its width.
        select(R.id.resolutionSpinner, 6);
        select(R.id.resolutionSpinner, 3);
        ((CompoundButton) activity.findViewById(R.id.analyticsSwitch)).performClick();
        // Options are stored off the main thread, so the checks wait until the width reaches the
        // DB.
        waitFor("the options to be stored", () -> stored().getPreferredWidth() == 1280);
        final RubatoPreferencesDBO stored = stored();
        assertEquals(2, stored.getCertificateMode());
        // The toggled gestures switch is stored as touch mode 1 and reads unchecked after the
        // restart.
        assertEquals(1, stored.getTouchMode());
        assertEquals(800, stored.getPreferredHeight());
        assertTrue(stored.isAnalyticsEnabled());

        // After the restart, each option is read back from the DB into the options screen.
        restart();
        assertNull(findDialog(R.string.anon_usage_title));
        click(R.id.optionsButton);
        awaitShown(R.id.fragment_rubato_options_screen);
        assertEquals(2, ((Spinner) activity.findViewById(R.id.certificateModeSpinner)).getSelectedItemPosition());
        assertFalse(((CompoundButton) activity.findViewById(R.id.hostNativeGesturesSwitch)).isChecked());
        assertEquals("1280x800", ((Spinner) activity.findViewById(R.id.resolutionSpinner)).getSelectedItem());
        assertTrue(((CompoundButton) activity.findViewById(R.id.analyticsSwitch)).isChecked());

        // The first screen's options went with it: a change reaches the shown ones alone.
        ((CompoundButton) activity.findViewById(R.id.analyticsSwitch)).performClick();
        // Lets the bus deliver the change, so that a options screen left from the first activity
        // would log its missing activity by now.
        drainBus();
        assertEquals(0, count("RubatoOptionsFragment", "getActivity() returned null!"));
    }

    @Test
    public void j11NoNetworkFailsEachBrokerStep() throws Exception {
        // The not-connected message is both logged by the activity and shown in the login-failed
        // dialog.
        final String notConnected = app.getString(R.string.your_device_isnt_connected_);
        launchAnswered();
        addServer("Office", "broker.local", false);

        // With no network, each broker step fails without reaching the broker: the connect here,
        // the login and the desktop connect below.
        network(false);
        tap(servers(), "Office");
        final AlertDialog retry = awaitDialog(R.string.presession_transition_error_msg);
        assertEquals(1, count(TAG, notConnected));
        network(true);
        // Retry after the network is back carries on to the login screen.
        click(retry, DialogInterface.BUTTON_POSITIVE);
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        network(false);
        logIn("bob", "bob-pw", "CORP");
        final AlertDialog failed = awaitDialog(R.string.login_failed);
        assertEquals(notConnected, shadowOf(failed).getMessage().toString());
        click(failed, DialogInterface.BUTTON_POSITIVE);

        network(true);
        logIn("bob", "bob-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_desktops_screen);
        network(false);
        tap(desktops(), "Bob Lab");
        click(awaitDialog(R.string.presession_transition_error_msg), DialogInterface.BUTTON_POSITIVE);
        // One not-connected line each for the connect, the login and the desktop connect.
        assertEquals(3, count(TAG, notConnected));
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j12MicrophonePermissionIsRequestedOrExplainedFirst() throws Exception {
        // Denied and no rationale needed: the activity asks for the microphone with request code
        // 1.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launchAnswered();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granted: no request is made on the next launch.
        restart();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // restart cannot be used here, because the rationale flag must be set between stopping the
        // old activity and launching the new one.
        controller.pause().stop().destroy();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        launch();
        // With a rationale to give, the activity shows an explanation with a neutral button
        // instead of asking at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog explanation = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                explanation = (AlertDialog) dialog;
            }
        }
        // Dismissing the explanation sends the permission request with code 1.
        click(explanation, DialogInterface.BUTTON_NEUTRAL);
        waitFor("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void j12BackLeavesOptionsAndIsIgnoredWhileATaskRuns() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        click(R.id.optionsButton);
        awaitShown(R.id.fragment_rubato_options_screen);
        // Back on the options screen returns to the server list without leaving the activity.
        activity.onBackPressed();
        awaitShown(R.id.fragment_rubato_show_brokers_screen);

        // Slows the broker so that a back press lands while the connect task runs.
        System.setProperty("rubato.broker.delayMs", "1000");
        tap(servers(), "Office");
        // Back is ignored while a broker task runs, so the activity must not be finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // the hello step has ended, the next one's request runs
        waitFor("the hello task to end", () -> count(TAG, "sendBrokerHello::") == 1);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        // After the last task has ended and the looper is idle, nothing runs, so back finishes the
        // activity.
        waitFor("the connect task to end", () -> count(TAG, "getAuthenticationConfiguration::") == 1);
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------------------
    // Rules and error paths
    // ---------------------------------------------------------------------------------------

    // The login state chain

    @Test
    public void failedPasscodeRoundGoesBackToLoginAndTheChainResumesThere() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        tap(servers(), "Office");
        logIn("carol", "carol-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_dialog_screen);
        // With the network down, submitting the passcode fails the round and leads back to the
        // login screen.
        network(false);
        dialogPage().getChildAt(2).performClick();
        click(awaitDialog(R.string.login_failed), DialogInterface.BUTTON_POSITIVE);
        awaitShown(R.id.fragment_rubato_broker_login_screen);

        network(true);
        logIn("carol", "carol-pw", "CORP");
        awaitShown(R.id.fragment_rubato_broker_dialog_screen);
        ((EditText) dialogPage().getChildAt(1)).setText("123456");
        dialogPage().getChildAt(2).performClick();
        awaitSession();
        // The second login starts again from GET_AUTH_SUCCEEDED: the connection and hello are
        // kept, and only the authentication steps repeat before the desktop connects.
        assertEquals(Arrays.asList(
                "NOT_CONNECTED => CONNECT_SUCCEEDED",
                "CONNECT_SUCCEEDED => HELLO_SUCCEEDED",
                "HELLO_SUCCEEDED => GET_AUTH_SUCCEEDED",
                "GET_AUTH_SUCCEEDED => AUTHENTICATE_INCOMPLETE",
                "AUTHENTICATE_INCOMPLETE => AUTHENTICATE_FAILED",
                "GET_AUTH_SUCCEEDED => AUTHENTICATE_INCOMPLETE",
                "AUTHENTICATE_INCOMPLETE => AUTHENTICATE_SUCCEEDED",
                "AUTHENTICATE_SUCCEEDED => DESKTOP_CONNECT_SUCCEEDED"), transitions());
    }

    // Certificate modes

    @Test
    public void warnModeAsksBeforeAnUnverifiedBroker() throws Exception {
        launchAnswered();
        addServer("Lab", "untrusted.local", false);
        // In the default mode (spinner position 1) an unverified broker asks first: Cancel
        // disconnects and keeps the list, and Continue goes on to login.
        tap(servers(), "Lab");
        click(awaitDialog(R.string.connection_cannot_be_verified_), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));
        assertEquals(1, count("BrokerStandIn", "Disconnected from untrusted.local"));

        tap(servers(), "Lab");
        click(awaitDialog(R.string.connection_cannot_be_verified_), DialogInterface.BUTTON_POSITIVE);
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertEquals("Lab", text(R.id.brokerNameLabel));
    }

    @Test
    public void fullModeRefusesAnUnverifiedBrokerAndNoneModeTrustsIt() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        addServer("Lab", "untrusted.local", false);
        // Mode 2 refuses the unverified broker outright, while the verified one still connects;
        // mode 0 connects to it with no dialog.
        chooseCertificateMode(2);
        tap(servers(), "Lab");
        click(awaitDialog(R.string.untrusted_connection_), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.fragment_rubato_show_brokers_screen));
        assertEquals(1, count("BrokerStandIn", "Disconnected from untrusted.local"));
        tap(servers(), "Office");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        // Cancelling the login goes back to the list so the next mode can be chosen.
        click(R.id.cancelLoginButton);

        chooseCertificateMode(0);
        tap(servers(), "Lab");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertNull(findDialog(R.string.connection_cannot_be_verified_));
        assertEquals("Lab", text(R.id.brokerNameLabel));
    }

    // Duplicate-click filter

    @Test
    public void aSecondTapOnTheSameItemIsDroppedUntilTheScreenChanges() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        // Slows the connect so the second tap lands while the first is still running; only one
        // connect is logged.
        System.setProperty("rubato.broker.delayMs", "300");
        tap(servers(), "Office");
        tap(servers(), "Office");
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        assertEquals(1, count("RubatoBrokerUtility", "Connecting to broker"));

        // After the screen changes, the same row is accepted again and connects a second time.
        click(R.id.cancelLoginButton);
        tap(servers(), "Office");
        waitFor("the second connect", () -> count("RubatoBrokerUtility", "Connecting to broker") == 2);
        awaitShown(R.id.fragment_rubato_broker_login_screen);
    }

    // List refresh after removal

    @Test
    public void removalsRefreshTheRecentDesktops() throws Exception {
        launchAnswered();
        addServer("Office", "broker.local", false);
        connectAlice();
        // Removing the recent desktop clears it from the list and the DB but keeps its server.
        longPress(recents(), "Alice's Desktop");
        click(awaitDialog(R.string.prompt_to_remove_recent_desktop), DialogInterface.BUTTON_POSITIVE);
        assertTrue(names(recents()).isEmpty());
        assertTrue(manager().getAll(RubatoRecentDesktopDBO.class).isEmpty());
        assertEquals(Arrays.asList("Office"), names(servers()));

        connectAlice();
        // Removing a server also removes the recent desktops under it, from the list and the DB.
        longPress(servers(), "Office");
        click(awaitDialog(R.string.prompt_to_remove_broker), DialogInterface.BUTTON_POSITIVE);
        assertTrue(names(servers()).isEmpty());
        assertTrue(names(recents()).isEmpty());
        assertTrue(manager().getAll(RubatoRecentDesktopDBO.class).isEmpty());
    }

    // ---------------------------------------------------------------------------------------
    // A user's steps
    // ---------------------------------------------------------------------------------------

    /** Launches the LAUNCHER activity as the start does and waits for the splash screen to go. */
    private void launch() throws Exception {
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume with the launch intent, as a
        // start from the launcher does.
        controller = Robolectric.buildActivity(RubatoPreSessionActivity2.class, launch).setup();
        activity = controller.get();
        waitFor("the splash screen to go",
                () -> activity.findViewById(R.id.splashScreen).getVisibility() == View.GONE);
        // Lets events posted during start-up be delivered before the test goes on.
        drainBus();
    }

    /** Launches on the fresh DB and answers the first-run question with No thanks. */
    private void launchAnswered() throws Exception {
        launch();
        click(awaitDialog(R.string.anon_usage_title), DialogInterface.BUTTON_NEGATIVE);
    }

    /** Leaves the activity and launches a new one on the same application and DB. */
    private void restart() throws Exception {
        // The same Application object, and the DB it opened, carries over to the next launch.
        controller.pause().stop().destroy();
        launch();
    }

    /** Comes back from the session, as the activity does when the in-session one finishes. */
    private void comeBack() throws Exception {
        // Stop, restart and resume are the calls the activity gets when the activity it started
        // finishes.
        controller.pause().stop().restart().resume();
        awaitShown(R.id.fragment_rubato_show_brokers_screen);
    }

    private void addServer(final String name, final String address, final boolean direct) throws Exception {
        // Opens the add screen only if it is not already up, as after a refused add.
        if (!shown(R.id.fragment_rubato_edit_brokers_screen)) {
            click(R.id.editBrokerButton);
            awaitShown(R.id.fragment_rubato_edit_brokers_screen);
        }
        ((EditText) activity.findViewById(R.id.addConnectionServerNameField)).setText(name);
        ((EditText) activity.findViewById(R.id.addConnectionServerUrlField)).setText(address);
        final CheckBox box = activity.findViewById(R.id.directConnectionCheckBox);
        // performClick toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (box.isChecked() != direct) {
            box.performClick();
        }
        click(R.id.addServerButton);
        // A server with both fields filled and a new name must now be in the list; empty fields
        // and names already listed are skipped, since their adds are meant to be refused.
        if (!name.isEmpty() && !address.isEmpty() && !names(servers()).contains(name)) {
            fail(name + " was not added");
        }
    }

    private void logIn(final String user, final String password, final String domain) throws Exception {
        awaitShown(R.id.fragment_rubato_broker_login_screen);
        ((EditText) activity.findViewById(R.id.usernameField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        // The domain is chosen by its position among the spinner's items.
        domains().setSelection(items(domains()).indexOf(domain));
        click(R.id.sendLoginButton);
    }

    /** Logs alice in on Office (her one desktop connects at once) and comes back to the list. */
    private void connectAlice() throws Exception {
        tap(servers(), "Office");
        logIn("alice", "alice-pw", "CORP");
        awaitSession();
        // The recent desktop is stored after the session starts, so this waits before going back
        // to the list.
        waitFor("the recent desktop", () -> names(recents()).contains("Alice's Desktop"));
        comeBack();
    }

    private void chooseCertificateMode(final int mode) throws Exception {
        click(R.id.optionsButton);
        awaitShown(R.id.fragment_rubato_options_screen);
        select(R.id.certificateModeSpinner, mode);
        // The mode is stored off the main thread, so this waits until the DB holds it before
        // leaving the options screen.
        waitFor("certificate mode " + mode, () -> stored().getCertificateMode() == mode);
        activity.onBackPressed();
        awaitShown(R.id.fragment_rubato_show_brokers_screen);
    }

    private void select(final int spinnerId, final int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's selection listener run on the main looper.
        idle();
    }

    private void network(final boolean up) {
        final ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile get the same state, so either one the app reads reports the network
        // up or down.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    private void click(final int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Clicks the dialog's button, then idles so its listener runs.
     */
    private void click(final AlertDialog dialog, final int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private void tap(final ListView list, final String name) {
        final int position = names(list).indexOf(name);
        assertTrue(name + " is not listed", position >= 0);
        // Clicks the row as the list would, with its on-screen view, position and adapter id.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private void longPress(final ListView list, final String name) {
        final int position = names(list).indexOf(name);
        assertTrue(name + " is not listed", position >= 0);
        // The long press must be handled, or no prompt follows.
        assertTrue(row(list, position).performLongClick());
        idle();
    }

    /** The row the list shows on screen for the position. */
    private View row(final ListView list, final int position) {
        // getChildAt counts only visible rows, so the first visible position is subtracted:
        // position 3 with row 1 at the top gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    // ---------------------------------------------------------------------------------------
    // What the user sees
    // ---------------------------------------------------------------------------------------

    private ListView servers() {
        // Both server screens hold a list with the same id, so each is found inside its own
        // screen.
        return activity.findViewById(R.id.fragment_rubato_connection_servers_show_screen)
                .findViewById(R.id.connectionServersListView);
    }

    private ListView editServers() {
        return activity.findViewById(R.id.fragment_rubato_connection_servers_edit_screen)
                .findViewById(R.id.connectionServersListView);
    }

    private ListView recents() {
        return activity.findViewById(R.id.recentDesktopsListView);
    }

    private ListView desktops() {
        return activity.findViewById(R.id.brokerDesktopsListView);
    }

    private Spinner domains() {
        return activity.findViewById(R.id.domainSpinner);
    }

    private ViewGroup dialogPage() {
        return activity.findViewById(R.id.dialogAuthPage);
    }

    /** The first line of each row, as the list's adapter draws it. */
    private static List<String> names(final ListView list) {
        final List<String> names = new ArrayList<>();
        // Each row is built fresh from the adapter, so rows not on screen are read too; with no
        // adapter the list is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            final ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // The first child of the row is read as the name.
            names.add(((TextView) row.getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static List<String> items(final Spinner spinner) {
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private String text(final int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean shown(final int fragmentId) {
        final Fragment fragment = activity.getFragmentManager().findFragmentById(fragmentId);
        // Screens are switched by hiding fragments, so a fragment that exists but is hidden counts
        // as not shown.
        return fragment != null && !fragment.isHidden();
    }

    private void awaitShown(final int fragmentId) {
        // The fragment's resource name goes in the timeout message.
        waitFor("screen " + app.getResources().getResourceEntryName(fragmentId), () -> shown(fragmentId));
    }

    private AlertDialog awaitDialog(final int titleOrMessage) {
        // A one-element array carries the dialog out of the lambda.
        final AlertDialog[] found = new AlertDialog[1];
        waitFor("dialog " + app.getString(titleOrMessage), () -> (found[0] = findDialog(titleOrMessage)) != null);
        return found[0];
    }

    /** The showing dialog (not a progress dialog) with this title or message. */
    private AlertDialog findDialog(final int titleOrMessage) {
        final String text = app.getString(titleOrMessage);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog, so it is left out here and found by awaitProgress
            // instead.
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                final ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                // String.valueOf turns a null title or message into the text "null" instead of
                // throwing.
                if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private ProgressDialog awaitProgress() {
        final ProgressDialog[] found = new ProgressDialog[1];
        waitFor("a progress dialog with Cancel", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a progress dialog with a Cancel button counts; if more than one is showing,
                // the last is kept.
                if (dialog.isShowing() && dialog instanceof ProgressDialog
                        && ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    found[0] = (ProgressDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The in-session activity started by the pre-session one, with its extras. */
    private Intent awaitSession() {
        final Intent[] started = new Intent[1];
        waitFor("the in-session activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The started activity must be the in-session one.
        assertEquals(RubatoInSessionActivity2.class.getName(), started[0].getComponent().getClassName());
        // Waits for the session task's log line, so the test goes on only once that task has
        // ended.
        waitFor("the session task to end", () -> count(TAG, "switchToSession::") == sessions + 1);
        sessions++;
        return started[0];
    }

    /** Whether an analytics event reaches the tracker, which logs each hit. */
    private static boolean trackerHit() {
        // The tracker logs each hit, so a longer log after the post means the event got through.
        final int before = ShadowLog.getLogsForTag("Tracker").size();
        post(RubatoCheckpointBusEvent.createAnalytics("Test", "Hit"));
        return ShadowLog.getLogsForTag("Tracker").size() > before;
    }

    /** Lets the bus deliver what was posted so far and the main looper run what that posted. */
    private static void drainBus() {
        // post waits for this event to finish and then idles the looper.
        post(RubatoCheckpointBusEvent.createGeneric("Test: drain"));
    }

    private static void post(final RubatoBusEvent event) {
        // The bus must accept the event, or the wait below could never end.
        assertTrue(RubatoEventBus.getInstance().post(event));
        waitFor("the bus event", event::isFinished);
        idle();
    }

    private static RubatoDBManager manager() {
        return RubatoDBHelper.getInstance().getManager();
    }

    /** The preferences as stored in the DB. */
    private static RubatoPreferencesDBO stored() {
        try {
            // Reads the preferences row again by its id, so values stored by background tasks are
            // seen.
            return manager().get(RubatoPreferencesDBO.class, manager().getPreferences().getId());
        } catch (SQLException e) {
            // A DB error fails the test.
            throw new AssertionError(e);
        }
    }

    /** The login state changes the activity logged, in order. */
    private static List<String> transitions() {
        final List<String> transitions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            // State changes are logged as "old => new", so only lines holding the arrow are kept.
            if (item.msg.contains(" => ")) {
                transitions.add(item.msg);
            }
        }
        return transitions;
    }

    private static int count(final String tag, final String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches on a substring, so a line that holds more text around it still counts.
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the app's background threads going on, until the condition holds. */
    private static void waitFor(final String what, final BooleanSupplier condition) {
        // Gives up after ten seconds and checks again every 20 ms; background threads keep running
        // between checks.
        final long end = System.currentTimeMillis() + 10000L;
        while (true) {
            // The looper is idled first, so work the background threads posted to the main thread
            // runs before each check.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
