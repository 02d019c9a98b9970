package com.drarovex.pcoip.core.client;

/**
 * StandbyMode wraps the raw bit mask sent with the event.
 */
public interface PCoIPStandbyListener {

    /**
     * Called when the standby mode is changed.
     *
     * @param standbyMode The standby mode.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setStandbyListener(PCoIPStandbyListener, Object)}
     */
    void onStandby(StandbyMode standbyMode, Object context);
}
