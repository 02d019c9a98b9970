package com.drarovex.pcoip.vchan.plugins;

import android.util.Log;

import com.drarovex.pcoip.common.jni.JNICallback;

/**
 * Bridges native virtual-channel callbacks to optional Java listeners.
 */
public class PcoipVchanPluginsUtility {
    private KeyboardStatusListener theKeyboardStatusListener;
    private ClipboardListener theClipboardListener;

    static {
        // Initialize the native libraries

        // protobuf
        System.loadLibrary("protobuf");
        // VChan
        System.loadLibrary("pcoip_vchan_mobile");
        // Load order follows dependency: protobuf before the vchan libraries, which come before
        // the plugins library.
        System.loadLibrary("pcoip_vchan_clipboard");
        // VChan plugins
        System.loadLibrary("pcoip.vchan.plugins");
    }

    public PcoipVchanPluginsUtility() {
        this(null, null);
    }

    public PcoipVchanPluginsUtility(KeyboardStatusListener keyboardStatusListener) {
        this(keyboardStatusListener, null);
    }

    public PcoipVchanPluginsUtility(ClipboardListener clipboardListener) {
        this(null, clipboardListener);
    }

    /**
     * Native init must succeed before listeners matter; failure throws, so no half-initialised
     * instance escapes. Either listener may be null, and its callbacks are then dropped.
     */
    public PcoipVchanPluginsUtility(KeyboardStatusListener keyboardStatusListener, ClipboardListener clipboardListener) {
        Log.v(getClass().getSimpleName(), "Initializing native code...");
        boolean isInitialized = nativeInit();
        if (!isInitialized) {
            throw new RuntimeException("Failed initializing native code!");
        }

        setKeyboardStatusListener(keyboardStatusListener);
        setClipboardListener(clipboardListener);
    }

    public void setKeyboardStatusListener(KeyboardStatusListener keyboardStatusListener) {
        this.theKeyboardStatusListener = keyboardStatusListener;
    }

    public void setClipboardListener(ClipboardListener clipboardListener) {
        this.theClipboardListener = clipboardListener;
    }

    /**
     * The native code calls this method.
     */
    @JNICallback
    private void onKeyboardStatusChange(int statusValue, boolean hasTextSelection, int selectionStart, int selectionEnd, boolean reason) {
        if (theKeyboardStatusListener != null) {
            // Throws for an unknown status value, but only when a listener is registered.
            KeyboardStatus status = KeyboardStatus.fromInteger(statusValue);
            // The selection offsets go on positionally into the listener's differently named
            // parameters; the reason flag is not passed on.
            theKeyboardStatusListener.onKeyboardStatusChange(status, selectionStart, selectionEnd, hasTextSelection);
        }
    }

    /**
     * The native code calls this method.
     */
    @JNICallback
    private void onClipboardReceivedData(ClipboardData data) {
        if (theClipboardListener != null) {
            theClipboardListener.onClipboardReceivedData(data);
        }
    }

    /**
     * The native code calls this method.
     */
    @JNICallback
    private void onClipboardClear() {
        if (theClipboardListener != null) {
            theClipboardListener.onClipboardClear();
        }
    }

    /**
     * Send the data from the local clipboard to the remote clipboard.
     *
     * @param data
     *            the clipboard data to send
     */
    public native void sendClipboardData(ClipboardData data);

    public native boolean isInitialized();

    private native boolean nativeInit();
}
