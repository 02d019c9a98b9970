/*
 * Keeps at most one alert dialog on screen by listening on the bus: DIALOG_SHOW events build an
 * AlertDialog on the registered activity, and DIALOG_HIDE dismisses it. Activities register
 * through setCurrentActivity and removeCurrentActivity. Work posted while no activity is
 * registered is queued in runnablesList and handed to the next registered activity's UI thread. A
 * new show event replaces the visible dialog only when its priority is at least that of the one
 * showing, so ties replace it and lower priorities are logged and dropped. Button handlers report
 * the choice to the event's callback, or they finish, recreate or clear the registered activity.
 */
package com.drarovex.rubato.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * This is a single helper class that is used by all dialog-classes that want
 * to take control of the currently visible dialog on the screen.
 * Because this is singleton, it will not allow multiple dialogs to be 
 * visible.  This prevents a dialog from being "covered" by another, resulting
 * in the user not getting the information, yet being unable to dismiss that dialog.
 * </p>
 *
 */
public class RubatoDialogBuilder implements RubatoBusEventListener {
    /**
     * Created eagerly when the class loads; every getInstance caller shares the fields below.
     */
    private static final RubatoDialogBuilder INSTANCE = new RubatoDialogBuilder();
    
    public static RubatoDialogBuilder getInstance() {
        return INSTANCE;
    }
    
    /**
     * Set by showDialog. It stays set after the user closes the dialog with a button until
     * hideCurrentDialog clears it, and while it is set showDialog will not show another dialog.
     */
    private AlertDialog currentDialog;
    /**
     * The activity that dialogs are built on and that posted runnables run on; it is null between
     * removeCurrentActivity and the next setCurrentActivity.
     */
    private Activity activity;
    /**
     * Runnables posted while no activity was registered, kept in posting order until
     * setCurrentActivity0 drains them.
     */
    private final List<Runnable> runnablesList = new ArrayList<Runnable>();    
    /**
     * Priority of currentDialog, with -1 meaning none, so any event priority of -1 or more beats
     * it.
     */
    private int currentPriority = -1;
    
    public Activity getCurrentActivity() {
        return activity;
    }
    
    /**
     * Clears the registration only when the given activity is the registered one, compared by
     * reference. An older activity that finishes after a newer one has started therefore leaves
     * the newer one in place. Returns whether it cleared.
     */
    public boolean removeCurrentActivity(Activity activity) {
        if (activity == this.activity) {
            // Clear the current activity
            setCurrentActivity0(null);
            return true;
        }
        return false;
    }
    
    /**
     * Null is rejected here so that only removeCurrentActivity can clear the registration.
     */
    public void setCurrentActivity(Activity newActivity) {
        if (newActivity == null) {
            throw new IllegalArgumentException(
                    "newActivity may not be null.  Use removeCurrentActivity instead");
        }
        setCurrentActivity0(newActivity);
    }
    
    /**
     * Does nothing when the activity is unchanged. For a new non-null activity, the queue is
     * copied to an array and emptied before any runnable is posted, so the loop walks a fixed
     * snapshot; each runnable then goes to the new activity's UI thread in posting order. Setting
     * null only clears the field and leaves the queue intact.
     */
    private void setCurrentActivity0(Activity newActivity) {        
        if (this.activity != newActivity) {
            this.activity = newActivity;
            
            if (activity != null) {
                // Run all runnables
                Runnable[] runnables = runnablesList.toArray(new Runnable[runnablesList.size()]);
                // Then erase all
                runnablesList.clear();
                for (Runnable runnable : runnables) {
                    runOnUiThread(runnable);
                }
            }
        }
    }
    
