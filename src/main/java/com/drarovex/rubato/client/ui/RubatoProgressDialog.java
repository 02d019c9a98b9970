/*
 * Delays and de-duplicates the appearance of a progress dialog. show() sets an atomic flag and,
 * when a delay is set, sleeps in a runnable handed to RubatoUtility.execute before posting a UI
 * runnable through the event bus; the dialog is shown only if the flag is still set at each check.
 * hide() and dismiss() clear the flag, so a hide that arrives during the delay cancels the pending
 * show. The flag is the only state shared by the caller's thread, the delayed runnable and the UI
 * runnable.
 */
package com.drarovex.rubato.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoUiRunnableBusEvent;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class for representing a progress dialog box.  This class is much like "ProgressDialog,"
 * except that it does not reappear immediately after a "hide" call.  Its appearance can be delayed
 * after the "show" call.
 */
public class RubatoProgressDialog extends ProgressDialog {
    /**
     * Default delay for constructors that take none, so by default the dialog appears only if it
     * is still wanted 250 ms after show().
     */
    private static final long DEFAULT_DELAY_MS = 250L;
    private final Activity parent;
    /**
     * True from a show() call until the next hide() or dismiss(). It is checked before the sleep,
     * after it and again inside the UI runnable, so a later hide() can stop the dialog at any of
     * those points.
     */
    private final AtomicBoolean showing = new AtomicBoolean();
    private final long delay;
    /**
     * Read inside the posted runnable when it calls setMessage.
     */
    private volatile String message;
    private final DialogInterface.OnClickListener callback;

    public RubatoProgressDialog(Activity parent, String message, long delay,
            DialogInterface.OnClickListener callback) {
        super(parent);
        this.parent = parent;
        this.message = message;
        this.delay = delay;
        this.callback = callback;
        // Touching outside the dialog does not cancel it, and onBackPressed below ignores the back
        // key.
        setCanceledOnTouchOutside(false);
    }

    public RubatoProgressDialog(Activity parent, String message) {
        this(parent, message, DEFAULT_DELAY_MS, null);
    }

    public RubatoProgressDialog(Activity parent, int stringRes) {
        // The resource is resolved here, before delegation, so parent must not be null.
        this(parent, parent.getResources().getString(stringRes), DEFAULT_DELAY_MS, null);
    }

    public RubatoProgressDialog(Activity parent, int stringRes, long delay) {
        this(parent, stringRes, delay, null);
    }

    public RubatoProgressDialog(Activity parent, int stringRes, long delay,
            DialogInterface.OnClickListener callback) {
        this(parent, parent.getResources().getString(stringRes), delay, callback);
    }

    /**
     * Message and optional Cancel button are applied each time this runs. The showing check inside
     * the runnable lets a hide() made after the post still win.
     */
    private void show0() {
        RubatoEventBus.getInstance().post(new RubatoUiRunnableBusEvent(new Runnable() {
            @Override
            @TargetApi(3)
            public void run() {
                setMessage(message);
                if (callback != null) {
                    setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", callback);
                }

                if (showing.get()) {
                    // A BadTokenException is logged instead of propagated, so a failed show does
                    // not crash the caller.
                    try {
                        RubatoProgressDialog.super.show();
                    } catch (WindowManager.BadTokenException bte) {
                        RubatoLog.e(RubatoProgressDialog.class.getSimpleName(),
                                "Failed showing progress-dialog: " + bte.getMessage(), bte);
                    }
                }
            }
        }));
    }

    @Override
    public void show() {
        // getAndSet makes extra show() calls no-ops while already showing; only the first
        // schedules any work.
        if (!showing.getAndSet(true)) {
            // A zero delay skips the background runnable and posts the show at once.
            if (delay == 0L) {
                show0();
            } else {
                RubatoUtility.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Example: show() at t=0 with the 250 ms default and hide() at t=100
                            // ms leave the flag false after the sleep, so show0 is never reached.
                            if (showing.get()) {
                                Thread.sleep(delay);
                                if (showing.get()) {
                                    show0();
                                }
                            }
                        } catch (InterruptedException ex) {
                        }
                    }
                });
            }
        }
    }

    @Override
    public void hide() {
        // Only a dialog marked showing schedules super.hide() on the UI thread. Clearing the flag
        // first also cancels a delayed show that is still pending.
        if (showing.getAndSet(false)) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RubatoProgressDialog.super.hide();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        // Clearing the flag first keeps a still-pending delayed show from bringing the dialog back
        // after dismissal.
        showing.set(false);
        // IllegalArgumentException from the platform dismiss is swallowed, so this method never
        // propagates it.
        try {
            super.dismiss();
        } catch (IllegalArgumentException ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // disable back button
    }
}
