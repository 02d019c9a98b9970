package com.drarovex.pcoip.core.client;

/**
 * The state data passed in is immutable, so it can be kept after the callback returns.
 */
public interface PCoIPPerformanceUpdateListener {

    /**
     * Called when there is an updated connection performance status.
     *
     * @param stateData The performance status.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setPerformanceUpdateListener(PCoIPPerformanceUpdateListener, Object)}.
     */
    void onPerformanceUpdate(PCoIPPerformanceStateData stateData, Object context);
}
