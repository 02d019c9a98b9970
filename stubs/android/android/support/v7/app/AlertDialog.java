// Stand-in for the support library's AlertDialog (not served here): the framework's AlertDialog, built by a Builder.
package android.support.v7.app;

import android.content.Context;

/**
 * setTitle, setMessage, setButton, show and BUTTON_NEUTRAL are the framework dialog's own.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This gives a bare dialog, while the support library's applies the Builder's settings.
         */
        public AlertDialog create() {
            return new AlertDialog(context);
        }
    }
}
