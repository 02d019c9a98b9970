package com.drarovex.pcoip.vchan.plugins;

import com.drarovex.pcoip.common.jni.JNICallback;

/**
 * Both callbacks arrive from native code, possibly on a non-UI thread.
 */
public interface ClipboardListener {
    /**
     * @param data
     *            the clipboard data received
     */
    @JNICallback
    public void onClipboardReceivedData(ClipboardData data);

    /**
     * Clear whatever was cached in onClipboardReceivedData
     */
    @JNICallback
    public void onClipboardClear();
}
