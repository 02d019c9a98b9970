/*
 * Drives the real application under Robolectric from its launcher activity, then into a session,
 * and checks analytics hits, the crash report, log checkpoints, statistics and bus shutdown.
 * Checks mostly read ShadowLog messages by tag. awaitLog polls until a matching message appears,
 * since the bus and the stub host work on other threads. buildSession stores the activity in
 * session and holds the activity's AsyncTask work until release runs it, which lets a test act
 * before the core exists. launch must come first in each test; tearDown ends any session left
 * open.
 */
package com.drarovex.rubato.client.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.core.client.ConnectionState;
import com.drarovex.pcoip.core.client.DisconnectCause;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.RubatoCrashReportingActivity;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;
import com.drarovex.rubato.client.ui.presession.RubatoPreSessionActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import stubs.RubatoHostRunner;
import stubs.RubatoProcessExit;
import stubs.pcoip.ShadowPCoIPCoreClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.RubatoLooper.await;
import static support.RubatoLooper.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application-wide jobs J24-J26, from the start: the launcher activity with the real
 * Application, DB and bus, then a session as the pre-session activity starts it.
 */
@RunWith(RubatoHostRunner.class)
public class RubatoApplicationJobsTest {

    private Application app;
    /**
     * Set by buildSession; tearDown closes it only if it was built and not yet destroyed.
     */
    private ActivityController<RubatoInSessionActivity2> session;

    @Before
    public void setUp() {
        // Sends every log line to standard output as well as to the store that logs() reads.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The user leaves the session, which disconnects the core.
        if (session != null && !session.get().isDestroyed()) {
            // The activity is finished, paused, given 100 to settle, then stopped and destroyed,
            // in the order a user leaving it would cause.
            session.get().finish();
            session.pause();
            settle(100);
            session.stop().destroy();
        }
        // Runs after every test, with or without a session, so the stub host is waited on before
        // the next test starts.
        ShadowPCoIPCoreClient.awaitHost(1000);
    }

    // ---------------------------------------------------------------------------------------
    // J24 analytics

    @Test
    public void j24AnalyticsHitsReachTheTrackerWhenEnabled() throws Exception {
        launch();
        // Agreeing to the first-run question is what turns the analytics preference on.
        answerUsageQuestion(R.string.ok);
        assertTrue(RubatoDBHelper.getInstance().getManager().getPreferences().isAnalyticsEnabled());

        startSession();
        // The session's connected state becomes the expected hit once analytics is enabled.
        awaitLog("Tracker", "Hit for UA-XXXXXXXX-X: {type=event, category=Core, action=Connection state, label=CONNECTED(1)[NONE (0)]}");
    }

    /** No hits while analytics is off; the preference switches them on, once, and off again. */
    @Test
    public void analyticsFollowsThePreference() throws Exception {
        launch();
        answerUsageQuestion(R.string.no_thanks);
        startSession();
        // The wait gives any hit time to be logged before the count of zero is taken.
        settle(300);
        assertEquals(0, logs("Tracker").size());

        // Switched on twice: still one hit an event.
        RubatoDBHelper.getInstance().getManager().getPreferences().setAnalyticsEnabled(true);
        RubatoDBHelper.getInstance().getManager().getPreferences().setAnalyticsEnabled(true);
        // The stub host reports a new state, which the enabled analytics turns into one hit.
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.CONGESTED, DisconnectCause.NONE);
        awaitLog("Tracker", "Hit for UA-XXXXXXXX-X: {type=event, category=Core, action=Connection state, label=CONGESTED(2)[NONE (0)]}");
        // Waiting after the first hit lets a duplicate show up before the count is checked.
        settle(300);
        assertEquals(1, logs("Tracker").size());

