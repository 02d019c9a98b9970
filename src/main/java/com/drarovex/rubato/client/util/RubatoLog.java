package com.drarovex.rubato.client.util;

import android.util.Log;

/**
 * RubatoLog is a wrapper class for Android Logs. Assists in unit testing by printing
 * to standard output instead of Android's log when {@link RubatoLog#setTesting(boolean)}
 * is set to true. As a result tests can provide detailed logging without an Android runtime.
 * 
 * The interface to RubatoLog is similar to Android's Logs. See Android's documentation for more information
 * on the merits and demerits of using different log levels:
 * http://developer.android.com/reference/android/util/Log.html
 *
 */
public class RubatoLog {

    /**
     * Static and shared by every caller, so switching it on in one test redirects all later log
     * calls in the same JVM until it is switched off.
     */
    private static boolean isTesting = false;

    /**
     * This method is for use during Unit tests. When testing, log messages are printed to standard output.
     * @param testing true to print instead of using Android's log
     */
    public static void setTesting(final boolean testing) {
        isTesting = testing;
    }

    /**
     * Always returns 0, the value tests then get back from every log method. A null tag or null
     * message prints nothing, and no exception is raised.
     */
    private static int out(final String tag, final String msg) {
        if (tag != null && msg != null) {
            System.out.println(tag + "::" + msg);
        }
        return 0;
    }

    /**
     * Only warning, error and wtf levels reach this path. The message is printed first, then the
     * stack trace if a throwable is given.
     */
    private static int err(final String tag, final String msg, final Throwable tr) {
        out(tag, msg);
        if (tr != null) {
            // The trace goes to standard error, so it can interleave out of order with the
            // standard output line above.
            tr.printStackTrace();
        }
        return 0;
    }

    /** @see Log#v(String, String)  */
    public static int v(final String tag, final String msg) { return isTesting ? out(tag, msg) : Log.v(tag, msg); }

    /** @see Log#v(String, String, Throwable)  */
    public static int v(final String tag, final String msg, final Throwable tr) { return isTesting ? out(tag, msg) : Log.v(tag, msg, tr); }

    /** @see Log#d(String, String)  */
    public static int d(final String tag, final String msg) { return isTesting ? out(tag, msg) : Log.d(tag, msg); }

    /** @see Log#d(String, String, Throwable)  */
    public static int d(final String tag, final String msg, final Throwable tr) { return isTesting ? out(tag, msg) : Log.d(tag, msg, tr); }

    /** @see Log#i(String, String)  */
    public static int i(final String tag, final String msg) { return isTesting ? out(tag, msg) : Log.i(tag, msg); }

    /** @see Log#i(String, String, Throwable)  */
    public static int i(final String tag, final String msg, final Throwable tr) { return isTesting ? out(tag, msg) : Log.i(tag, msg, tr); }

    /** @see Log#w(String, String)  */
    public static int w(final String tag, final String msg) { return isTesting ? err(tag, msg, null) : Log.w(tag, msg); }

    /** @see Log#w(String, String, Throwable)  */
    public static int w(final String tag, final String msg, final Throwable tr) { return isTesting ? err(tag, msg, tr) : Log.w(tag, msg, tr); }

    /** @see Log#w(String, Throwable)  */
    public static int w(final String tag, final Throwable tr) { return isTesting ? err(tag, tr.getMessage(), tr) : Log.w(tag, tr); }

    /** @see Log#e(String, String)  */
    public static int e(final String tag, final String msg) { return isTesting ? err(tag, msg, null) : Log.e(tag, msg); }

    /** @see Log#e(String, String, Throwable)  */
    public static int e(final String tag, final String msg, final Throwable tr) { return isTesting ? err(tag, msg, tr) : Log.e(tag, msg, tr); }

    /** @see Log#wtf(String, String)  */
    public static int wtf(final String tag, final String msg) { return isTesting ? err(tag, msg, null) : Log.wtf(tag, msg); }

    /** @see Log#wtf(String, Throwable)  */
    public static int wtf(final String tag, final Throwable tr) { return isTesting ? err(tag, tr.getMessage(), tr) : Log.wtf(tag, tr); }

    /** @see Log#wtf(String, String, Throwable)  */
    public static int wtf(final String tag, final String msg, final Throwable tr) { return isTesting ? err(tag, msg, tr) : Log.wtf(tag, msg, tr); }


}
