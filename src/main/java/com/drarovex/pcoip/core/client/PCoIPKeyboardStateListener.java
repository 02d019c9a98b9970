package com.drarovex.pcoip.core.client;

/**
 * This listener only reports the caps lock state.
 */
public interface PCoIPKeyboardStateListener {

    /**
     * Called when the caps lock state changes.
     *
     * @param isEnabled <code>true</code> when enabled, <code>false</code> when disabled.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setKeyboardStateListener(PCoIPKeyboardStateListener, Object)}.
     */
    void onCapsLockStateChanged(boolean isEnabled, Object context);
}
