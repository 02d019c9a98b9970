// Stand-in for Play services' analytics Logger (not served here): keeps the level it is given.
package com.google.android.gms.analytics;

public class Logger {

    public enum LogLevel {
        VERBOSE
    }

    private LogLevel level;

    /**
     * This changes no output here, unlike Play services' logger.
     */
    public void setLogLevel(LogLevel level) {
        this.level = level;
    }
}
