/*
 * Sets up the client process. Native libraries load when the class initializes. onCreate then
 * installs a crash handler, builds the event bus and its listeners, creates the font and database
 * utilities, and schedules three periodic statistics tasks. Progress and statistics go out as
 * checkpoint events on the shared bus, where the listeners registered here log them. The analytics
 * listener is added or removed to match the stored preference: first after the database opens,
 * then again on each preferences-changed event. onTerminate posts a last checkpoint and shuts the
 * bus down.
 */
package com.drarovex.rubato.client.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.SystemClock;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoListenerWarningEvent;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoDBManager;
import com.drarovex.rubato.client.ui.RubatoCrashReportingActivity;
import com.drarovex.rubato.client.ui.RubatoDialogBuilder;
import com.drarovex.rubato.client.ui.RubatoFontUtility;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoTimer;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class RubatoClientApplication extends Application {
    static {
        // Runs once at class initialization, so these libraries are loaded before onCreate runs.
        RubatoLog.d(RubatoClientApplication.class.getSimpleName(), "Loading native libraries...");

        // OpenSSL
        System.loadLibrary("openssl");

        // Broker client
        System.loadLibrary("pcoip.broker.client");

        // VChan
        System.loadLibrary("protobuf");
        System.loadLibrary("pcoip_vchan_mobile");
        System.loadLibrary("pcoip_vchan_clipboard");

        // PCoIP core-client
        System.loadLibrary("pcoip.vchan.plugins");
        System.loadLibrary("pcoip.core.client");
    }

    /**
     * Set only when the database helper opens; updateAnalyticsListener reads the preferences
     * through it.
     */
    private RubatoDBManager theDbManager;

    // GAnalytics listener (need access for when the preference changes)
    private RubatoBusEventListener listener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Register unhandled-exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Logs the error, turns the stack trace into a string for the crash screen, starts
                // that screen, then ends the process with exit status 1.
                RubatoLog.e(RubatoUtility.class.getSimpleName(), e.getMessage(), e);

                // Get a print stack-trace
                StringWriter result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.getBuffer().toString();

                // Launch the RubatoCrashReportingActivity activity.
                Intent i = new Intent(getApplicationContext(), RubatoCrashReportingActivity.class);
                i.putExtra(RubatoConstants.KEY_STACKTRACE, stacktrace);
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from the
                // application context, not from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                // exit the app
                System.exit(1);
            }
        });

        // (may already be created)
        if (RubatoEventBus.getInstance() == null) {
            // Created only when absent, so a bus made earlier is reused instead of replaced.
            RubatoEventBus.createInstance();
        }
        RubatoEventBus.getInstance().addListener(RubatoDialogBuilder.getInstance());
        RubatoEventBus.getInstance().addListener(new RubatoClientCheckpointListener());
        RubatoEventBus.getInstance().addListener(new RubatoClientStatisticsListener());
        // Handles two application-level events: a preference change re-checks the analytics
        // listener, and a slow-listener warning is logged. Any other type returns false.
        RubatoEventBus.getInstance().addListener(new RubatoBusEventListener() {
            @Override
            public boolean onBusEvent(RubatoBusEvent event) {
                boolean handled = true;
                switch (event.getType()) {
                    case PREFERENCES_CHANGED:
                        updateAnalyticsListener();
                        break;
                    case WARNING_LISTENER_RUNNING_LONG:
                        final RubatoListenerWarningEvent e = (RubatoListenerWarningEvent) event;
                        RubatoLog.w(RubatoClientApplication.class.getSimpleName(), "Listener is doing too much work on the event-bus thread: " + e.getListener());
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        // Posted after the listeners are added, so the checkpoint listener is already registered
        // for it.
        RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Creating PCoIP client application..."));
        RubatoLog.v(getClass().getSimpleName(), RubatoConstants.BUILD_INFO);

        // Font utility (load TTF)...
        try {
            RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Creating font-utility..."));
            // A failure here is only logged as a warning, and startup continues without the font
            // utility.
            RubatoFontUtility.createInstance(this);
        } catch (RuntimeException e) {
            RubatoLog.w(getClass().getSimpleName(), "Unable to instantiate font-utility: " + e.getMessage(), e);
        }

        // DB utility...
        try {
            RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Creating db-utility..."));

            RubatoDBHelper dbHelper = RubatoDBHelper.createInstance(this);
            // Registers the helper with ORMLite's OpenHelperManager, so later helper lookups get
            // this instance.
            OpenHelperManager.setHelper(dbHelper);

            theDbManager = dbHelper.getManager();

            // theDbManager must be set before this call, because updateAnalyticsListener reads the
            // analytics preference through it.
            updateAnalyticsListener();
        } catch (SQLException e) {
            // A database failure is logged and turned into a fatal-error dialog event; onCreate
            // still goes on to schedule the statistics tasks.
            RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);

            // Trigger fatal-error dialog
            RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent.createShowFatalErrorDialog(e));
        }

        // General utility...
        RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Creating general-utility..."));
        RubatoUtility.initialize(getApplicationContext());

        // Debug.MemoryInfo sizes are in kB, so dividing by 1024 gives MB; for example, 204800 kB
        // gives 200.0MB. The max fields belong to this task instance and keep the highest value
        // seen across all ticks.
        RubatoUtility.schedulePeriodicTask(new TimerTask() {
            float maxPss = 0;
            float maxPrivate = 0;

            @Override
            public void run() {
                final Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memInfo);

                final float totalPss = memInfo.getTotalPss() / 1024f;
                maxPss = Math.max(totalPss, maxPss);

                final float totalPrivate = memInfo.getTotalPrivateDirty() / 1024f;
                maxPrivate = Math.max(totalPrivate, maxPrivate);

                RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createStatistics(String.format(
                        "Memory: Pss (total/native)=%.1fMB/%.1fMB (Max=%.1fMB), Private (total/native)=%.1fMB/%.1fMB (Max=%.1fMB)",
                        totalPss, memInfo.nativePss / 1024f, maxPss,
                        totalPrivate, memInfo.nativePrivateDirty / 1024f, maxPrivate)));
            }
        }, RubatoConstants.STATISTICS_PERIOD_MS);

        RubatoUtility.schedulePeriodicTask(new TimerTask() {
            final RubatoTimer elapsedTimer = new RubatoTimer("Rubato statistics timer");
            long t0 = SystemClock.uptimeMillis();
            float initPct = Float.NaN;
            float lastPct = Float.NaN;

            @Override
            public void run() {
                // The return value is the milliseconds since the previous tick; the rate below
                // takes the time since the first sample instead.
                final float elapsedMs = elapsedTimer.toctic();

                final Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Battery percentage from level and scale; for example, level 45 of scale 50 gives
                // 90.0%.
                final float pct = (level * 100f) / scale;

                // lastPct is NaN only on the first tick. That tick records the starting level and
                // time and posts nothing. Later ticks post the current level, the change since the
                // previous tick, and the average rate since the first tick. For example, 90% at
                // the start and 88% four minutes later gives (88-90)/4 = -0.50%/min.
                if (!Float.isNaN(lastPct)) {
                    final long elapsedAccMs = SystemClock.uptimeMillis() - t0;
                    // The average rate since the first sample, per minute.
                    final float rate = (pct - initPct) / (elapsedAccMs / 60000f);
                    RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createStatistics(String.format(
                            "Battery: current=%.1f%%, delta=%.1f%%, rate=~%.2f%%/min", pct, pct - lastPct, rate)));

                } else {
                    initPct = pct;
                    t0 = SystemClock.uptimeMillis();
                }

                lastPct = pct;
            }
        }, RubatoConstants.STATISTICS_PERIOD_MS);

        RubatoUtility.schedulePeriodicTask(new TimerTask() {
            final long t0 = SystemClock.uptimeMillis();
            long t1 = SystemClock.uptimeMillis();

            long rx1 = 0;
            long tx1 = 0;

            @Override
            public void run() {
                // The per-uid byte counters are cumulative, so the current figures are the
                // difference from the previous tick.
                final long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                final long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());

                final long t2 = SystemClock.uptimeMillis();
                // Converts bytes to MB, then divides by seconds. For example, 3145728 new bytes
                // over a 10000 ms gap gives 3.00MB and 0.30MB/s. On the first tick rx1 and tx1 are
                // 0, so the current figures equal the whole counters.
                RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createStatistics(String.format(
                        "Network: (Current) Rx=%.2fMB (%.2fMB/s), Tx=%.2fMB (%.2fMB/s)",
                        (rx - rx1) / (1024f * 1024f), ((rx - rx1) / (1024f * 1024f)) / ((t2 - t1) / 1000f),
                        (tx - tx1) / (1024f * 1024f), ((tx - tx1) / (1024f * 1024f)) / ((t2 - t1) / 1000f))));

                // Total rates divide the whole counter by the time since this task was created,
                // t0.
                RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createStatistics(String.format(
                        "Network: (Total) Rx=%.2fMB (%.2fMB/s), Tx=%.2fMB (%.2fMB/s)",
                        rx / (1024f * 1024f), (rx / (1024f * 1024f)) / ((t2 - t0) / 1000f),
                        tx / (1024f * 1024f), (tx / (1024f * 1024f)) / ((t2 - t0) / 1000f))));

                // Saved so that the next tick measures only its own interval.
                rx1 = rx;
                tx1 = tx;
                t1 = t2;
            }
        }, RubatoConstants.STATISTICS_PERIOD_MS);
    }

    /**
     * Keeps one analytics listener on the bus while analytics is enabled and none while it is
     * disabled. Repeated calls with an unchanged setting change nothing.
     */
    private void updateAnalyticsListener() {
        if (theDbManager.getPreferences().isAnalyticsEnabled()) {
            if (listener == null) {
                listener = RubatoClientAnalyticsListenerFactory.createInstance(this);
                RubatoEventBus.getInstance().addListener(listener);
            }
        } else {
            if (listener != null) {
                RubatoEventBus.getInstance().removeListener(listener);
                listener = null;
            }
        }
    }

    @Override
    public void onTerminate() {
        // Posted before shutdown, so the bus can still take the message.
        RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Terminating PCoIP client application..."));
        RubatoEventBus.getInstance().shutdown();

        super.onTerminate();
    }
}
