package com.drarovex.pcoip.core.client;

import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

/**
 * Object that holds the status of connection performance.
 */
@JNIClass
public class PCoIPPerformanceStateData {
    /**
     * Constants for the status in the PCoIPPerformanceStateData object.
     */
    public enum PerformanceStatus {
        /**
         * The integer codes must match the values native code passes to the constructor.
         */
        UNKNOWN(0),
        GOOD(1),
        DEGRADED(2),
        DEAD(3);

        private final int value;

        private PerformanceStatus(int value) {
            this.value = value;
        }

        /**
         * Get the integer value of this object.
         *
         * @return The integer value.
         */
        public int getValue() {
            return value;
        }

        /**
         * Create a PCoIP performance status from the integer value.
         *
         * @param value The integer value.
         * @return The PerformanceStatus object.
         * @throws IllegalArgumentException if the value is not supported.
         */
        public static PerformanceStatus from(int value) {
            // Any value outside 0 to 3 throws. That means an out-of-range native value fails the
            // whole object construction.
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return GOOD;
                case 2:
                    return DEGRADED;
                case 3:
                    return DEAD;
                default:
                    throw new IllegalArgumentException("Unsupported value: " + value);
            }
        }
    }

    /**
     * None of these fields is ever null, because from() either returns a constant or throws.
     */
    private final PerformanceStatus summary;
    private final PerformanceStatus rttSummary;
    private final PerformanceStatus packetLossSummary;

    /**
     * Create a new PCoIP performance info object.
     *
     * @param summary The summary status value.
     * @param rttSummary The round trip time status value.
     * @param packetLossSummary The packet loss status value.
     */
    @JNIConstructor
    private PCoIPPerformanceStateData(int summary, int rttSummary, int packetLossSummary) {
        // The constructor is private and only native code calls it. The ints are converted in
        // argument order: summary, RTT, then packet loss.
        this.summary = PerformanceStatus.from(summary);
        this.rttSummary = PerformanceStatus.from(rttSummary);
        this.packetLossSummary = PerformanceStatus.from(packetLossSummary);
    }

    /**
     * Get the PCoIP performance summary.
     *
     * @return The PCoIP performance summary.
     */
    public PerformanceStatus getSummary() {
        return summary;
    }

    /**
     * Get the round trip time summary.
     *
     * @return The round trip time summary.
     */
    public PerformanceStatus getRttSummary() {
        return rttSummary;
    }

    /**
     * Get the packet loss summary.
     *
     * @return The packet loss summary.
     */
    public PerformanceStatus getPacketLossSummary() {
        return packetLossSummary;
    }
}
