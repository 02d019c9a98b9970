package com.drarovex.pcoip.core.client;

/**
 * The data type of the session stats.
 */
public enum SessionStatDataType {
    /**
     * Time from broker session request to PCoIP session initialization complete
     */
    SESSION_ESTABLISHMENT_MS(0),
    /**
     * Time from session initializaion complete to first image data received
     */
    FIRST_IMAGE_DATA_MS(1),
    /**
     * Average RTT since last read
     */
    RTT_MS(2),
    /**
     * Packet received since last read
     */
    PACKETS_RECEIVED(3),
    /**
     * Packets lost since last read
     */
    PACKETS_LOST(4),
    /**
     * Time of last session resume (in ms)
     */
    SESSION_RESUMED(5),
    /**
     * Time of last session resume failure (in ms)
     */
    SESSION_RESUME_FAILED(6);


    /**
     * The integer code is what identifies the statistic to the native sessionStatsGet. Unlike the
     * other enums here, this one has no reverse lookup.
     */
    private final int type;

    private SessionStatDataType(int type) {
        this.type = type;
    }

    /**
     * Get the integer value for this type.
     *
     * @return The integer value.
     */
    public int toInt() {
        return type;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + toInt() + ")";
    }
}
