/*
 * An empty PopupWindow subclass that passes the context and null attributes to PopupWindow.
 */
package com.drarovex.rubato.client.ui.insession;

import android.content.Context;
import android.widget.PopupWindow;

public class RubatoInSessionResolutionChangeDialog extends PopupWindow {

    public RubatoInSessionResolutionChangeDialog(Context context) {
        super(context, null);
    }
}