        RubatoDBHelper.getInstance().getManager().getPreferences().setAnalyticsEnabled(false);
        ShadowPCoIPCoreClient.hostConnectionState(ConnectionState.CONNECTED, DisconnectCause.NONE);
        // The host must have delivered the state change before the count is taken, or the
        // unchanged count would prove nothing.
        ShadowPCoIPCoreClient.awaitHost(1000);
        settle(300);
        assertEquals(1, logs("Tracker").size());
    }

    // ---------------------------------------------------------------------------------------
    // J25 crash report

    /**
     * The app's handler ends the process with System.exit(1) after starting the crash activity;
     * the host's security manager turns that exit into an exception, so the test JVM lives on.
     */
    @Test
    public void j25UncaughtExceptionShowsTheCrashReport() throws Exception {
        launch();
        // A bare thread with no handler of its own, so the uncaught exception reaches the
        // application's default handler.
        final Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("Boom in a background task");
            }
        }, "Failing task");
        final RubatoProcessExit exit = new RubatoProcessExit();
        // The exit-catching security manager is installed only around the failing thread and
        // removed in finally, so later tests run without it.
        System.setSecurityManager(exit);
        try {
            task.start();
            task.join();
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit was attempted, with status 1.
        assertEquals("[1]", exit.statuses.toString());

        final Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(RubatoCrashReportingActivity.class.getName(), crash.getComponent().getClassName());
        final String stacktrace = crash.getStringExtra("key-stacktrace");
        // The stacktrace extra must begin with the exception's class and message.
        assertTrue(stacktrace, stacktrace.startsWith("java.lang.IllegalStateException: Boom in a background task"));

        // Building the report from the same intent checks that its first content view shows the
        // stacktrace text as given.
        final RubatoCrashReportingActivity report = Robolectric.buildActivity(RubatoCrashReportingActivity.class, crash).setup().get();
        final ViewGroup content = report.findViewById(android.R.id.content);
        assertEquals(stacktrace, ((TextView) content.getChildAt(0)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------
    // J26 checkpoints and statistics

    @Test
    public void j26CheckpointsAndStatisticsInTheLog() throws Exception {
        launch();
        // Each checkpoint is awaited on its own; the order of the messages is not checked.
        for (String step : new String[] {"Creating PCoIP client application...", "Creating font-utility...",
                "Creating db-utility...", "Creating general-utility..."}) {
            awaitLog("RubatoClientCheckpointListener", step);
        }

        // The periodic tasks, as their timer runs them every two minutes: the battery's
        // statistics need a previous reading.
        final List<TimerTask> tasks = periodicTasks();
        // Runs each task twice directly instead of waiting for its timer. The second battery
        // reading equals the first, hence the expected delta of 0.0%.
        for (int round = 0; round < 2; round++) {
            for (TimerTask task : tasks) {
                task.run();
            }
        }
        for (String statistic : new String[] {"Memory: Pss (total/native)=", "Battery: current=80.0%, delta=0.0%",
                "Network: (Current) Rx=", "Network: (Total) Rx="}) {
            awaitLog("RubatoClientStatisticsListener", statistic);
        }

        // The session window loses focus: its statistics.
        startSession();
        // Losing window focus is what makes the session log its statistics.
        session.windowFocusChanged(false);
        awaitLog("RubatoClientStatisticsListener", "Session resumed:            0 time(s)");
        assertLogged("RubatoClientStatisticsListener", "Session establishment took: ");
        assertLogged("RubatoClientStatisticsListener", "First image data took:      ");
        assertLogged("RubatoClientStatisticsListener", "RTT:                        200ms");
        assertLogged("RubatoClientStatisticsListener", "Session resume failed:      false");
    }

    /** The application ends: its bus stops, and the bus's thread with it. */
    @Test
    public void terminatingEndsTheBusAndItsThread() throws Exception {
        launch();
        final RubatoEventBus bus = RubatoEventBus.getInstance();
        // The bus must report not running as soon as onTerminate returns, while its thread's exit
        // message is awaited because the thread ends later.
        app.onTerminate();
        assertFalse(bus.isRunning());
        awaitLog("RubatoEventBus", "Event-thread exiting.");
    }

    /**
     * Focus lost before the session's core exists: the bus catches the statistics listener's
     * failure, no crash. A statistic the core does not know yet is left out, the others are logged.
     */
    @Test
    public void sessionStatisticsSkipWhatIsNotKnownYet() throws Exception {
        launch();
        // A core latency of 1500 is expected to show as an RTT of 3000ms below; the property is
        // cleared in finally for the other tests.
        System.setProperty("rubato.core.latencyMs", "1500");
        try {
            // The held set-up tasks keep the core from being created, so losing focus now makes
            // the statistics listener fail on the bus.
            final List<Runnable> held = buildSession();
            session.windowFocusChanged(false);
            awaitLog("RubatoEventBus", "An exception occurred on bus-event [RubatoBusEvent [type=INFO_SESSION_STATS");
            release(held);
            // Drains every started activity and fails if any of them is the crash report.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                assertFalse(started.toString(), started.getComponent() != null
                        && RubatoCrashReportingActivity.class.getName().equals(started.getComponent().getClassName()));
            }

            session.windowFocusChanged(true);
            // Once released, the set-up tasks create the core, which this waits for before the
            // second focus change.
            await("the core", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return RubatoCoreUtility.getInstance() != null;
                }
            });
            // The host has not answered yet: no establishment time and no first image.
            session.windowFocusChanged(false);
            awaitLog("RubatoClientStatisticsListener", "Session resume failed:      false");
            assertLogged("RubatoClientStatisticsListener", "RTT:                        3000ms");
            assertFalse(logs("RubatoClientStatisticsListener").toString().contains("Session establishment took"));
            assertFalse(logs("RubatoClientStatisticsListener").toString().contains("First image data took"));
        } finally {
            System.clearProperty("rubato.core.latencyMs");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** The start: the manifest's launcher activity. */
    private void launch() throws Exception {
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launch intent must name the pre-session activity.
        assertEquals(RubatoPreSessionActivity2.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(RubatoPreSessionActivity2.class, intent).setup();
        settle(300);
    }

    /** The first-run question about anonymous usage statistics. */
    private void answerUsageQuestion(int button) throws Exception {
        final String message = app.getString(R.string.anon_usage_msg);
        // Waits for the dialog with this exact message, since another dialog could be the latest
        // one shown.
        await("the usage question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // R.string.ok presses the positive button; any other string id presses the negative one.
        dialog.getButton(button == R.string.ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
    }

    /** A direct-connect session as the pre-session activity starts it, shown. */
    private void startSession() throws Exception {
        startSessionWithoutWaiting();
        await("the session shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the activity reports its in-session view.
                return session.get().isInSessionView();
            }
        });
    }

    private void startSessionWithoutWaiting() {
        release(buildSession());
    }

    /**
     * Builds the session activity. On a device the core comes up after the window's first layout:
     * the activity's set-up tasks are held until {@link #release} while the window is shown.
     */
    private List<Runnable> buildSession() {
        final Intent intent = new Intent(app, RubatoInSessionActivity2.class)
                .putExtra("target-parcel", new Target("127.0.0.1", "hostname", "sni", "4172", "sessionId", "directConnectTag"))
                .putExtra("gateway-ticket-parcel", new GatewayTicket(false, "data", "creationTime", "expiryTime"));
        final List<Runnable> held = new ArrayList<>();
        // Collects instead of runs every AsyncTask command queued while the activity is set up.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        session = Robolectric.buildActivity(RubatoInSessionActivity2.class, intent).setup();
        // Restores the normal executor, so only the work queued during setup is held.
        ShadowPausedAsyncTask.reset();
        return held;
    }

    private static void release(List<Runnable> held) {
        for (Runnable task : held) {
            // The serial executor runs the held tasks one at a time, in the order they were
            // queued.
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
    }

    /** The application's periodic statistics tasks (memory, battery, network), in their order. */
    private List<TimerTask> periodicTasks() throws Exception {
        final List<TimerTask> tasks = new ArrayList<>();
        // Tries nested classes named RubatoClientApplication$1 to $9 and stops at the first
        // missing name. It keeps those extending TimerTask, built with the application as
        // constructor argument; exactly three must turn up.
        for (int i = 1; i < 10; i++) {
            final Class<?> inner;
            try {
                inner = Class.forName(RubatoClientApplication.class.getName() + "$" + i);
            } catch (ClassNotFoundException e) {
                break;
            }
            if (TimerTask.class.isAssignableFrom(inner)) {
                tasks.add((TimerTask) ReflectionHelpers.callConstructor(inner,
                        ReflectionHelpers.ClassParameter.from(RubatoClientApplication.class, app)));
            }
        }
        assertEquals(3, tasks.size());
        return tasks;
    }

    private static List<String> logs(String tag) {
        final List<String> messages = new ArrayList<>();
        // Messages come back in logged order, for this tag only.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void assertLogged(String tag, String start) {
        for (String message : logs(tag)) {
            // A match is a message starting with the text, or one with it right after a prefix
            // ending in "] ".
            if (message.startsWith(start) || message.contains("] " + start)) {
                return;
            }
        }
        throw new AssertionError("Not logged by " + tag + ": " + start + " in " + logs(tag));
    }

    private static void awaitLog(final String tag, final String start) throws Exception {
        // An assertion error from assertLogged means not yet, so polling goes on until await gives
        // up.
        await(tag + ": " + start, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    assertLogged(tag, start);
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            }
        });
    }
}
