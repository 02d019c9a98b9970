package com.drarovex.rubato.client.ui.insession;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.drarovex.pcoip.core.client.EnvironmentVariables;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoKeyboardBusEvent;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.bus.RubatoSwitchViewBusEvent;
import com.drarovex.rubato.client.bus.RubatoUiRunnableBusEvent;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.insession.RubatoVchanUtility;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.RubatoAbstractActivity;
import com.drarovex.rubato.client.ui.RubatoProgressDialog;
import com.drarovex.rubato.client.ui.fragments.RubatoInSessionFragment;
import com.drarovex.rubato.client.ui.opengl.RubatoGLES20SurfaceView;
import com.drarovex.rubato.client.ui.tutorial.RubatoGestureTutorialPopupWindow;
import com.drarovex.rubato.client.ui.tutorial.RubatoTutorialPopupWindow;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The in-session activity for PCoIP.
 */
@SuppressLint("ClickableViewAccessibility")
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public final class RubatoInSessionActivity2 extends RubatoAbstractActivity implements RubatoBusEventListener {

    private static final String IN_SESSION_FRAGMENT_TAG = "insessionFragment";
    private static final String PREF_KEY_IS_SESSION_CONGESTED = "IsSessionCongested";
    private static final String PREF_KEY_IS_SESSION_DISCONNECTED = "IsSessionDisconnected";

    private final static int KEYBOARD_TOLERANCE = RubatoUtility.toPixels(150);
    private final static int COMPASS_NAV_TUTORIAL_OFFSET = RubatoUtility.toPixels(64);

    private final List<RubatoBusEventListener> theListenerList = new ArrayList<>();
    private RubatoGLES20SurfaceView theInSessionView;

    private RubatoCompassNavigator theCompassNavigator;

    private SharedPreferences sharedPreferences;

    private volatile InitializationState currentInitializationState = InitializationState.UNINITIALIZED;
    private final AtomicBoolean imagingDataReceived = new AtomicBoolean();
    private final AtomicBoolean sessionCongested = new AtomicBoolean();
    private final AtomicBoolean sessionDisconnected = new AtomicBoolean();
    private final AtomicBoolean keyboardStatusReported = new AtomicBoolean();

    private RubatoPreferencesDBO thePreferences;

    private RubatoProgressDialog preparingDisplayDialog;
    private RubatoProgressDialog resumingDialog;
    private RubatoGestureTutorialPopupWindow tutorialWindow;

    private static TimerTask pauseTask = null;
    private static String currentFragmentTag;

    private RubatoEventBus theEventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getPreferences(MODE_PRIVATE);

        boolean congested = false;
        boolean disconnected = false;

        // Check for resume case
        if (savedInstanceState != null) {
            congested = sharedPreferences.getBoolean(PREF_KEY_IS_SESSION_CONGESTED, false);
            disconnected = sharedPreferences.getBoolean(PREF_KEY_IS_SESSION_DISCONNECTED, false);
        }

        // Reset various status booleans
        sessionCongested.set(congested);
        sessionDisconnected.set(disconnected);
        imagingDataReceived.set(false);
        keyboardStatusReported.set(false);

        theEventBus = RubatoEventBus.getInstance();

        // Detect a hardware keyboard and report it
        final boolean haveHardwareKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        RubatoUtility.setHardwareKeyboardEnabled(haveHardwareKeyboard);

        // If haveHardwareKeyboard is true and it is the first launch then report it once
        if (haveHardwareKeyboard && savedInstanceState == null && keyboardStatusReported.compareAndSet(false, true))
            theEventBus.post(RubatoCheckpointBusEvent.createAnalytics("External keyboard", "Enabled"));

        // The one-element array lets the anonymous listener refer to itself, so it can unregister
        // itself from inside onBusEvent.
        final RubatoBusEventListener[] tempListener = new RubatoBusEventListener[1];
        // This temporary listener covers the time before initialization registers the full
        // listener list, so an early buffer-ready or disconnect is not missed.
        tempListener[0] = new RubatoBusEventListener() {
            @Override
            public boolean onBusEvent(RubatoBusEvent event) {
                switch (event.getType()) {
                    // Returning true below marks the event as handled by this listener.
                    case DISPLAY_BUFFER_READY:
                        imagingDataReceived.set(true);
                        showInSessionView(true);
                        break;
                    case SESSION_DISCONNECTED:
                        RubatoLog.i(RubatoInSessionActivity2.class.getSimpleName(), "Session disconnected");

                        // Show a disconnected dialog
                        theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectedNotificationEvent());

                        // Remove this temporary listener because it is no longer needed
                        theEventBus.removeListener(tempListener[0]);
                        break;
                    case SWITCH_TO_IN_SESSION_VIEW:
                        // Remove this temporary listener as it is no longer needed
                        theEventBus.removeListener(tempListener[0]);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        };
        theEventBus.addListener(tempListener[0]);
        // Listed too, so that onDestroy removes it if the switch event never comes.
        theListenerList.add(tempListener[0]);

        theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Creating in-session activity..."));

        // Request no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same mask is passed as value and mask, so exactly these three flags are set and no
        // others change.
        final int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        getWindow().setFlags(windowFlags, windowFlags);
        setContentView(R.layout.activity_rubato_in_session);

        // Ensure there is an in-session view
        if (getFragmentManager().findFragmentByTag(IN_SESSION_FRAGMENT_TAG) == null) {
            final Fragment inSessionFragment = new RubatoInSessionFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.rubatoActivityLayout, inSessionFragment, IN_SESSION_FRAGMENT_TAG)
                    .hide(inSessionFragment)
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        theInSessionView = (RubatoGLES20SurfaceView) findViewById(R.id.theInSessionView);
        theCompassNavigator = new RubatoCompassNavigator(this, theInSessionView);
        // The surface stays invisible until the first DISPLAY_BUFFER_READY makes it visible.
        showInSessionView(false);

        preparingDisplayDialog = new RubatoProgressDialog(this, R.string.preparing_display_, 0);

        // If we have a saved instance then we are in a resume case and the display
        // buffer might already be ready so choose text accordingly
        int dialogText = R.string.connecting_;
        // On recreation the session may already be running, so "preparing display" is shown in
        // place of "connecting", and the existing buffer is kept.
        if (savedInstanceState != null) {
            dialogText = R.string.preparing_display_;
        } else {
            theInSessionView.clearBuffer();
        }

        // Update the UI to reflect the current state; a disconnected session is not initialized
        if (sessionDisconnected.get()) {
            theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectedNotificationEvent());
            return;
        }
        if (sessionCongested.get())
            theEventBus.post(RubatoShowDialogBusEvent.createShowCongestedNotificationEvent());

        initialize(new RubatoInitializationBundle(
                new RubatoProgressDialog(this, dialogText, 0)));
    }

    private void initialize(final RubatoInitializationBundle bundle) {
        RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Initializing... (state=" + currentInitializationState + ")");
        switch (currentInitializationState) {
            case UNINITIALIZED:
                // Show the progress dialog
                bundle.dialog.show();

                initializationSetupCore(bundle);
                break;
            case CORE_INITIALIZED:
                // Set the preferences for the activity
                thePreferences = RubatoDBHelper.getInstance().getManager().getPreferences();

                // Initialize the topology for the view
                theInSessionView.getTopology().initialize();

                initializationSetupActivity(bundle);
                break;
            case ACTIVITY_SETUP:
                initializationShowInitialFragment(bundle);
                break;
            case COMPLETED:
                // Request a topology since we do not expect one by default
                final int tWidth = theInSessionView.getTopology().getPcoipWidth();
                final int tHeight = theInSessionView.getTopology().getPcoipHeight();
                final int effectiveRotation = RubatoUtility.getEffectiveRotation(this);
                final boolean isRotated = effectiveRotation == Surface.ROTATION_90 || effectiveRotation == Surface.ROTATION_270;
                final int width = isRotated ? tHeight : tWidth;
                final int height = isRotated ? tWidth : tHeight;

                theEventBus.post(RubatoDisplayBusEvent.createRequestTopologyEvent(width, height, effectiveRotation));
            // COMPLETED falls through on purpose: after requesting the topology it shares the
            // dialog dismissal below with the terminal states.
            case SWITCHING_TO_TUTORIAL:
            case ABORTED:
            case FAILED:
                // Dismiss the dialog, this might fail when transitioning
                if (bundle.dialog.isShowing())
                    try {
                        bundle.dialog.dismiss();
                    } catch (IllegalArgumentException ignore) {}

                // If we are finished and we have no imaging data and status is fine then show a
                // preparing display for a while
                if (currentInitializationState == InitializationState.COMPLETED && !imagingDataReceived.get() && !sessionCongested.get() && !sessionDisconnected.get())
                    preparingDisplayDialog.show();
                break;
            default:
                throw new IllegalArgumentException("Unsupported case: " + currentInitializationState);
        }
    }

    private void initializationSetupCore(final RubatoInitializationBundle bundle) {
        new RubatoInitializationAsyncTask(
                InitializationState.UNINITIALIZED,
                InitializationState.CORE_INITIALIZED) {

            @Override
            protected RubatoInitializationBundle doInBackground(RubatoInitializationBundle... params) {
                try {
                    // Check for an existing core, if none is present then create one
                    if (RubatoCoreUtility.getInstance() == null) {
                        theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Creating core..."));
                        RubatoCoreUtility.createInstance(
                                theInSessionView,
                                getIntent().getExtras(),
                                getConfigParameters());
                    } else {
                        // The core is available so reuse it but reconnect if it is not connected,
                        // otherwise flag it to be resumed
                        if (!RubatoCoreUtility.getInstance().isConnected()) {
                            theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Reusing core..."));
                            RubatoCoreUtility.getInstance().connectSession(getIntent().getExtras());
                        } else {
                            // A connected core is not reconnected; the flag makes the next step
                            // resume it instead.
                            params[0].resumeCore = true;
                        }

                        // Set the view to this activity
                        RubatoCoreUtility.getInstance().setView(theInSessionView);
                    }
                } catch (Throwable t) {
                    // Exceptions cannot cross threads here, so they are handed to onPostExecute
                    // through the bundle.
                    params[0].exception = t; // Pass the exception
                }
                return params[0];
            }
        }.execute(bundle);
    }


    private Map<EnvironmentVariables, Object> getConfigParameters() {
        final Map<EnvironmentVariables, Object> envVariables = new HashMap<EnvironmentVariables, Object>();
        final ApplicationInfo applicationInfo = getApplicationInfo();
        // Each value is keyed by an EnvironmentVariables constant and handed to the core when it
        // is created.
        envVariables.put(EnvironmentVariables.EVENT_FILTER_MODE, 3);
        // Virtual channel plugins are loaded from the app's native library directory.
        envVariables.put(EnvironmentVariables.VCHAN_ANDROID_LIB_DIR, applicationInfo.nativeLibraryDir);
        envVariables.put(EnvironmentVariables.VCHAN_ANDROID_PLUGIN_LIST, RubatoVchanUtility.getPluginsList(applicationInfo.nativeLibraryDir));
        return envVariables;
    }

    private void initializationSetupActivity(final RubatoInitializationBundle bundle) {
        new RubatoInitializationAsyncTask(
                InitializationState.CORE_INITIALIZED,
                InitializationState.ACTIVITY_SETUP) {

            @Override
            protected RubatoInitializationBundle doInBackground(RubatoInitializationBundle... params) {
                try {
                    final RubatoInSessionListener listener = new RubatoInSessionListener(RubatoInSessionActivity2.this);

                    // Don't use the compass navigator on Chromebooks
                    if (!RubatoUtility.isChromebook())
                        theCompassNavigator.setListener(listener);

                    // Touch listeners must be attached on the UI thread, while this runs on a
                    // background thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            theInSessionView.setOnTouchListener(listener);
                            theInSessionView.setOnGenericMotionListener(listener);
                        }
                    });

                    // The listeners are kept in a list so onDestroy and SESSION_DISCONNECTED can
                    // remove exactly the ones added here and the temporary one.
                    theListenerList.add(RubatoCoreUtility.getInstance().getBusListener());
                    theListenerList.add(listener);
                    theListenerList.add(RubatoInSessionActivity2.this);

                    for (RubatoBusEventListener l : theListenerList)
                        theEventBus.addListener(l);

                    // Resume the core if needed
                    if (params[0].resumeCore)
                        onResume();
                } catch (Throwable t) {
                    params[0].exception = t; // Pass the exception
                }
                return params[0];
            }
        }.execute(bundle);
    }

    private void initializationShowInitialFragment(final RubatoInitializationBundle bundle) {
        new RubatoInitializationAsyncTask(
                InitializationState.ACTIVITY_SETUP,
                InitializationState.COMPLETED) {

            @Override
            protected RubatoInitializationBundle doInBackground(RubatoInitializationBundle... params) {
                try {
                    // Posting this event both shows the in-session fragment and removes the
                    // temporary listener from onCreate.
                    theEventBus.post(new RubatoSwitchViewBusEvent(RubatoBusEvent.Type.SWITCH_TO_IN_SESSION_VIEW));
                } catch (Throwable t) {
                    params[0].exception = t; // Pass the exception
                }
                return params[0];
            }
        }.execute(bundle);
    }

    /**
     * @see android.app.Activity#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to every view inflated by
        // this activity.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int keyboard = newConfig.keyboard;
        switch (keyboard) {
            case Configuration.KEYBOARD_QWERTY:
                // Enable key filtering
                RubatoUtility.setHardwareKeyboardEnabled(true);

                // Report the hardware keyboard once
                if (keyboardStatusReported.compareAndSet(false, true))
                    theEventBus.post(RubatoCheckpointBusEvent.createAnalytics("External keyboard", "Enabled"));
                break;
            case Configuration.KEYBOARD_NOKEYS:
                RubatoUtility.setHardwareKeyboardEnabled(false);
                break;
            default:
                RubatoLog.e(RubatoInSessionActivity2.class.getSimpleName(), "Unexpected keyboard configuration change: " + keyboard);
                break;
        }
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Only verify disconnect for in-session fragments
        if (isInSessionView()) {
            // If the compass navigator is open then close it. Otherwise, show a
            // disconnect dialog if the tutorial window is not showing
            if (theCompassNavigator.isOpened()) {
                theEventBus.post(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE);
            } else if (isTutorialWindowShowing()) {
                tutorialWindow.dismiss();
            } else {
                theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectQueryEvent());
            }
        } else {
            theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectQueryEvent());
        }
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // pauseTask being null with the session still alive means a pause was already posted, so
        // the session must be resumed and the user is told so.
        if (!sessionDisconnected.get() && !sessionCongested.get() && pauseTask == null) {
            if (resumingDialog == null)
                resumingDialog = new RubatoProgressDialog(this, R.string.resuming_, 0);
            resumingDialog.show();
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If we have a pauseTask there is a pending PAUSE_SESSION event
        // but we got here before the task could be finished. Use this
        // opportunity to cancel the task and force a buffer ready
        if (pauseTask != null) {
            pauseTask.cancel();
            pauseTask = null;
            theEventBus.post(RubatoBusEvent.Type.DISPLAY_BUFFER_READY);
        }
        // Resume the activity unless the session is disconnected
        // The pause task is run in onPause()
        else {
            // A disconnected session is not resumed; its notification dialog stays in charge.
            if (!sessionDisconnected.get())
                theEventBus.post(RubatoBusEvent.Type.RESUME_SESSION);
        }

        // Call onResume in the in-session OpenGL view
        theInSessionView.onResume();

        // Request a redraw
        theEventBus.post(RubatoDisplayBusEvent.createRedrawEvent());
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Call onPause in the in-session OpenGL view
        theInSessionView.onPause();

        // Save some instance state
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_KEY_IS_SESSION_CONGESTED, sessionCongested.get());
        editor.putBoolean(PREF_KEY_IS_SESSION_DISCONNECTED, sessionDisconnected.get());
        editor.commit();

        if (preparingDisplayDialog.isShowing())
            preparingDisplayDialog.dismiss();

        // If disconnected we already have a dialog telling the user
        // so do nothing in that case.
        if (!sessionDisconnected.get()) {
            // Run this after 5 seconds
            pauseTask = new TimerTask() {

                @Override
                public void run() {
                    // Clearing the field first tells onResume and onRestart that the pause has
                    // already been posted.
                    pauseTask = null;

                    // Pause the activity
                    theEventBus.post(RubatoBusEvent.Type.PAUSE_SESSION);
                }
            };

            // Schedule the pause task once initialization is done
            // When the runnable is done we will be in PAUSE state
            RubatoUtility.execute(new Runnable() {

                @Override
                public void run() {
                    // Wait until the activity is done initializing
                    while (currentInitializationState.isInProgress()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignore) {}
                    }

                    // Schedule the task for later
                    RubatoUtility.scheduleTask(pauseTask, RubatoConstants.PAUSE_SESSION_DELAY_MS);
                }
            });
        }
    }

    /**
     * @param theInSessionView
     *            the theInSessionSurfaceView to set
     */
    public void setInSessionView(RubatoGLES20SurfaceView theInSessionView) {
        this.theInSessionView = theInSessionView;
    }

    /**
     * @return {@code true} if this in-session activity is in PCoIP context,
     *         {@code false} otherwise
     */
    public boolean isInSessionView() {
        return theInSessionView != null && theInSessionView.isShown();
    }

    /**
     * @return {@code true} if the keyboard is currently showing
     */
    public boolean isKeyboardShowing() {
        final RubatoInSessionTopology topology = theInSessionView.getTopology();
        // A soft keyboard shrinks the camera bounds; a difference over 150 dp between them and the
        // screen height counts as showing, which ignores small inset changes.
        return Math.abs(topology.getCameraBoundsHeight() - topology.getScreenHeight()) > KEYBOARD_TOLERANCE;
    }

    /**
     * @return {@code true} if the tutorial window is currently showing,
     *         {@code false} otherwise
     */
    private boolean isTutorialWindowShowing() {
        return (tutorialWindow != null && tutorialWindow.isShowing());
    }

    /**
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        theInSessionView.onWindowFocusChanged(hasFocus);

        // Losing focus triggers a session statistics report.
        if (!hasFocus)
            theEventBus.post(RubatoBusEvent.Type.INFO_SESSION_STATS);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Destroying in-session activity...");

        // No longer have a valid display buffer
        theEventBus.post(RubatoBusEvent.Type.DISPLAY_BUFFER_NOT_READY);

        // If the preparing display dialog is not dismissed then dismiss it as it is no longer valid
        if (preparingDisplayDialog != null) {
            preparingDisplayDialog.dismiss();
            preparingDisplayDialog = null;
        }

        // If the resuming dialog is not dismissed then dismiss it as it is no longer valid
        if (resumingDialog != null) {
            resumingDialog.dismiss();
            resumingDialog = null;
        }

        // If we are still initializing we are probably showing a processing
        // dialog which will leak when finish is called. To prevent this we will
        // set our state to aborted
        if (currentInitializationState.isInProgress())
            currentInitializationState = InitializationState.ABORTED;

        // Close the compass navigator if needed
        theCompassNavigator.dismiss();

        // Send a disconnect to the core (if not switching to the tutorial activity and finishing)
        if (isFinishing()) {
            theInSessionView.clearBuffer();
            if (currentInitializationState != InitializationState.SWITCHING_TO_TUTORIAL) {
                // If we have a pause task then cancel it. When the activity is destroyed we will
                // disconnect.
                if (pauseTask != null) {
                    pauseTask.cancel();
                    pauseTask = null;
                }
                // Clearing the static tag makes the next activity treat its first fragment switch
                // as the initial one.
                currentFragmentTag = null;
                RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Sending disconnect to core...");
                // No core exists when its creation failed.
                if (RubatoCoreUtility.getInstance() != null)
                    RubatoCoreUtility.getInstance().sendDisconnect();
            }
        }

        //cleanup bus listeners
        for (RubatoBusEventListener l : theListenerList)
            theEventBus.removeListener(l);
    }

    private void showInSessionView(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                theInSessionView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * @see RubatoBusEventListener#onBusEvent(RubatoBusEvent)
     */
    @Override
    public boolean onBusEvent(RubatoBusEvent event) {
        final RubatoBusEvent.Type type = event.getType();
        switch (type) {
            case SESSION_CONGESTED:
                // Flag the session as congested
                sessionCongested.set(true);
                break;
            case SESSION_CONNECTED:
                sessionCongested.set(false);
                break;
            case SESSION_DISCONNECTED:
                // compareAndSet dismisses the dialogs only on the first disconnect event; later
                // duplicates still remove the listeners.
                if (sessionDisconnected.compareAndSet(false, true)) {
                    // If preparing or resuming are still being shown then dismiss them
                    if (preparingDisplayDialog != null)
                        preparingDisplayDialog.dismiss();
                    if (resumingDialog != null)
                        resumingDialog.dismiss();
                }
                // Remove all registered listeners
                for (RubatoBusEventListener l : theListenerList)
                    theEventBus.removeListener(l);
                break;
            case SWITCH_TO_IN_SESSION_VIEW:
                // Show the compass navigator
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        theCompassNavigator.show();
                    }
                });

                // Switch to the in-session view if we are not already on it
                if (!isInSessionView()) {
                    // Switch to the in-session view
                    switchActiveFragment(IN_SESSION_FRAGMENT_TAG);

                    // If the in-session tutorial has not been shown then display it now.
                    // Note: No tutorial on chromebooks
                    if (!thePreferences.isInSessionShown() && !RubatoUtility.isChromebook()) {
                        theEventBus.post(new RubatoUiRunnableBusEvent(new Runnable() {
                            @Override
                            public void run() {
                                final RubatoTutorialPopupWindow popupWindow = new RubatoTutorialPopupWindow(R.layout.rubato_layout_tutorial_compass_nav, RubatoInSessionActivity2.this, true, true);
                                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        theEventBus.post(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE);
                                    }
                                });
                                try {
                                    popupWindow.showAtLocation(theInSessionView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -COMPASS_NAV_TUTORIAL_OFFSET, COMPASS_NAV_TUTORIAL_OFFSET);
                                    theEventBus.post(RubatoBusEvent.Type.COMPASS_NAVIGATOR_OPEN);
                                } catch (Exception e) {
                                    RubatoLog.e(RubatoInSessionActivity2.class.getSimpleName(), "An exception occurred while showing the tutorial.  Retrying...", e);
                                    // When showing fails, the switch event is posted again; the
                                    // view is shown by then, so only the tag is updated and the
                                    // tutorial is not offered again.
                                    theEventBus.post(RubatoBusEvent.Type.SWITCH_TO_IN_SESSION_VIEW);
                                }
                            }
                        }));

                        // Mark that we have displayed the tutorial
                        thePreferences.setInSessionShown();
                    }
                } else {
                    // The in-session view is already showing
                    currentFragmentTag = IN_SESSION_FRAGMENT_TAG;
                }
                break;
            case GESTURE_DETECT_LOCAL:
                // Toasts for detected gestures appear only in touch mode 0.
                if (thePreferences.getTouchMode() == RubatoConstants.TOUCH_MODE_AUTO)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RubatoInSessionActivity2.this, getResources().getString(R.string.toast_local_gesture), Toast.LENGTH_SHORT).show();
                        }
                    });
                break;
            case GESTURE_DETECT_REMOTE:
                if (thePreferences.getTouchMode() == RubatoConstants.TOUCH_MODE_AUTO)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RubatoInSessionActivity2.this, getResources().getString(R.string.toast_remote_gesture), Toast.LENGTH_SHORT).show();
                        }
                    });
                break;
            case SESSION_RESUMED:
                if (resumingDialog != null)
                    resumingDialog.dismiss();
                break;
            // Swapping the preferred size matches the new orientation, so 1280x800 becomes
            // 800x1280; it then falls through to recreate the activity like a size change.
            case ORIENTATION_CHANGED:
                final int width = thePreferences.getPreferredWidth();
                final int height = thePreferences.getPreferredHeight();
                thePreferences.setPreferredSize(height, width);
            case SCREEN_SIZE_CHANGED:
                // UI controls needs to be remade
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                });
                break;
            case RUN_ON_UI_THREAD:
                // Run the event on the UI thread unless the activity is finishing
                if (!isFinishing())
                    runOnUiThread(((RubatoUiRunnableBusEvent) event).getRunnable());
                break;
            case DISPLAY_BUFFER_READY:
                // compareAndSet dismisses the dialog and reveals the view only on the first frame
                // since the last NOT_READY.
                if (imagingDataReceived.compareAndSet(false, true)) {
                    if (preparingDisplayDialog != null) {
                        preparingDisplayDialog.dismiss();
                    }
                    showInSessionView(true);
                }
                break;
            case DISPLAY_BUFFER_NOT_READY:
                imagingDataReceived.set(false);

                // The dialog is shown through the bus so it runs on the UI thread, and only if
                // nothing else explains the missing frames by then.
                theEventBus.post(new RubatoUiRunnableBusEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (preparingDisplayDialog != null && !sessionCongested.get() && !sessionDisconnected.get() && !isFinishing())
                            preparingDisplayDialog.show();
                    }
                }));
                break;
            case COMPASS_NAVIGATOR_OPEN:
                // Opening or closing is skipped when the navigator is already in that state, so
                // repeated events do not restart the animation.
                if (!theCompassNavigator.isOpened()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            theCompassNavigator.animateOpen();
                        }
                    });
                }
                break;
            case COMPASS_NAVIGATOR_CLOSE:
                if (theCompassNavigator.isOpened()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            theCompassNavigator.animateClose();
                        }
                    });
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void switchActiveFragment(String newFragmentTag) {
        if (newFragmentTag != null) {
            // With no current tag this is the first switch after a fresh start or a finished
            // session.
            if (currentFragmentTag == null) {
                RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Displaying initial fragment: " + newFragmentTag);
                getFragmentManager().beginTransaction().hide(getFragmentManager().findFragmentByTag(IN_SESSION_FRAGMENT_TAG));
                final Fragment newFragment = getFragmentManager().findFragmentByTag(newFragmentTag);
                getFragmentManager().beginTransaction().show(newFragment).commit();
                newFragment.getView().postInvalidate();
                currentFragmentTag = newFragmentTag;
            } else {
                // Switching to the fragment already shown is ignored.
                if (!currentFragmentTag.equals(newFragmentTag)) {
                    RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Switching fragments: " + currentFragmentTag + " -> " + newFragmentTag);
                    getFragmentManager().beginTransaction().hide(getFragmentManager().findFragmentByTag(currentFragmentTag)).commit();
                    final Fragment newFragment = getFragmentManager().findFragmentByTag(newFragmentTag);
                    getFragmentManager().beginTransaction().show(newFragment).commit();
                    newFragment.getView().postInvalidate();
                    currentFragmentTag = newFragmentTag;
                } else {
                    RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "Ignoring attempt NOOP fragment switch..");
                }
            }
        } else {
            RubatoLog.w(RubatoInSessionActivity2.class.getSimpleName(), "Ignoring attempt to switch to NULL fragment!");
        }
    }

    /**
     * @param v
     *            the View of the {@link RubatoCompassNavigator} item clicked
     *            <br />
     *            <b>IMPORTANT:</b> Once this code is called theCompassNavigator will be
     *            dismissed.
     */
    public void onCompassNavItemClick(View v) {
        // Items are told apart by their view tag, compared against localized strings.
        final String item = v.getTag().toString();
        final Resources res = getResources();

        // Close the nav
        theEventBus.post(RubatoBusEvent.Type.COMPASS_NAVIGATOR_CLOSE);

        theEventBus.post(RubatoCheckpointBusEvent.createAnalytics(res.getString(R.string.compass_navigator), item));

        if (item.equals(res.getString(R.string.keyboard))) {
            theEventBus.post(RubatoKeyboardBusEvent.createToggleEvent());
        }
        // Or the disconnect item
        else if (item.equals(res.getString(R.string.disconnect))) {
            theEventBus.post(RubatoShowDialogBusEvent.createShowDisconnectQueryEvent());
        }
        // Or the tutorial item
        else if (item.equals(res.getString(R.string.tutorial))) {
            // If the tutorial window is not currently showing then show it
            if (!isTutorialWindowShowing()) {
                tutorialWindow = new RubatoGestureTutorialPopupWindow(this);
                tutorialWindow.showAtLocation(theInSessionView, Gravity.CENTER, 0, 0);
            }
        }
        // Or the resolution item
        else if (item.equals(res.getString(R.string.resolution))) {
            final String resolutionTitle = res.getString(R.string.resolution_dialog_title_formatter);
            final int width = theInSessionView.getTopology().getPcoipWidth();
            final int height = theInSessionView.getTopology().getPcoipHeight();
            final String formattedTitle = String.format(resolutionTitle, width, height);

            final int effectiveRotation = RubatoUtility.getEffectiveRotation(this);
            final boolean isPortrait = effectiveRotation == Surface.ROTATION_90 || effectiveRotation == Surface.ROTATION_270;

            theEventBus.post(RubatoShowDialogBusEvent.createResolutionSelectionDialog(formattedTitle, isPortrait, new RubatoShowDialogBusEvent.Callback() {
                @Override
                public void onHandled(Object... args) {
                    final int newWidth;
                    final int newHeight;

                    // If a fixed resolution was passed then use it
                    if (args != null && args.length == 2) {
                        newWidth = (int) args[0];
                        newHeight = (int) args[1];
                        thePreferences.setPreferredSize(newWidth, newHeight);
                    }
                    // Else if this is a native resolution then use full
                    else if (args != null && args[0].equals("Native")) {
                        newWidth = getWindow().getDecorView().getWidth();
                        newHeight = getWindow().getDecorView().getHeight();
                        thePreferences.setPreferredSize(RubatoPreferencesDBO.NATIVE_WIDTH, RubatoPreferencesDBO.NATIVE_HEIGHT);
                    }
                    // Else we are not using a fixed resolution
                    else {
                        newWidth = RubatoUtility.toTopologySize(getWindow().getDecorView().getWidth());
                        newHeight = RubatoUtility.toTopologySize(getWindow().getDecorView().getHeight());
                        thePreferences.setPreferredSize(RubatoPreferencesDBO.DEFAULT_WIDTH, RubatoPreferencesDBO.DEFAULT_HEIGHT);
                    }

                    // Force a change event so the activity knows the size may have changed
                    RubatoLog.v(RubatoInSessionActivity2.class.getSimpleName(), "$$$$$ preference resolution: w=" + newWidth + ",h=" + newHeight);
                    theEventBus.post(RubatoBusEvent.Type.PREFERENCES_CHANGED);

                    // Request a topology change
                    final int resolutionWidth = isPortrait ? newHeight : newWidth;
                    final int resolutionHeight = isPortrait ? newWidth : newHeight;
                    final int effectiveRotation = RubatoUtility.getEffectiveRotation(RubatoInSessionActivity2.this);

                    theEventBus.post(
                            RubatoDisplayBusEvent.createRequestTopologyEvent(resolutionWidth, resolutionHeight, effectiveRotation));
                }
            }));
        } else {
            RubatoLog.e(RubatoInSessionActivity2.class.getSimpleName(), "Unsupported item: " + item);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        final boolean retVal;
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                retVal = onKeyDown(keyCode, event);
                break;
            case KeyEvent.ACTION_UP:
                retVal = onKeyUp(keyCode, event);
                break;
            case KeyEvent.ACTION_MULTIPLE:
                retVal = onKeyMultiple(keyCode, event.getRepeatCount() , event);
                break;
            default:
                retVal = super.dispatchKeyEvent(event);
                break;
        }
        // Send a keyboard reset event for key ups and multiples
        if (action == KeyEvent.ACTION_UP || action == KeyEvent.ACTION_MULTIPLE)
            RubatoEventBus.getInstance().post(RubatoBusEvent.Type.KEYBOARD_RESET);
        return retVal;
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignore the back button, the disconnect is queued from onBackPressed() on key up
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return RubatoCoreUtility.getInstance().sendKeyPress(event);
    }

    /**
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If this is the back button call onBackPressed()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return RubatoCoreUtility.getInstance().sendKeyPress(event);
        }
    }

    /**
     * @see android.app.Activity#onKeyMultiple(int, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return RubatoCoreUtility.getInstance().sendKeyPress(event);
    }

    public void onVideoButtonClick(View view) {
        // The view tag holds the video link to open.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString())));
    }

    private enum InitializationState {
        UNINITIALIZED,
        CORE_INITIALIZED,
        ACTIVITY_SETUP,
        SWITCHING_TO_TUTORIAL,
        COMPLETED,
        ABORTED,
        FAILED;

        /**
         * Only these three states have a task still pending; onPause waits on this and onDestroy
         * replaces it with ABORTED.
         */
        boolean isInProgress() {
            return this == UNINITIALIZED || this == CORE_INITIALIZED || this == ACTIVITY_SETUP;
        }
    }

    /**
     * This carries one progress dialog through all steps, plus the resume flag and any error
     * between threads.
     */
    private class RubatoInitializationBundle {

        private final RubatoProgressDialog dialog;
        private boolean resumeCore;
        private Throwable exception;

        RubatoInitializationBundle(RubatoProgressDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Each step runs from preState to postState, checks the state before starting and sets it
     * after finishing.
     */
    private abstract class RubatoInitializationAsyncTask extends AsyncTask<RubatoInitializationBundle, Void, RubatoInitializationBundle> {

        private final InitializationState preState;
        private final InitializationState postState;

        RubatoInitializationAsyncTask(InitializationState preState, InitializationState postState) {
            this.preState = preState;
            this.postState = postState;
        }

        @Override
        protected void onPreExecute() {
            // ABORTED is accepted as a start state because onDestroy can abort while a task is
            // queued; any other mismatch means steps ran out of order.
            if (currentInitializationState != preState && currentInitializationState != InitializationState.ABORTED)
                throw new IllegalStateException("Expected: " + preState + ", Actual: " + currentInitializationState);
        }

        @Override
        protected void onPostExecute(RubatoInitializationBundle bundle) {
            // Once onDestroy has set ABORTED, a finishing task leaves the state alone, but
            // initialize still runs so the bundle's progress dialog is dismissed and not leaked.
            if (currentInitializationState != InitializationState.ABORTED) {
                if (bundle.exception == null) {
                    currentInitializationState = postState;
                } else {
                    // FAILED stops the chain: initialize only dismisses the dialog for this state,
                    // and the fatal error dialog reports the cause.
                    currentInitializationState = InitializationState.FAILED;
                    RubatoLog.e(RubatoInitializationAsyncTask.class.getSimpleName(), bundle.exception.getMessage(), bundle.exception);
                    RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowFatalErrorDialog(bundle.exception));
                }
            }
            // Every task ends by calling initialize again, so each finished step starts the next
            // one from the new state until a terminal state is reached.
            initialize(bundle);
        }
    }
}
