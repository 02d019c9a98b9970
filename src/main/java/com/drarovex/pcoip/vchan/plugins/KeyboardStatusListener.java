/*
 * Receives keyboard visibility changes with a caret position and a text-selection flag.
 */
package com.drarovex.pcoip.vchan.plugins;

import com.drarovex.pcoip.common.jni.JNICallback;

public interface KeyboardStatusListener {
    @JNICallback
    public void onKeyboardStatusChange(KeyboardStatus status, int caretX, int caretY, boolean hasTextSelection);
}
