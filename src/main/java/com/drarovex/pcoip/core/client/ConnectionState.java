/*
 * Maps the native connection-state codes 0 to 3 to enum constants, and toInt gives the code back.
 */
package com.drarovex.pcoip.core.client;

/**
 * The state of the connection.
 */
public enum ConnectionState {
    /**
     * Unconnected
     */
    UNCONNECTED(0),
    /**
     * Connected
     */
    CONNECTED(1),
    /**
     * Congested
     */
    CONGESTED(2),
    /**
     * Reconnecting
     */
    RECONNECTING(3);

    private final int state;

    private ConnectionState(int state) {
        this.state = state;
    }

    /**
     * Inverse of toInt: for example, 2 gives CONGESTED, and any code outside 0 to 3 throws
     * IllegalArgumentException.
     */
    public static ConnectionState getValue(int state) {
        switch (state) {
            case 0:
                return UNCONNECTED;
            case 1:
                return CONNECTED;
            case 2:
                return CONGESTED;
            case 3:
                return RECONNECTING;
            default:
                throw new IllegalArgumentException("Unsupported connection state: " + state);
        }
    }

    public int toInt() {
        return state;
    }

    @Override
    public String toString() {
        // Appends the code, so CONGESTED prints as CONGESTED(2).
        return super.toString() + "(" + toInt() + ")";
    }
}
