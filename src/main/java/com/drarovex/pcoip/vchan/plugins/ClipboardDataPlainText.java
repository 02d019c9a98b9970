package com.drarovex.pcoip.vchan.plugins;

import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

/**
 * Plain-text clipboard payload. Native code builds it through the annotated constructor for
 * received data and reads {@link #data} from data sent, so both must stay stable.
 */
@JNIClass
public class ClipboardDataPlainText extends ClipboardData {
    public final String data;

    @JNIConstructor
    public ClipboardDataPlainText(String data) {
        // The format is fixed here, so native code passes only the text to build a plain-text
        // payload.
        super(Format.PLAIN_TEXT);
        this.data = data;
    }
}
