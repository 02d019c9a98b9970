package com.drarovex.rubato.client.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoKeyboardBusEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * RubatoUtility provides utility methods for obtaining sleep and duration timestamps, managing
 * screen density values for conversion to absolute pixels, informing callers about software settings
 * for hardware-keyboard and checking if rotation is portrait or landscape.
 * 
 * It also provides a convenience method for Unit and Integration tests to detect times using JVM time to
 * mimic Android time.
 * 
 *
 */
@TargetApi(13)
final public class RubatoUtility {

    private final static float EPS = 0.001f;

    private static float density = 1.0f;
    private static boolean hardwareKeyboardEnabled = false;
    /**
     * This flag is separate from the one in RubatoLog, so tests usually need to set both.
     */
    private static boolean isTesting = false;

    /**
     * The cached pool creates threads as needed and has no upper bound on their number.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The daemon timer thread will not keep the JVM alive. All tasks run one after another on this
     * single thread, so a slow task delays the rest.
     */
    private static final Timer TIMER = new Timer(true);
    /**
     * Captured when the class loads, so test-mode uptime counts from first use of this class,
     * starting near 0.
     */
    private static final long t0 = System.currentTimeMillis();

    public static void setTesting(final boolean testing) {
        isTesting = testing;
    }

    /** @see SystemClock#uptimeMillis()  */
    public static long uptimeMillis() {
        // The two branches use different epochs. Values from before and after a setTesting switch
        // cannot be compared.
        return isTesting ? System.currentTimeMillis()-t0 : SystemClock.uptimeMillis();
    }

    /** @see SystemClock#sleep(long)  */
    public static void sleep(long millis) {
        if (!isTesting) {
            SystemClock.sleep(millis);
        } else {
            try {
                // An interrupt ends the sleep early and the thread's interrupt flag stays cleared.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Initializes utility class with the context, reading the screen density. On a Chromebook
     * a density below 1.0 is replaced by 1.0.
     * @param context used to obtain the window manager
     */
    @SuppressWarnings("deprecation")
    public static void initialize(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);


        // The 1.0 substitution happens only on a Chromebook. Other devices keep a density below
        // 1.0.
        if (metrics.density < 1.0f && isChromebook()) {
            RubatoLog.v(RubatoUtility.class.getSimpleName(), "Using density of 1.0");
            density = 1.0f;
        } else {
            density = metrics.density;
        }

    }

    /**
     * Returns the screen density used to convert between topology sizes and pixels.
     * 
     * @return the desired screen density for internal computations
     */
    public static float getScreenDensity() {
        return density;
    }

    /**
     * Detects if the device running Rubato is a chromebook or not, based on the build fingerprint.
     * 
     * @return true if device is a chromebook
     */
    public static boolean isChromebook() {
        return Build.FINGERPRINT.contains("chromium");
    }

    /**
     * Returns the software maintained status of a hardware keyboard.
     * 
     * It is useful for other callers (other than the provider) to know whether one can bring up a
     * keyboard or not.
     * 
     * @return true if a wrapper of the hardware-keyboard thinks or knows that it is enabled
     */
    public static boolean isHardwareKeyboardEnabled() {
        return hardwareKeyboardEnabled;
    }

    /**
     * Sets the software maintained status of the hardware-keyboard and posts a
     * {@link RubatoKeyboardBusEvent} hide event to the event bus.
     * 
     * @param enable true if the hardware-keyboard is enabled
     */
    public static void setHardwareKeyboardEnabled(final boolean enable) {
        RubatoLog.v(RubatoUtility.class.getSimpleName(), "Hardware-keyboard enabled: " + enable);
        hardwareKeyboardEnabled = enable;
        // A hide event is posted on every call, even when the value has not changed.
        RubatoEventBus.getInstance().post(RubatoKeyboardBusEvent.createHideEvent());
    }

    /**
     * Utility method to determine if code is executing on the ui thread.
     * @return true if on main UI-thread. 
     */
    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * This method is used to determine the effective rotation of the activity which
     * can differ from actual rotation. On devices whose default orientation is portrait
     * the rotation is shifted by 90 degrees.
     * 
     * @return rotation is 1 of {@link Surface} values: ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
     */
    @SuppressWarnings("deprecation")
    public static int getEffectiveRotation(final Activity activity) {

        final int defaultOrientation = getDeviceDefaultOrientation(activity);
        final int rotation = getRotation(activity);
        if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return rotation;
        }
        // For a portrait-default device, ROTATION_0 maps to 1 (ROTATION_90) and ROTATION_270 wraps
        // round to 0.
        return (rotation + 1) % 4;

    }


    private static int getRotation(final Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @SuppressWarnings("deprecation")
    private static int getDeviceDefaultOrientation(final Activity activity) {

        final Configuration config = activity.getResources().getConfiguration();
        final int rotation = getRotation(activity);

        // If the rotation and the reported orientation disagree, the natural orientation is
        // landscape. Any other case, including an undefined orientation, is treated as portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }


    }

    public static boolean areCloseEnough(final float v1, final float v2) {
        return areCloseEnough(v1, v2, EPS);
    }

    /**
     * Two values are close enough when their absolute difference is less than eps.
     * 
     * @param v1 first value
     * @param v2 second value
     * @param eps tolerance
     * @return true if the values differ by less than eps
     */
    public static boolean areCloseEnough(final float v1, final float v2, final float eps) {
        // The comparison is strict, so a difference exactly equal to eps is not close enough. A
        // NaN on either side always gives false.
        return Math.abs(v1 - v2) < eps;
    }

    /**
     * Convenience method allows scheduling a TimerTask object at a fixed rate with first firing after
     * the rate provided. If the {@link TimerTask} task is null then this method returns.
     * 
     * @param task the task to run
     * @param rateMs period and initial delay in ms
     */
    public static void schedulePeriodicTask(final TimerTask task, final long rateMs) {
        if (task != null) {
            // A cancelled task, or one already scheduled, makes Timer throw IllegalStateException.
            // A negative rate makes it throw IllegalArgumentException.
            TIMER.scheduleAtFixedRate(task, rateMs, rateMs);
        }
    }

    /**
     * Convenience method for executing {@link TimerTask} objects after a delay. If the
     * {@link TimerTask} task is null then this method returns.
     * 
     * @param task the task to run
     * @param timeMs after some period in ms.
     */
    public static void scheduleTask(final TimerTask task, final long timeMs) {
        if (task != null) {
            TIMER.schedule(task, timeMs);
        }
    }

    /** Convert dps to pixels using the current density. */
    public static int toPixels(final int dps) {
        // Truncates toward zero. For example, 3 dp at density 1.5 gives 4.5, which becomes 4 px.
        return (int) (dps * density);
    }

    /** Converts the size to topology size using the current screen density. */
    public static int toTopologySize(final int pixels) {
        // Rounds to nearest, so it is not an exact inverse of toPixels. For example, 4 px at 1.5
        // gives 2.67, which rounds to 3.
        return Math.round(pixels / density);
    }


    public static void execute(final Runnable r) {
        // A null runnable is silently ignored.
        if (r != null) EXECUTOR.execute(r);
    }

}
