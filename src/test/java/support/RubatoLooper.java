package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper in a test, with the app's own threads (bus, tasks, host) going on. It lives
 * outside the instrumented packages: there Robolectric would turn its sleeps and clock reads into
 * the app's fake clock.
 */
public final class RubatoLooper {

    private RubatoLooper() {
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 5000);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs what is already posted first, so a condition set by main-looper work is seen in
            // the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so one last check is made past the deadline before
            // failing.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Gives the app's own threads time to post work for the next pass.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while. */
    public static void settle(long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Runs what the other threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
