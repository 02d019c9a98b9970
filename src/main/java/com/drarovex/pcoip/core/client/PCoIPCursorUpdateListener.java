package com.drarovex.pcoip.core.client;

/**
 * Callbacks carry the context object that was supplied at registration.
 */
public interface PCoIPCursorUpdateListener {

    /**
     * Called when the cursor location changed.
     *
     * @param x The new X location.
     * @param y The new Y location.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setCursorUpdateListener(PCoIPCursorUpdateListener, Object)}.
     */
    void onCursorLocationChanged(int x, int y, Object context);

    /**
     * Called when the cursor shape changed.
     *
     * @param type The cursor type.
     * @param width The cursor width.
     * @param height The cursor height.
     * @param hotspotX The X coordinate of the hot spot pointer.
     * @param hotspotY The Y coordinate of the hot spot pointer.
     * @param pitch Bytes per line.
     * @param bytesPerPixel Bytes per pixel.
     * @param data The cursor data.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setCursorUpdateListener(PCoIPCursorUpdateListener, Object)}.
     */
    void onCursorShapeChanged(CursorType type, int width, int height, int hotspotX, int hotspotY,
                              int pitch, int bytesPerPixel, byte[] data, Object context);

    /**
     * Called when the cursor visibility changed.
     *
     * @param isVisible Whether the cursor is visible.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setCursorUpdateListener(PCoIPCursorUpdateListener, Object)}.
     */
    void onCursorVisibilityChanged(boolean isVisible, Object context);
}
