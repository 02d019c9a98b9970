package com.drarovex.pcoip.core.client;

/**
 * The refresh rectangle refers to the buffer passed to setDisplayBuffer.
 */
public interface PCoIPDisplayRefreshListener {

    /**
     * Called when a display refresh happened.
     *
     * @param x The X coordinate of the refresh area.
     * @param y The Y coordinate of the refresh area.
     * @param w The width of the refresh area.
     * @param h The height of the refresh area.
     * @param displayId The display ID.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setDisplayBuffer(int, java.nio.ByteBuffer, int, int, DisplayRotation, PCoIPDisplayRefreshListener, Object)}.
     */
    void onDisplayRefresh(int x, int y, int w, int h, int displayId, Object context);
}
