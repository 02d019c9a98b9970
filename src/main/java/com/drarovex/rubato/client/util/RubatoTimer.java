package com.drarovex.rubato.client.util;

/**
 * Performance Timer used to time different events and optionally log those events to the log-cat.
 * Timers maintain a tic and can be queried for elapsed time in ms since {@link #tic()} was called
 * using the {@link #toc()} method. 
 * 
 *
 */
public class RubatoTimer {

    private final Class<?> logAsClass;
    private final String name;
    private long tic;

    private static int ctr = 0;

    /**
     * Constructs a RubatoTimer named after the class and a counter using {@link RubatoTimer#RubatoTimer(String)} and
     * logs as the RubatoTimer class.
     */
    public RubatoTimer() {
        // The counter is static and is read and incremented with no synchronization. Timers built
        // on several threads can end up with the same default name.
        this(RubatoTimer.class.getSimpleName() + "-" + ctr++);
    }

    /**
     * Constructs a RubatoTimer that logs as the RubatoTimer class.
     * @param name of the timer used to distinguish logs
     */
    public RubatoTimer(final String name) {
        this(name, RubatoTimer.class);
    }

    /**
     * Constructs a RubatoTimer and logs by tag to the supplied class.
     * @param name of the timer used to distinguish logs
     * @param logAsClass can't be null; used to log tag
     */
    public RubatoTimer(final String name, final Class<?> logAsClass) {
        this.name = name;
        this.logAsClass = logAsClass;
        // Every timer starts running as soon as it is built. Calling tic again only restarts it.
        tic();
    }

    /**
     * Sets a tic in milliseconds from which time elapsed calculations are based. This method is
     * used to initialize timers as well.
     * @return the value of the tic set in ms
     */
    public long tic() {
        // In test mode this comes from wall-clock time rather than device uptime, so a wall-clock
        // change during a test can skew the elapsed value.
        tic = RubatoUtility.uptimeMillis();
        return tic;
    }

    /**
     * Returns the time in milliseconds of last tic.
     * @return time in milliseconds of last tic
     */
    public long getTic() { return tic; }

    /**
     * Returns the elapsed time in milliseconds since last tic.
     */
    public long toc() { return toc(false); }

    /**
     * Combines two calls of the form:
     * 
     * <pre>
     * rubatoTimer.toc();
     * rubatoTimer.tic();
     * </pre>
     * 
     * @return the elapsed time in milliseconds since last tic
     */
    public long toctic() {
        // The toc is taken before the new tic, so back-to-back intervals share a boundary and no
        // time is lost between them.
        final long t = toc();
        tic();
        return t;
    }

    /**
     * Combines two calls of the form:
     * 
     * <pre>
     * rubatoTimer.toc(msg);
     * rubatoTimer.tic();
     * </pre>
     * 
     * @return the elapsed time in milliseconds since last tic
     */
    public long toctic(final String msg) {
        final long t = toc(msg);
        tic();
        return t;
    }


    /**
     * Returns the elapsed time in milliseconds since last tic.
     * @param logToLogCat if true then log messages are sent to the log cat
     */
    public long toc(final boolean logToLogCat) {
        // With logging disabled, this message is built and then thrown away.
        return toc(logToLogCat, "Time elapsed: ");
    }

    /**
     * Returns the elapsed time in milliseconds since last tic
     * @param msg to add to the name to be printed out to the log cat.
     */
    public long toc(final String msg) {
        return toc(true, msg);
    }

    /**
     * Returns the elapsed time in milliseconds since last tic
     * @param logToLogCat if true then log messages are sent to the log cat
     * @param msg to add to the name to be printed out to the log cat.
     */
    public long toc(final boolean logToLogCat, final String msg) {
        // Suppose tic was 1000 and uptime is now 1250. Then t is 250, and the log line reads
        // "name::Time elapsed: 250ms".
        final long t = RubatoUtility.uptimeMillis() - tic;
        if (logToLogCat) {
            // logAsClass must not be null whenever logging happens. The caller's msg is placed
            // directly before the number, so any separator has to come from msg.
            RubatoLog.v(logAsClass.getSimpleName(), name + "::" + msg + t + "ms");
        }
        return t;
    }
}
