package com.drarovex.pcoip.core.client;

/**
 * The listener is registered through PCoIPCoreClient.setConnectionListener, and the context
 * argument returns whatever object was passed there.
 */
public interface PCoIPConnectionListener {

    /**
     * Called when a connection status changes.
     *
     * @param connectionState The connection state.
     * @param disconnectCause The reason for the disconnect. This will be {@link DisconnectCause#NONE} if there is no
     *                        disconnection, or {@link ConnectionState#RECONNECTING}.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setConnectionListener(PCoIPConnectionListener, Object)}.
     */
    void onConnection(ConnectionState connectionState, DisconnectCause disconnectCause, Object context);
}