    /**
     * The builder is filled on the caller's thread, but show() is deferred to the UI thread. If
     * currentDialog is already set when the runnable runs, this builder is dropped unshown; that
     * happens, for example, when two show events are handled before either runnable runs.
     */
    private void showDialog(final AlertDialog.Builder builder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentDialog == null) {
                    currentDialog = builder.show();
                }            
            }
        }); 
    }
    
    /**
     * Called by RubatoAbstractActivity.onDestroy to dismiss whatever dialog is still held.
     */
    public void reset() {
        hideCurrentDialog();
    }
    
    /**
     * The priority is reset only when a dialog reference exists. dismiss() is called even if the
     * user already closed the dialog, and nulling the field lets showDialog show the next one.
     */
    private void hideCurrentDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
            currentPriority = -1;
        }    
    }
    
    /**
     * A dialog that was created but is no longer showing, such as one closed by its button, counts
     * as absent. Example: a priority 5 dialog closed by OK yields -1 here, so a later event of
     * priority 0 is shown.
     */
    private int getCurrentPriority() {
        return (currentDialog != null && currentDialog.isShowing())? currentPriority : -1;
    }
    
    /**
     * With no registered activity the runnable is only queued until setCurrentActivity supplies
     * one. Otherwise Activity.runOnUiThread runs it at once when already on the UI thread, or
     * posts it there.
     */
    private void runOnUiThread(Runnable runnable) {
        if (activity != null) {            
            activity.runOnUiThread(runnable);
        } else {
            runnablesList.add(runnable);
        }
    }

    /**
     * Returns true for every DIALOG_HIDE and for every DIALOG_SHOW handled while an activity is
     * registered, including events dropped for low priority. Returns false for other event types
     * and for DIALOG_SHOW with no activity; such a show event is not queued.
     */
    @Override
    public boolean onBusEvent(RubatoBusEvent event) {
        if (event.getType() == RubatoBusEvent.Type.DIALOG_HIDE) {            
            hideCurrentDialog();
        } else if (event.getType() == RubatoBusEvent.Type.DIALOG_SHOW && activity != null) {
            final RubatoShowDialogBusEvent dialogEvent = (RubatoShowDialogBusEvent)event;            
                        
            // Ties replace the current dialog: with priority 3 showing, another 3 is shown and a 2
            // is dropped.
            if (dialogEvent.getPriority() >= getCurrentPriority()) {
                // Hiding first also nulls a stale reference to a button-closed dialog; without
                // that, showDialog's null check would block the new one.
                hideCurrentDialog();
                
                // Recorded now, before the dialog is actually shown on the UI thread.
                currentPriority = dialogEvent.getPriority();
                
                switch (dialogEvent.getDialogType()) {
                    // Message, title and both button labels come from the event. The dialog is not
                    // cancelable, so the user must pick a button; the callback gets true for yes
                    // and false for no.
                    case PRESESSION_PROTOCOL_TRANSITION_ERROR_YES_NO:
                    case ERROR_YES_NO:
                    case INFO_YES_NO: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(dialogEvent.getMessage());
                        builder.setTitle(dialogEvent.getTitle());
                        builder.setCancelable(false);
                        builder.setPositiveButton(dialogEvent.getYesText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback is optional; without one, the button only closes
                                // the dialog.
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(true);
                                }                        
                            }                            
                        });
                        
                        builder.setNegativeButton(dialogEvent.getNoText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(false);
                                }                        
                            }                            
                        });
                        
                        showDialog(builder);
                        break;
                    }
                    // Single-button variant whose OK button calls the no-argument onHandled.
                    case PRESESSION_PROTOCOL_TRANSITION_ERROR:
                    case ERROR:
                    case INFO: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);                    
                        builder.setMessage(dialogEvent.getMessage());
                        builder.setTitle(dialogEvent.getTitle());
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled();
                                }                        
                            }
                        });
                        showDialog(builder);
                        break;
                    }
                    // The handlers below read the activity field when clicked, not the activity
                    // the dialog was built on, so Disconnect finishes whichever activity is
                    // registered at that moment.
                    case INSESSION_DISCONNECT_QUERY: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.prompt_to_disconnect_);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When that activity is a RubatoAbstractActivity, its finish()
                                // also unregisters it here through removeCurrentActivity.
                                activity.finish();                            
                            }                            
                        });
                        
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }                            
                        });
                        
                        showDialog(builder);
                        break;
                    }
                    case INSESSION_DISCONNECTED_NOTIFICATION: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // The disconnect cause is read once, when the dialog is built, not when it
                        // is shown.
                        builder.setMessage("Session disconnected!  Cause: " 
                                + RubatoCoreUtility.getInstance().getDisconnectCause());
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();                            
                            }                            
                        });
                        showDialog(builder);
                        break;
                    }
                    case INSESSION_CONGESTED_NOTIFICATION: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        
                        builder.setMessage(R.string.connection_lost_);
                        builder.setCancelable(false);
                        // The only button is labelled cancel, yet it finishes the registered
                        // activity.
                        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();                            
                            }
                        });
                        showDialog(builder);                        
                        break;
                    }
                    case PRESESSION_UNTRUSTED_BROKER: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.untrusted_broker_connection);
                        builder.setMessage(R.string.untrusted_connection_);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {                                
                                // Going through hideCurrentDialog clears the field and drops the
                                // priority back to -1 right away, rather than leaving a stale
                                // reference until the next show event.
                                hideCurrentDialog();
                            }
                        });
                        showDialog(builder);
                        break;
                    }
                    case PRESESSION_UNTRUSTED_BROKER_QUERY: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.untrusted_broker_connection);
                        builder.setMessage(R.string.connection_cannot_be_verified_);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.trust_and_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(true);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.do_not_connect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(false);
                                }
                            }
                        });
                        showDialog(builder);
                        break;
                    }
                    case FATAL_ERROR: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(dialogEvent.getMessage());
                        builder.setTitle(dialogEvent.getTitle());
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Activity.recreate destroys this instance and creates a new one;
                                // a RubatoAbstractActivity registers itself here again from
                                // onStart.
                                activity.recreate();                                
                            }
                        });
                        showDialog(builder);                        
                        break;
                    }
                    // Confirmation prompt; the callback gets true for Remove and false for Cancel,
                    // as in the next case.
                    case PRESESSION_REMOVE_BROKER_QUERY: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.remove_connection_server);
                        builder.setMessage(R.string.prompt_to_remove_broker);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(true);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(false);
                                }
                            }
                        });
                        showDialog(builder);
                        break;
                    }
                    case PRESESSION_REMOVE_RECENT_DESKTOP_QUERY: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.remove_recent_desktop);
                        builder.setMessage(R.string.prompt_to_remove_recent_desktop);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(true);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEvent.getCallback() != null) {
                                    dialogEvent.getCallback().onHandled(false);
                                }
                            }
                        });
                        showDialog(builder);
                        break;
                    }
                    case INSESSION_PORTRAIT_RESOLUTION_SELECTOR:
                    case INSESSION_LANDSCAPE_RESOLUTION_SELECTOR: {
                        // Holds the chosen row for the OK handler, with -1 meaning nothing picked
                        // yet. A final holder is needed because anonymous classes can only capture
                        // effectively final locals.
                        final AtomicInteger index = new AtomicInteger(-1);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(dialogEvent.getTitle());
                        
                        // Landscape presets are the default; only the portrait selector type
                        // switches arrays.
                        int itemArray = R.array.rubato_preset_landscape_resolutions;
                        
                        if (dialogEvent.getDialogType()
                                == RubatoShowDialogBusEvent.DialogType.INSESSION_PORTRAIT_RESOLUTION_SELECTOR) {
                            itemArray = R.array.rubato_preset_portrait_resolutions;                            
                        } 
                        
                        // A checked item of -1 starts with no row selected. Tapping a row only
                        // records its index, and the dialog stays open until OK or Cancel.
                        builder.setSingleChoiceItems(itemArray, -1, 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    index.set(which);
                                }
                            }
                        );
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int i = index.get();
                                // OK with no row chosen, or with no callback, does nothing beyond
                                // closing the dialog.
                                if (dialogEvent.getCallback() != null && i >= 0) {
                                    // The entry text is read back from currentDialog's list view,
                                    // so this relies on that field still pointing at this dialog
                                    // when OK is pressed.
                                    String item = (String)currentDialog.getListView().getAdapter().getItem(i);
                                    // split treats the delimiter as a regular expression. An entry
                                    // with exactly one delimiter yields two parts, parsed as width
                                    // then height, and parseInt throws NumberFormatException if
                                    // either part is not a plain integer. Any other number of
                                    // parts passes the first part on as a title; for example, an
                                    // entry without the delimiter is passed on whole.
                                    String[] parts = item.split(RubatoConstants.RESOLUTION_DELIMITER);
                                    if (parts != null && parts.length == 2) {
                                        int width = Integer.parseInt(parts[0]);
                                        int height = Integer.parseInt(parts[1]);
                                        dialogEvent.getCallback().onHandled(width, height);
                                    } else if (parts != null) {
                                        String title = parts[0];
                                        dialogEvent.getCallback().onHandled(title);
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        
                        showDialog(builder);
                        break;
                    }
                    // Reached only after the previous dialog was hidden and currentPriority was
                    // set to this event's value.
                    default: {
                        throw new IllegalArgumentException("Unsupported dialog-type: " + dialogEvent.getDialogType());
                    }
                }
            } else {
                // The event is still reported as handled by the return below.
                RubatoLog.v(getClass().getSimpleName(), 
                        "Ignoring lower priority dialog-event: " + dialogEvent);
            }            
        } else {
            return false;
        }
        return true;
    }    
}
