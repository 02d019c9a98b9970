/*
 * Runs the screens shown before a remote session and then starts RubatoInSessionActivity2. These
 * screens are the saved-broker list and its editor, broker login, an optional dialog-style login,
 * desktop choice and options. One login lives in a RubatoLoginInfo whose state field drives a
 * chain: each step runs as a RubatoPreSessionTask, the step method calls setState, and setState
 * starts the next task or posts the next screen to the UI thread. Each task checks the state it
 * expects before it runs, so a step started out of order throws IllegalStateException. Screens are
 * six fragments swapped by switchToFragment. Clicks go through theClickLock and the lastButtonId
 * duplicate-click filter, which most transitions set back to 0.
 */
package com.drarovex.rubato.client.ui.presession;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarovex.pcoip.broker.client.AuthResult;
import com.drarovex.pcoip.broker.client.CertResult;
import com.drarovex.pcoip.broker.client.DesktopConnectionResult;
import com.drarovex.pcoip.broker.client.DialogButton;
import com.drarovex.pcoip.broker.client.DialogField;
import com.drarovex.pcoip.broker.client.PCoIPBrokerClient;
import com.drarovex.pcoip.broker.client.TimezoneUtil;
import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.bus.RubatoUiRunnableBusEvent;
import com.drarovex.rubato.client.db.RubatoBrokerDBO;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoDBManager;
import com.drarovex.rubato.client.db.RubatoDatabaseObject;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.db.RubatoRecentDesktopDBO;
import com.drarovex.rubato.client.presession.RubatoBrokerUtility;
import com.drarovex.rubato.client.presession.RubatoDesktop;
import com.drarovex.rubato.client.presession.RubatoPreSessionException;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.RubatoAbstractActivity;
import com.drarovex.rubato.client.ui.RubatoFontUtility;
import com.drarovex.rubato.client.ui.RubatoProgressDialog;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;
import com.drarovex.rubato.client.ui.presession.fragments.RubatoBrokerDialogScreenFragment;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoTimer;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registered as a RubatoEventBus listener in onCreate and removed in onDestroy; besides UI work it
 * receives the record-audio permission result through the ActivityCompat callback.
 */
@TargetApi(13)
public class RubatoPreSessionActivity2 extends RubatoAbstractActivity implements RubatoBusEventListener, ActivityCompat.OnRequestPermissionsResultCallback{


    /**
     * Asset opened by getTimezone and handed to TimezoneUtil; the resulting zone name is what each
     * RubatoLoginInfo passes to RubatoBrokerUtility.
     */
    private static final String WINDOWS_ZONES_FILENAME = "windows_zones.xml";
    /**
     * Request code for the microphone permission; permissionCheck and onBusEvent pass it to
     * requestPermissions, and onRequestPermissionsResult matches it.
     */
    private final int RUBATO_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * Indexes into theFragments and values of currFragIndex; 0 is also the default currFragIndex,
     * so the broker list counts as current before any switch happens.
     */
    private static final int SHOW_BROKERS_FRAGMENT = 0;
    private static final int EDIT_BROKERS_FRAGMENT = 1;
    private static final int BROKER_LOGIN_FRAGMENT = 2;
    private static final int BROKER_DESKTOPS_FRAGMENT = 3;
    private static final int OPTIONS_FRAGMENT = 4;
    private static final int BROKER_DIALOG_FRAGMENT = 5;
    /**
     * Size of theFragments; it has to stay one more than the largest index above, or initialize
     * and switchToFragment would index past the array.
     */
    private static final int NUMBER_OF_FRAGMENTS = 6;

    /**
     * Progress of one login. The usual order is NOT_CONNECTED, CONNECT_SUCCEEDED, HELLO_SUCCEEDED,
     * GET_AUTH_SUCCEEDED, then AUTHENTICATE_SUCCEEDED (after zero or more AUTHENTICATE_INCOMPLETE
     * rounds) and DESKTOP_CONNECT_SUCCEEDED. A direct-connect broker jumps from NOT_CONNECTED
     * straight to DESKTOP_CONNECT_SUCCEEDED. The FAILED and CANCELLED values end the login or, for
     * CONNECT_FAILED, offer a retry.
     */
    private enum State {
        NOT_CONNECTED,
        CONNECT_SUCCEEDED,
        CONNECT_FAILED,
        HELLO_SUCCEEDED,
        HELLO_FAILED,
        GET_AUTH_SUCCEEDED,
        GET_AUTH_FAILED,
        AUTHENTICATE_INCOMPLETE,
        AUTHENTICATE_SUCCEEDED,
        AUTHENTICATE_FAILED,
        DESKTOP_CONNECT_SUCCEEDED,
        DESKTOP_CONNECT_FAILED,
        DESKTOP_CONNECT_CANCELLED,
        ;
    }

    /**
     * Carries one login attempt between tasks and screens: the broker record, its
     * RubatoBrokerUtility session, the typed credentials, the latest auth and desktop results and
     * the chosen desktop. Each step method runs on a task's background thread, records the outcome
     * through setState and returns this so doInBackground can pass the same object on.
     */
    private class RubatoLoginInfo {
        /**
         * Broker session created once per login; every step goes through it, and finish
         * disconnects it.
         */
        final RubatoBrokerUtility brokerUtil;
        final RubatoBrokerDBO brokerDBO;
        /**
         * Filled by connectDesktop; switchToSession reads the target and gateway ticket from it.
         */
        DesktopConnectionResult result;
        /**
         * Preset when the login starts from the recent-desktop list, otherwise filled by
         * setDesktopInfo once a desktop is chosen; setupConnectToDesktop uses its presence to skip
         * listing desktops.
         */
        RubatoRecentDesktopDBO desktop;
        String username;
        String password;
        String passcode;
        String domain;
        Boolean isDirectConnect;
        /**
         * Latest broker answer from authenticate or authenticateViaDialog; its prompt, fields,
         * buttons and error build the dialog screen, and its fields are sent back on the next
         * dialog round.
         */
        AuthResult authResult;
        /**
         * View ids returned by addDialogElement for each dialog field, kept in the same order as
         * authResult.getDialogFields(), so field i is read back from the view with id
         * dialogFieldResIds[i].
         */
        int[] dialogFieldResIds;

        /**
         * Volatile because task threads write it, while onPreExecute, dialog callbacks and the
         * cancel listener read it from other threads.
         */
        volatile State state = State.NOT_CONNECTED;

        /**
         * Builds the broker session for one broker. If the package entry can't be found, this is
         * only logged, and package and version stay null. The certificate mode comes from
         * preferences, which initialize has to have loaded before any login starts.
         */
        RubatoLoginInfo(final RubatoBrokerDBO brokerDBO) throws RubatoPreSessionException {
            this.brokerDBO = brokerDBO;
            String clientpackage = null;
            String clientversion = null;
            try {
                PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
                clientpackage = info.packageName;
                clientversion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                RubatoLog.i(getClass().getSimpleName(),
                    "Cannot retrieve package info " + e);
            }

            // Reads the zone-mapping asset on the calling thread; if the asset can't be read the
            // login still proceeds with the value getTimezone falls back to.
            String localTimezone = getTimezone();
            brokerUtil = new RubatoBrokerUtility(clientpackage, clientversion,
                brokerDBO.getBrokerAddress(), Locale.getDefault(),
                localTimezone,
                PCoIPBrokerClient.Modes.from(preferences.getCertificateMode()));
        }

        /**
         * Login from a recent desktop: the broker comes from the desktop record and the desktop is
         * preset, so after authentication the connect happens without a desktop list.
         */
        RubatoLoginInfo(final RubatoRecentDesktopDBO desktop) throws RubatoPreSessionException {
            this(desktop.getBroker());
            this.desktop = desktop;
        }

        /**
         * Reuses the stored recent-desktop row for this name, id and broker, or creates one, so
         * repeated sessions to the same desktop share one record.
         */
        void setDesktopInfo(final String name, final String id) throws SQLException {
            desktop = theDbManager.getRecentDesktop(name, id, brokerDBO);
            if (desktop == null) {
                desktop = theDbManager.createRecentDesktop(name, id,
                    brokerDBO);
            }
        }

        /**
         * First step. For a direct-connect broker the broker handshake is skipped and setState
         * goes straight to switchToSession. Otherwise a false return from connect, or a missing
         * network, ends in CONNECT_FAILED, which offers a retry.
         */
        RubatoLoginInfo connect() {
            try {
                assertNetworkConnected();

                if (brokerDBO.getDirectConnect()) {
                    setState(State.DESKTOP_CONNECT_SUCCEEDED, this);
                } else {
                    if (!brokerUtil.connect()) {
                        throw new RubatoPreSessionException(getResources().
                            getString(R.string.unable_to_connect_));
                    }
                    setState(State.CONNECT_SUCCEEDED, this);
                }
            } catch (RubatoPreSessionException e) {
                setState(State.CONNECT_FAILED, this, e);
            }
            return this;
        }

        /**
         * Sent only after the certificate decision; HELLO_SUCCEEDED makes setState start the
         * authentication-configuration task, and a failure ends the login.
         */
        RubatoLoginInfo hello() {
            try {
                assertNetworkConnected();
                brokerUtil.sendHello();
                setState(State.HELLO_SUCCEEDED, this);
            } catch (RubatoPreSessionException e) {
                setState(State.HELLO_FAILED, this, e);
            }
            return this;
        }

        /**
         * Skips the request when brokerUtil already holds an authentication result. A
         * NullPointerException from the call is logged and rethrown as RubatoPreSessionException,
         * so it ends in GET_AUTH_FAILED instead of escaping the task.
         */
        RubatoLoginInfo getAuthenticationConfiguration() {
            try {
                assertNetworkConnected();
                if (!brokerUtil.hasAuthenticationResult()) {
                    try {
                        brokerUtil.getAuthenticationConfiguration();
                    } catch(NullPointerException e) {
                        RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
                        throw new RubatoPreSessionException("Failed getting authentication configuration", e.getMessage());
                    }
                }
                setState(State.GET_AUTH_SUCCEEDED, this);
            } catch (RubatoPreSessionException e) {
                setState(State.GET_AUTH_FAILED, this, e);
            }
            return this;
        }

        /**
         * Password login with the credentials onSendLoginClick stored. A
         * Value_DialogAuthentication answer becomes AUTHENTICATE_INCOMPLETE and opens the dialog
         * screen; any other answer that arrives without an exception is taken as success and moves
         * on to desktops.
         */
        RubatoLoginInfo authenticate() {
            State nextState;
            try {
                assertNetworkConnected();
                brokerUtil.passwordAuthenticate(username, password, domain);
                authResult = brokerUtil.getLastAuthResult();
                if (authResult.getValue() == AuthResult.Value.Value_DialogAuthentication) {
                    nextState = State.AUTHENTICATE_INCOMPLETE;
                    setState(nextState, this);
                } else {
                    nextState = State.AUTHENTICATE_SUCCEEDED;
                    setState(nextState, this);
                }
            } catch (NullPointerException e) {
                setState(State.AUTHENTICATE_FAILED, this, e);
            } catch (RubatoPreSessionException e) {
                setState(State.AUTHENTICATE_FAILED, this, e);
            }
            return this;
        }

        /**
         * Sends the dialog answers with the pressed button's id; a null id falls back to the first
         * button the broker offered. The new result picks the state: another dialog round repeats
         * the dialog screen, Value_Authenticated moves on to desktops, and anything else fails.
         */
        RubatoLoginInfo authenticateViaDialog(String buttonId) {
            State nextState;
            try {
                assertNetworkConnected();
                if (buttonId == null) {
                    buttonId = authResult.getDialogButtons()[0].getId();
                }

                brokerUtil.dialogAuthenticate(buttonId, authResult.getDialogFields());
                authResult = brokerUtil.getLastAuthResult();
                nextState = State.AUTHENTICATE_FAILED;

                switch (authResult.getValue()) {
                    case Value_DialogAuthentication:
                        nextState = State.AUTHENTICATE_INCOMPLETE;
                        break;
                    case Value_Authenticated:
                        nextState = State.AUTHENTICATE_SUCCEEDED;
                        break;
                    default:
                        nextState = State.AUTHENTICATE_FAILED;
                        break;
                }
                setState(nextState, this);
            } catch (NullPointerException e) {
                setState(State.AUTHENTICATE_FAILED, this, e);
            } catch (RubatoPreSessionException e) {
                setState(State.AUTHENTICATE_FAILED, this, e);
            }
            return this;
        }

        /**
         * Asks the broker for the chosen desktop. While connectToDesktop is waiting, the progress
         * dialog's listener may set DESKTOP_CONNECT_CANCELLED; the check stops a late success from
         * overriding that cancel and starting a session.
         */
        RubatoLoginInfo connectDesktop() {
            try {
                assertNetworkConnected();
                result = brokerUtil.connectToDesktop(desktop.getDesktopId());
                if (state != State.DESKTOP_CONNECT_CANCELLED) {
                    setState(State.DESKTOP_CONNECT_SUCCEEDED, this);
                }
            } catch (NullPointerException e) {
                setState(State.DESKTOP_CONNECT_FAILED, this, e);
            } catch (RubatoPreSessionException e){
                setState(State.DESKTOP_CONNECT_FAILED, this, e);
            }
            return this;
        }

        /**
         * Closes the broker session. It is called on final failures, on a declined or unverified
         * certificate, and after the session activity has been started.
         */
        void finish() {
            brokerUtil.disconnect();
        }
    }

    /**
     * Base for every background step. Constructing a subclass starts it immediately, so callers
     * create these with new and keep no reference. The parameter and result types are both
     * RubatoLoginInfo, and the task reports no progress.
     */
    private abstract class RubatoPreSessionTask extends AsyncTask<RubatoLoginInfo, Void, RubatoLoginInfo> {

        /**
         * Delay handed to RubatoProgressDialog by every constructor that takes no delay of its
         * own.
         */
        private static final long DEFAULT_DELAY_MS = 100L;

        final String name;
        final long delay;
        final RubatoLoginInfo loginInfo;
        /**
         * State the login has to be in when the task starts; the onCreate task has neither login
         * nor precondition, so it skips the check.
         */
        final State precondition;
        /**
         * Listener given to the progress dialog; sendDesktopConnect is the one caller that
         * supplies it, using it to cancel the desktop connection.
         */
        final DialogInterface.OnClickListener callback;
        final RubatoTimer timer;

        /**
         * Per-task dialog, separate from the activity-level progressDialog that switchToSession
         * shows.
         */
        RubatoProgressDialog progressDialog;

        RubatoPreSessionTask(final String name) {
            this(name, null, null, DEFAULT_DELAY_MS, null);
        }

        RubatoPreSessionTask(final String name, final State expectedState, final RubatoLoginInfo loginInfo,
            final DialogInterface.OnClickListener callback) {
            this(name, expectedState, loginInfo, DEFAULT_DELAY_MS, callback);
        }

        RubatoPreSessionTask(final String name, final State expectedState, final RubatoLoginInfo loginInfo) {
            this(name, expectedState, loginInfo, DEFAULT_DELAY_MS, null);
        }

        /**
         * Calls execute at the end of the constructor, after every field is set, so onPreExecute
         * sees them. The varargs form makes the login the first doInBackground argument; the
         * onCreate task passes none.
         */
        RubatoPreSessionTask(final String name, final State expectedState, final RubatoLoginInfo loginInfo,
            final long delay, final DialogInterface.OnClickListener callback) {
            this.name = name;
            this.delay = delay;
            this.loginInfo = loginInfo;
            this.precondition = expectedState;
            this.callback = callback;
            timer = new RubatoTimer(name, RubatoPreSessionActivity2.class);
            if (loginInfo == null) {
                this.execute();
            } else {
                this.execute(loginInfo);
            }
        }

        /**
         * Runs on the thread that called execute; for chained steps that is the previous task's
         * background thread, which is why the dialog is built through runOnUiThread. A state
         * mismatch throws out of execute and so out of the constructor, and onSendLoginClick and
         * onDialogSendLoginClick catch it there. The counter goes up before the dialog is queued,
         * so onBackPressed already sees a running task.
         */
        @Override
        protected final void onPreExecute() {
            if (loginInfo != null && loginInfo.state != precondition) {
                throw new IllegalStateException(
                    "Expected=" + precondition + ", Actual=" + loginInfo.state);
            }

            executingTask.incrementAndGet();
            timer.tic();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new RubatoProgressDialog(RubatoPreSessionActivity2.this,
                        R.string.connecting_, delay,
                        callback);
                    progressDialog.show();
                }
            });
        }

        @Override
        protected final void onPostExecute(final RubatoLoginInfo loginInfo) {
            // The next task in the chain is started from inside doInBackground through setState,
            // so that task's onPreExecute can run before this onPostExecute. executingTask
            // therefore counts the tasks that run.
            progressDialog.dismiss();
            timer.toc(true);
            // Once this reaches zero, onBackPressed acts on the back key again.
            executingTask.decrementAndGet();
        }
    }

    /**
     * Two of these broker lists share one layout id and are found through their containers in
     * setupListViews.
     */
    private ListView editBrokersListView;
    private ListView showBrokersListView;
    private ListView recentDesktopsListView;
    private ListView brokerDesktopsListView;

    /**
     * Backing lists given to the adapters; what the lists show changes only after an adapter is
     * notified or rebuilt, as onAddServerClick and refreshListViews do.
     */
    private List<RubatoBrokerDBO> connServerList;
    private List<RubatoRecentDesktopDBO> recentDesktopList;

    /**
     * Used only by assertNetworkConnected, which every login step calls first.
     */
    private ConnectivityManager connMgr;
    private RubatoDBManager theDbManager;

    /**
     * Set when a login ends, by failure or by starting a session, and cleared when the broker list
     * is shown; onResume uses it to return to the broker list.
     */
    private boolean finished;

    /**
     * Dialog shown by switchToSession while the session activity starts; onStop dismisses and
     * drops it.
     */
    private RubatoProgressDialog progressDialog;

    /**
     * The six screen fragments, filled by initialize and indexed by the constants above;
     * switchToFragment hides the current one and shows the next.
     */
    private final Fragment[] theFragments = new Fragment[NUMBER_OF_FRAGMENTS];

    /**
     * Index of the fragment last shown; it starts at 0, the broker list.
     */
    private int currFragIndex;

    /**
     * Serialises click handling from list rows, buttons and keyboard actions. Because it is
     * reentrant, onClick can hold it while calling onSendLoginClick, which locks it again.
     */
    private final Lock theClickLock = new ReentrantLock();
    private RubatoPreferencesDBO preferences;

    /**
     * Duplicate-click filter holding the id of the last view acted on. For example, a tap on a
     * view with id 7 sets it to 7, and another tap on id 7 returns early. Taps keep being dropped
     * until a fragment switch, a failed login, onStop or an error-dialog callback sets it back to
     * 0.
     */
    private final AtomicInteger lastButtonId = new AtomicInteger();
    /**
     * Number of tasks between onPreExecute and onPostExecute; the back key is ignored while it is
     * above zero.
     */
    private final AtomicInteger executingTask = new AtomicInteger();
    /**
     * True from onStop until onRestart; while it is set, switchToSession skips showing its
     * progress dialog.
     */
    private AtomicBoolean stopped = new AtomicBoolean();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The database reads and view wiring in initialize run inside a background task; the
        // permission check runs right away on the UI thread.
        super.onCreate(savedInstanceState);

        // Get the ConnectivityManager to check for network before connecting
        connMgr = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);

        setContentView(R.layout.activity_rubato_pre_session_2);
        // Registered before the task starts, so dialogs and runnables posted by initialize reach
        // this activity.
        RubatoEventBus.getInstance().addListener(this);

        new RubatoPreSessionTask("onCreate") {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                initialize();
                return null;
            }
        };

        permissionCheck();
    }

    /**
     * Clears the stopped flag once the activity comes back, so switchToSession may show its dialog
     * again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        stopped.set(false);
    }

    /**
     * Also clears the duplicate-click filter so the same row or button responds after the user
     * returns.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopped.set(true);
        lastButtonId.set(0);

        // Dismiss dialog if applications stops
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * After a login has ended, whether by failure or by starting a session, coming back here shows
     * the broker list, and that switch clears finished.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (finished) {
            switchToFragment(SHOW_BROKERS_FRAGMENT);
        }
    }

    /**
     * After this the bus no longer delivers events to this activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RubatoEventBus.getInstance().removeListener(this);
    }

    /**
     * Runs on the onCreate task's background thread. It finds the six fragments, hides them all,
     * and shows either the broker list or, when no broker is stored, the broker editor. View work
     * is posted to the UI thread. The splash is swapped for the main screen only if every step
     * succeeds; a database or state error posts a fatal-error dialog instead.
     */
    private void initialize()
    {
        try {
            theDbManager = RubatoDBHelper.getInstance().getManager();
            setupListViews();
            setupEditTextListeners();

            theFragments[EDIT_BROKERS_FRAGMENT] =
                getFragmentManager().findFragmentById(
                    R.id.fragment_rubato_edit_brokers_screen);
            theFragments[SHOW_BROKERS_FRAGMENT] =
                getFragmentManager().findFragmentById(
                    R.id.fragment_rubato_show_brokers_screen);
            theFragments[BROKER_LOGIN_FRAGMENT] =
                getFragmentManager().findFragmentById(
                    R.id.fragment_rubato_broker_login_screen);
            theFragments[BROKER_DESKTOPS_FRAGMENT] =
                getFragmentManager().findFragmentById(
                    R.id.fragment_rubato_broker_desktops_screen);
            theFragments[OPTIONS_FRAGMENT] =
                getFragmentManager().findFragmentById(
                    R.id.fragment_rubato_options_screen);
            theFragments[BROKER_DIALOG_FRAGMENT] =
                    getFragmentManager().findFragmentById(
                            R.id.fragment_rubato_broker_dialog_screen);

            // Every fragment starts hidden so switchToFragment only has to show one.
            for (int i = 0; i < theFragments.length; i++) {
                getFragmentManager().beginTransaction()
                    .hide(theFragments[i])
                    .commit();
            }

            // The adapter is already set because setupListViews waited on its latch. With no
            // brokers the editor is shown. With brokers, currFragIndex is already 0, so
            // switchToFragment logs a no-op but still shows the broker list.
            if (showBrokersListView.getAdapter().getCount() == 0) {
                switchToFragment(EDIT_BROKERS_FRAGMENT);
            } else {
                switchToFragment(SHOW_BROKERS_FRAGMENT);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hint labels are cleared on Chromebooks
                    if (RubatoUtility.isChromebook()) {
                        TextView editBrokersHintLabel = (TextView) theFragments[EDIT_BROKERS_FRAGMENT].getView().findViewById(R.id.hintLabel);
                        editBrokersHintLabel.setText("");

                        TextView showBrokersHintLabel = (TextView) theFragments[SHOW_BROKERS_FRAGMENT].getView().findViewById(R.id.hintLabel);
                        showBrokersHintLabel.setText("");
                    }
                }
            });

            preferences = theDbManager.getPreferences();
            // On first run a yes/no dialog about anonymous usage data is posted. Either answer
            // marks first run as done, and args[0] carries the Boolean choice, stored as the
            // analytics setting.
            if (preferences.isFirstTime()) {
                RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                    .createShowInfoYesNoDialog(
                        getResources().getString(R.string.anon_usage_msg),
                        getResources().getString(R.string.anon_usage_title),
                        getResources().getString(R.string.ok),
                        getResources().getString(R.string.no_thanks),
                        new RubatoShowDialogBusEvent.Callback() {
                            @Override
                            public void onHandled(final Object... args) {
                                preferences.setNotFirstTime();
                                preferences.setAnalyticsEnabled((Boolean) args[0]);
                            }
                        }));
            }

            // Reached only when nothing above threw, so after an error the splash screen stays in
            // place.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.splashScreen).setVisibility(View.GONE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.mainScreen).setVisibility(View.VISIBLE);
                }
            });

        } catch (SQLException e) {
            RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
            RubatoEventBus.getInstance().post(
                RubatoShowDialogBusEvent.createShowFatalErrorDialog(e));
        } catch (final IllegalStateException e) {
            RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
            RubatoEventBus.getInstance().post(
                RubatoShowDialogBusEvent.createShowFatalErrorDialog(e));
        }
    }

    /**
     * Returns true for events handled here. A RUN_ON_UI_THREAD runnable is dropped once the
     * activity is finishing. A DIALOG_SHOW event of any type other than the record-audio
     * permission request falls out of the inner switch into default and returns false.
     */
    @Override
    public boolean onBusEvent(final RubatoBusEvent event) {
        switch (event.getType()) {
            case RUN_ON_UI_THREAD:
                if (!isFinishing()) {
                    runOnUiThread(((RubatoUiRunnableBusEvent) event).getRunnable());
                }
                return true;
            case DIALOG_SHOW:
                RubatoShowDialogBusEvent showDialogEvent = (RubatoShowDialogBusEvent) event;
                switch (showDialogEvent.getDialogType()) {
                    case PERMISSION_REQUEST_RECORD_AUDIO:
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RUBATO_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        return true;
                }
            default:
                return false;
        }
    }

    /**
     * Wraps the base context in CalligraphyContextWrapper so that views inflated by this activity
     * get that library's font handling.
     */
    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Only the Wi-Fi and mobile NetworkInfo entries are checked, and a null entry counts as
     * disconnected for that transport. Every login step calls this first, so a lost connection
     * turns the next step into its failure state with the not-connected message.
     */
    private void assertNetworkConnected() throws RubatoPreSessionException {
        NetworkInfo wifiConn = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConn = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (!((wifiConn != null && wifiConn.isConnected()) || (mobileConn != null && mobileConn.isConnected()))) {
            throw new RubatoPreSessionException(getResources().
                getString(R.string.your_device_isnt_connected_));
        }
    }

    /**
     * Keyboard actions that stand in for buttons. They call the handlers directly and so bypass
     * onClick's duplicate-click filter.
     */
    private void setupEditTextListeners() {
        // Handle the Done action on the keyboard for the adding dialog
        ((EditText) findViewById(R.id.addConnectionServerUrlField))
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v,
                                              final int actionId, final KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onAddServerClick(v);
                        return true;
                    }
                    return false;
                }
            });

        // Handle the Send action on the keyboard for the login fragment
        ((EditText) findViewById(R.id.passwordField))
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v,
                                              final int actionId, final KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // Passes the send button itself, because the tag that setupLoginScreen put
                        // on it holds the current RubatoLoginInfo.
                        onSendLoginClick(
                            RubatoPreSessionActivity2.this.
                                findViewById(R.id.sendLoginButton));
                        return true;
                    }
                    return false;
                }
            });
    }

    /**
     * Called from initialize on a background thread. It reads brokers and recent desktops from the
     * database, has the UI thread set the adapters, then attaches the click and long-click
     * listeners.
     */
    private void setupListViews()
        throws SQLException
    {
        // Both broker screens reuse the connectionServersListView id, so each list is looked up
        // inside its own container.
        editBrokersListView =
            (ListView) findViewById(R.id.
                fragment_rubato_connection_servers_edit_screen).
                findViewById(R.id.connectionServersListView);
        showBrokersListView =
            (ListView) findViewById(R.id.
                fragment_rubato_connection_servers_show_screen).
                findViewById(R.id.connectionServersListView);
        recentDesktopsListView =
            (ListView) findViewById(R.id.recentDesktopsListView);
        brokerDesktopsListView =
            (ListView) findViewById(R.id.brokerDesktopsListView);

        connServerList = theDbManager.getAll(RubatoBrokerDBO.class);
        recentDesktopList = theDbManager.getAll(RubatoRecentDesktopDBO.class);

        // The latch holds this thread until the adapters exist, because initialize reads the
        // broker adapter's count right after this method returns.
        final CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Set up the broker list.
                Typeface font = RubatoFontUtility.getInstance().getDefaultTypeface();
                Typeface boldFont = RubatoFontUtility.getInstance().getBoldTypeface();
                showBrokersListView.setAdapter(new RubatoPresessionBrokerAdapter(
                    getApplicationContext(), R.layout.rubato_presession_broker_item, font, boldFont, connServerList));
                editBrokersListView.setAdapter(new RubatoPresessionBrokerAdapter(
                    getApplicationContext(), R.layout.rubato_presession_broker_item, font, boldFont, connServerList));

                recentDesktopsListView.setAdapter(new RubatoPreSessionRecentDesktopAdapter(
                    getApplicationContext(), R.layout.rubato_presession_desktop_item, font, boldFont, recentDesktopList));
                latch.countDown();
            }
        });
        // An interrupt ends the wait early and is ignored.
        try {
            latch.await();
        } catch (InterruptedException e) {
        }

        // Single click to connect to Broker
        showBrokersListView.
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View view, final int position, final long id)
                {
                    // A broker row starts a new login from NOT_CONNECTED; rows that share a view
                    // id count as the same view for the duplicate filter.
                    theClickLock.lock();
                    try {
                        final int viewId = view.getId();
                        if (lastButtonId.getAndSet(viewId) == viewId) {
                            return;
                        }
                        sendBrokerConnect(new RubatoLoginInfo((
                            RubatoBrokerDBO) parent.getAdapter().
                            getItem(position)));
                    } catch (RubatoPreSessionException e) {
                        RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
                        RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowErrorDialog(e));
                        // Marks the login finished and clears the filter, so the same broker can
                        // be tapped again after the error dialog.
                        failLoginProcess();
                    } finally {
                        theClickLock.unlock();
                    }
                }
            });

        // Long click to remove Broker or Recent Desktop
        AdapterView.OnItemLongClickListener longClickHandler =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent,
                                               final View view, final int position, final long id)
                {
                    promptRemove((RubatoDatabaseObject) parent.getAdapter()
                        .getItem(position));
                    return true;
                }
            };
        editBrokersListView.
            setOnItemLongClickListener(longClickHandler);
        recentDesktopsListView.
            setOnItemLongClickListener(longClickHandler);
        showBrokersListView.
            setOnItemLongClickListener(longClickHandler);


        brokerDesktopsListView.
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View view, final int position, final long id)
                {
                    // Rows here are the desktops that setupConnectToDesktop listed, and the login
                    // sits in this list view's tag. Picking one stores it as a recent desktop and
                    // starts the desktop connection, which needs AUTHENTICATE_SUCCEEDED.
                    theClickLock.lock();
                    try {
                        final int viewId = view.getId();
                        if (lastButtonId.getAndSet(viewId) == viewId) {
                            return;
                        }
                        try {
                            RubatoLoginInfo loginInfo =
                                (RubatoLoginInfo) brokerDesktopsListView.
                                    getTag();
                            final RubatoDesktop desktop =
                                (RubatoDesktop) parent.getAdapter()
                                    .getItem(position);
                            loginInfo.setDesktopInfo(desktop.getDesktopName(),
                                desktop.getDesktopId());
                            sendDesktopConnect(loginInfo);
                        } catch (SQLException e) {
                            RubatoLog.e(RubatoPreSessionActivity2.class.getSimpleName(), e.getMessage(), e);
                            // A database failure is logged and rethrown unchecked; nothing in this
                            // listener handles it.
                            throw new RuntimeException(e);
                        }
                    } finally {
                        theClickLock.unlock();
                    }
                }
            });

        recentDesktopsListView.
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View view, final int position, final long id)
                {
                    // A recent desktop starts a login with that desktop preset, so after
                    // authentication it connects without showing the desktop list.
                    theClickLock.lock();
                    try {
                        final int viewId = view.getId();
                        if (lastButtonId.getAndSet(viewId) == viewId) {
                            return;
                        }
                        sendBrokerConnect(new RubatoLoginInfo((
                            RubatoRecentDesktopDBO) parent.getAdapter().
                            getItem(position)));
                    } catch (RubatoPreSessionException e) {
                        RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
                        RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowErrorDialog(e));
                    } finally {
                        theClickLock.unlock();
                    }
                }
            });
    }

    /**
     * Shortcut for transitions that carry no exception.
     */
    private void setState(final State state, final RubatoLoginInfo loginInfo)
    {
        setState(state, loginInfo, null);
    }

    /**
     * Records the new state and acts on it on the calling thread, which is usually a task's
     * background thread. Success states start the next task or post the next screen; failure
     * states post dialogs through the bus. All thirteen State values have a case, so the default
     * is reached only by a value added later without one.
     */
    private void setState(final State state, final RubatoLoginInfo loginInfo,
                          final Exception ex)
    {
        RubatoLog.v(getClass().getSimpleName(), loginInfo.state + " => " + state);
        // Written before dispatch, because the next task's onPreExecute runs inside this call and
        // checks this value as its precondition.
        loginInfo.state = state;
        if (ex != null) {
            RubatoLog.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }

        switch (loginInfo.state) {
            case NOT_CONNECTED:
                break;
            case CONNECT_SUCCEEDED:
                // The certificate check runs as its own task and leaves the state at
                // CONNECT_SUCCEEDED, which is the precondition sendBrokerHello needs next.
                promptForCertificate(loginInfo);
                break;
            case HELLO_SUCCEEDED:
                getAuthenticationConfiguration(loginInfo);
                break;
            case GET_AUTH_SUCCEEDED:
                setupLoginScreen(loginInfo);
                break;
            case AUTHENTICATE_INCOMPLETE:
                setupDialogScreen(loginInfo);
                break;
            case AUTHENTICATE_SUCCEEDED:
                setupConnectToDesktop(loginInfo);
                break;
            case DESKTOP_CONNECT_SUCCEEDED:
                switchToSession(loginInfo);
                break;
            case DESKTOP_CONNECT_CANCELLED:
                // Reached from the progress dialog's listener in sendDesktopConnect: the broker
                // request is cancelled and the user goes back to the broker list.
                loginInfo.brokerUtil.cancel();
                failLoginProcess();
                switchToFragment(SHOW_BROKERS_FRAGMENT);
                break;
            case CONNECT_FAILED:
                // Offers a retry. A yes answer resets the same login to NOT_CONNECTED, the
                // precondition of sendBrokerConnect, and runs the connect step again on the same
                // brokerUtil. A no answer only marks the login finished.
                RubatoEventBus.getInstance().post(
                    RubatoShowDialogBusEvent
                        .createShowPresessionTransitionErrorDialog(
                            getResources().getString(R.string.presession_transition_error_msg),
                            getResources().getString(R.string.retry),
                            getResources().getString(R.string.cancel),
                            new RubatoShowDialogBusEvent.Callback() {
                                @Override
                                public void onHandled(final Object... args) {
                                    if ((Boolean) args[0]) {
                                        loginInfo.state = State.NOT_CONNECTED;
                                        sendBrokerConnect(loginInfo);
                                    } else {
                                        failLoginProcess();
                                    }
                                }
                            }));
                break;
            case DESKTOP_CONNECT_FAILED:
            case HELLO_FAILED:
            case GET_AUTH_FAILED:
                // These failures are final: the login is marked finished, the broker connection
                // closed, and dismissing the dialog returns to the broker list.
                failLoginProcess();
                loginInfo.finish();
                RubatoEventBus.getInstance().post(
                    RubatoShowDialogBusEvent
                        .createShowPresessionTransitionErrorDialog(
                            getResources().getString(R.string.presession_transition_error_msg),
                            new RubatoShowDialogBusEvent.Callback() {
                                @Override
                                public void onHandled(final Object... args) {
                                    switchToFragment(SHOW_BROKERS_FRAGMENT);
                                }
                            }));
                break;
            case AUTHENTICATE_FAILED:
                // The login is marked finished before the dialog; the broker session is closed
                // only in the callbacks that end the login.
                failLoginProcess();
                RubatoShowDialogBusEvent.Callback callback = new RubatoShowDialogBusEvent.Callback() {
                    @Override
                    public void onHandled(final Object... args) {
                        loginInfo.finish();
                        switchToFragment(SHOW_BROKERS_FRAGMENT);
                    }
                };
                // A NullPointerException, or an error of type "broker response", gets the generic
                // dialog, which ends the login when dismissed. Any other RubatoPreSessionException
                // shows its own message under the login-failed title and keeps the login open for
                // another try.
                if (ex instanceof NullPointerException) {
                    RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent
                                    .createShowPresessionTransitionErrorDialog(
                                            getResources().getString(R.string.presession_transition_error_msg),
                                            callback));
                } else if ("broker response".equals(((RubatoPreSessionException) ex).getErrorType())) {
                    RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent
                                    .createShowPresessionTransitionErrorDialog(
                                            getResources().getString(R.string.presession_transition_error_msg),
                                            callback));
                } else {
                    RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent
                                    .createShowErrorDialog(
                                            ex.getMessage(),
                                            getResources().getString(R.string.login_failed),
                                            new RubatoShowDialogBusEvent.Callback() {
                                                @Override
                                                public void onHandled(final Object... args) {
                                                    // Setting GET_AUTH_SUCCEEDED again satisfies
                                                    // sendBrokerAuthenticate's precondition, so pressing
                                                    // send retries on the same broker session.
                                                    loginInfo.state = State.GET_AUTH_SUCCEEDED;
                                                    // when Auth is failed from the Dialog Fragment (Enter Passcode)
                                                    // we should return to Auth fragment (Enter Username, Password, Domain)
                                                    if (currFragIndex == BROKER_DIALOG_FRAGMENT) {
                                                        switchToFragment(BROKER_LOGIN_FRAGMENT);
                                                    }
                                                }
                                            }));
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Marks the login over so that onResume shows the broker list, and clears the duplicate-click
     * filter. It does not close the broker session; callers do that through finish where needed.
     */
    private void failLoginProcess()
    {
        RubatoLog.v(getClass().getSimpleName(), "Finishing login...");
        finished = true;
        lastButtonId.set(0);
    }

    /**
     * Applies the certificate mode from preferences to the broker's certificate result.
     * no_security_mode carries on in any case, warn_but_allow_mode asks the user when the
     * certificate is unverified, and full_security_mode refuses an unverified broker. Carrying on
     * means starting sendBrokerHello. When the question dialog is shown, that happens later from
     * its callback, after this task has ended.
     */
    private void promptForCertificate(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("promptForCertificate",
            State.CONNECT_SUCCEEDED, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... infos)
            {
                CertResult certResult = this.loginInfo.brokerUtil.getCertificateResult();

                final PCoIPBrokerClient.Modes certificateMode = PCoIPBrokerClient.Modes.from(preferences.getCertificateMode());
                switch (certificateMode) {
                    case no_security_mode:
                        sendBrokerHello(this.loginInfo);
                        break;
                    case warn_but_allow_mode:
                        if (certResult.isCertVerified()) {
                            sendBrokerHello(this.loginInfo);
                        } else {
                            RubatoEventBus.getInstance().post(
                                    RubatoShowDialogBusEvent
                                            .createShowUntrustedBrokerQueryDialog(new RubatoShowDialogBusEvent.Callback() {
                                                @Override
                                                public void onHandled(final Object... args) {
                                                    // A malformed answer is only logged, leaving the
                                                    // connection open and the login at
                                                    // CONNECT_SUCCEEDED.
                                                    if (args == null || args.length != 1 || !(args[0] instanceof Boolean)) {
                                                        RubatoLog.w(RubatoPreSessionActivity2.class.getSimpleName(),
                                                                "Invalid arguments received on the callback!");
                                                        return;
                                                    }
                                                    if ((Boolean) args[0]) {
                                                        sendBrokerHello(loginInfo);
                                                    } else {
                                                        // Declining closes the connection and resets the
                                                        // duplicate-click filter so the same broker can be
                                                        // tapped again.
                                                        loginInfo.finish();
                                                        lastButtonId.set(0);
                                                    }
                                                }
                                            }));
                        }
                        break;
                    case full_security_mode:
                        if (certResult.isCertVerified()) {
                            sendBrokerHello(this.loginInfo);
                        } else {
                            // The connection is closed and the filter reset before the refusal
                            // dialog so the user can retry after changing the certificate mode.
                            this.loginInfo.finish();
                            lastButtonId.set(0);
                            // Shown after the session is closed, so nothing has to be cleaned up
                            // when the dialog goes away.
                            RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                                    .createShowUntrustedBrokerDialog());
                        }
                        break;
                    default:
                        throw new IllegalStateException("Certificate-mode [" + certificateMode + "] is not allowed");
                }

                return infos[0];
            }
        };
    }

    /**
     * Asks for confirmation with a broker or recent-desktop dialog. On yes it deletes the record,
     * drops it from its in-memory list and rebuilds the adapters. Any other object type throws
     * before a dialog is shown.
     */
    private void promptRemove(final RubatoDatabaseObject dbo)
    {
        RubatoShowDialogBusEvent.Callback removeCallback =
                new RubatoShowDialogBusEvent.Callback() {
                    @Override
                    public void onHandled(final Object... args) {
                        if (args == null || args.length != 1 ||
                                !(args[0] instanceof Boolean)) {
                            RubatoLog.e(RubatoPreSessionActivity2.class.getSimpleName(),
                                    "Invalid arguments received on the callback!");
                            return;
                        }

                        if ((Boolean) args[0]) {
                            try {
                                int rows = theDbManager.delete(dbo);
                                if (dbo instanceof RubatoBrokerDBO) {
                                    connServerList.remove(dbo);
                                } else if (dbo instanceof RubatoRecentDesktopDBO) {
                                    recentDesktopList.remove(dbo);
                                } else {
                                    // Reached only if the callback receives a type other than the
                                    // two checked below, which the final else there already
                                    // rejects.
                                    RubatoEventBus.getInstance().post(
                                            RubatoShowDialogBusEvent
                                                    .createShowErrorDialog(
                                                            new IllegalArgumentException("Unsupported database object: "
                                                                    + dbo), new RubatoShowDialogBusEvent.Callback() {
                                                        @Override
                                                        public void onHandled(final Object... args) {
                                                            switchToFragment(SHOW_BROKERS_FRAGMENT);
                                                        }
                                                    }));
                                }
                                // When the delete touched some number of rows other than one, both
                                // lists are reloaded from the database instead of trusting the
                                // in-memory removal. For example, rows = 1 only re-sorts and
                                // rebuilds the adapters, while rows = 0 reloads everything first.
                                refreshListViews(rows != 1);
                            } catch (SQLException e) {
                                RubatoLog.e(RubatoPreSessionActivity2.class.getSimpleName(), e.getMessage(), e);
                                RubatoEventBus.getInstance().post(
                                        RubatoShowDialogBusEvent
                                                .createShowErrorDialog(
                                                        e, new RubatoShowDialogBusEvent.Callback() {
                                                            @Override
                                                            public void onHandled(final Object... args) {
                                                                switchToFragment(SHOW_BROKERS_FRAGMENT);
                                                            }
                                                        }));
                            }
                        }
                    }
                };

        if (dbo instanceof RubatoBrokerDBO) {
            RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                    .createShowRemoveBrokerDialog(removeCallback));
        } else if (dbo instanceof RubatoRecentDesktopDBO) {
            RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                    .createShowRemoveRecentDesktopDialog(removeCallback));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Entry point of a login; it needs NOT_CONNECTED, and everything after follows from setState.
     */
    private void sendBrokerConnect(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("sendBrokerConnect", State.NOT_CONNECTED,
            loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.connect();
            }
        };
    }

    /**
     * Needs CONNECT_SUCCEEDED, which the certificate check leaves unchanged.
     */
    private void sendBrokerHello(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("sendBrokerHello",
            State.CONNECT_SUCCEEDED, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.hello();
            }
        };
    }

    /**
     * Started by setState on HELLO_SUCCEEDED; its success opens the login screen.
     */
    private void getAuthenticationConfiguration(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("getAuthenticationConfiguration",
            State.HELLO_SUCCEEDED, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.getAuthenticationConfiguration();
            }
        };
    }

    /**
     * Started by onSendLoginClick after the credentials are stored on the login. It needs
     * GET_AUTH_SUCCEEDED, so a press made after the state has moved on throws from the
     * constructor.
     */
    private void sendBrokerAuthenticate(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("sendBrokerAuthenticate",
            State.GET_AUTH_SUCCEEDED, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.authenticate();
            }
        };
    }

    /**
     * Each dialog round needs AUTHENTICATE_INCOMPLETE; id is the pressed button's id, or null for
     * the broker's first button. The task name matches the password step's, so both log under
     * sendBrokerAuthenticate.
     */
    private void sendBrokerAuthenticateViaDialog(final RubatoLoginInfo loginInfo, final String id)
    {
        new RubatoPreSessionTask("sendBrokerAuthenticate",
                State.AUTHENTICATE_INCOMPLETE, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.authenticateViaDialog(id);
            }
        };
    }

    /**
     * Its progress dialog gets a listener that sets DESKTOP_CONNECT_CANCELLED, which may arrive
     * while connectDesktop is still waiting on the broker.
     */
    private void sendDesktopConnect(final RubatoLoginInfo loginInfo)
    {
        new RubatoPreSessionTask("sendDesktopConnect",
            State.AUTHENTICATE_SUCCEEDED, loginInfo,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    setState(State.DESKTOP_CONNECT_CANCELLED, loginInfo);
                }
            })
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                return this.loginInfo.connectDesktop();
            }
        };
    }

    /**
     * Fills the login fragment on the UI thread with the broker's name and address, the stored
     * username and the broker's domains, then shows it. The password box is cleared each time.
     * Focus goes to the username when none is stored, otherwise to the password.
     */
    private void setupLoginScreen(final RubatoLoginInfo loginInfo)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                LinearLayout titleLayout = (LinearLayout) findViewById(R.id.brokerLoginTitleLayout);
                LinearLayout inputLayout = (LinearLayout) findViewById(R.id.brokerLoginInputLayout);
                TextView brokerNameView = (TextView) titleLayout.findViewById(R.id.brokerNameLabel);
                TextView brokerAddressView = (TextView) titleLayout.findViewById(R.id.brokerAddressLabel);
                brokerNameView.setText(loginInfo.brokerDBO.getBrokerName());
                brokerAddressView.setText(loginInfo.brokerDBO.getBrokerAddress());

                EditText editUser = (EditText) inputLayout.findViewById(R.id.usernameField);
                EditText editPassword = (EditText) inputLayout.findViewById(R.id.passwordField);
                editPassword.setText("");
                String username = loginInfo.brokerDBO.getUserName();
                if (username.isEmpty()) {
                    editUser.setText("");
                    editUser.requestFocus();
                } else {
                    editUser.setText(username);
                    editPassword.requestFocus();
                }
                // The stored domain is selected only when it equals one of the broker's domains;
                // otherwise the spinner keeps its default first entry.
                String[] domains = loginInfo.brokerUtil.getDomains();
                Spinner spinner = (Spinner) inputLayout.findViewById(R.id.domainSpinner);
                spinner.setAdapter(new ArrayAdapter<String>(RubatoPreSessionActivity2.this,
                    R.layout.rubato_presession_spinner, domains));
                if (!loginInfo.brokerDBO.getDomain().isEmpty()) {
                    for (int i = 0; i < domains.length; ++i) {
                        if (loginInfo.brokerDBO.getDomain().equals(domains[i])) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
                // The send button carries the login in its tag, where onSendLoginClick and the
                // password field's Send action read it.
                findViewById(R.id.sendLoginButton).setTag(loginInfo);
                switchToFragment(BROKER_LOGIN_FRAGMENT);
            }
        });
    }

    /**
     * Builds the broker's dialog on the UI thread from authResult, replacing the previous round's
     * elements. It adds a prompt label, one text box per field, one button per broker button, and
     * the error text when the broker sends one.
     */
    private void setupDialogScreen(final RubatoLoginInfo loginInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RubatoBrokerDialogScreenFragment dialogFragment =
                    (RubatoBrokerDialogScreenFragment) theFragments[BROKER_DIALOG_FRAGMENT];

                // Sized to the fragment's element capacity, with indexes following the field
                // order.
                loginInfo.dialogFieldResIds = new int[dialogFragment.getMaxViewElementNumber()];

                dialogFragment.resetDialogElements();

                TextView dialogLabel = new TextView(getApplicationContext());
                dialogLabel.setText(loginInfo.authResult.getDialogPrompt());
                dialogLabel.setTop(300); //temporary
                dialogFragment.addDialogElement(dialogLabel);

                DialogField[] fields = loginInfo.authResult.getDialogFields();
                DialogButton[] buttons = loginInfo.authResult.getDialogButtons();

                int fieldIndex = 0;

                for (final DialogField field : fields) {
                    boolean isEditable = true;

                    EditText editText = new EditText(getApplicationContext());
                    // A read-only field shows its text as a hint and is added as not editable;
                    // onDialogSendLoginClick skips it when copying text back.
                    if (field.getType() == DialogField.Type.ReadOnlyText) {
                        isEditable = false;
                        editText.setHint(field.getText());
                    } else {
                        editText.setHint(field.getLabel());
                    }
                    editText.setTag(field);
                    editText.setBottom(300); //temporary

                    // The id returned for each field is stored at the field's own index so the
                    // text can be matched back to the right DialogField.
                    loginInfo.dialogFieldResIds[fieldIndex] =
                        dialogFragment.addDialogElement(editText, isEditable);
                    ++fieldIndex;
                }

                for (final DialogButton button : buttons) {
                    Button dialogButton = new Button(getApplicationContext(), null,
                            android.R.attr.buttonBarPositiveButtonStyle);
                    dialogButton.setText(button.getLabel());
                    dialogButton.setTop(300); // temporary
                    dialogButton.setMinimumWidth(400); // temporary
                    // The default tag holds the login and the dialog_item_1 tag holds the broker
                    // button id; onDialogSendLoginClick reads both.
                    dialogButton.setTag(loginInfo);
                    dialogButton.setTag(R.id.dialog_item_1, button.getId());
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            onDialogSendLoginClick(view);
                        }
                    });
                    dialogFragment.addDialogElement(dialogButton);
                }

                if (!"".equals(loginInfo.authResult.getDialogError())) {
                    TextView dialogError = new TextView(getApplicationContext());
                    dialogError.setText(loginInfo.authResult.getDialogError());
                    dialogFragment.addDialogElement(dialogError);
                }
                switchToFragment(BROKER_DIALOG_FRAGMENT);
            }
        });
    }

    /**
     * Runs once authentication succeeds. A preset desktop is connected directly. Otherwise the
     * broker's desktop list decides: a list of exactly one desktop is stored as recent and
     * connected at once. Zero or several desktops show the desktop-list screen, with the login
     * kept in the list view's tag. A broker error shows a dialog that returns to the broker list.
     */
    private void setupConnectToDesktop(final RubatoLoginInfo loginInfo)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (loginInfo.desktop != null) {
                    sendDesktopConnect(loginInfo);
                } else {
                    try {
                        RubatoDesktop[] desktops =
                            loginInfo.brokerUtil.getDesktops();

                        // A list of length 0 also goes to the else branch and shows an empty
                        // desktop screen.
                        if (desktops.length == 1) {
                            loginInfo.setDesktopInfo(desktops[0].getDesktopName(), desktops[0].getDesktopId());

                            sendDesktopConnect(loginInfo);
                        } else {
                            Typeface font = RubatoFontUtility.getInstance().getDefaultTypeface();
                            Typeface boldFont = RubatoFontUtility.getInstance().getBoldTypeface();
                            String brokerName = loginInfo.brokerDBO.getBrokerName();
                            brokerDesktopsListView.setTag(loginInfo);
                            brokerDesktopsListView.setAdapter(new RubatoPreSessionDesktopAdapter(getApplicationContext(),
                                R.layout.rubato_presession_desktop_item, font, boldFont, brokerName, desktops));
                            switchToFragment(BROKER_DESKTOPS_FRAGMENT);
                        }
                    } catch (RubatoPreSessionException e) {
                        RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                                .createShowErrorDialog(e, new RubatoShowDialogBusEvent.Callback() {
                                    @Override
                                    public void onHandled(final Object... args) {
                                        switchToFragment(SHOW_BROKERS_FRAGMENT);
                                    }
                                }));
                    } catch (SQLException e) {
                        RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    private void switchToSession(final RubatoLoginInfo loginInfo)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While stopped, no dialog is created, and the session activity is still started
                // by the task below.
                if (!stopped.get()) {
                    hideKeyboard();

                    // Make sure dialog has been dismissed before showing a new one
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Delay 0 is passed here, unlike the default the tasks use.
                    progressDialog = new RubatoProgressDialog(RubatoPreSessionActivity2.this,
                            R.string.connecting_, 0L);
                    progressDialog.show();
                }
            }
        });

        new RubatoPreSessionTask("switchToSession",
            State.DESKTOP_CONNECT_SUCCEEDED, loginInfo)
        {
            @Override
            protected RubatoLoginInfo doInBackground(final RubatoLoginInfo... loginInfo)
            {
                // Set first so that coming back from the session activity shows the broker list
                // through onResume.
                finished = true;
                // loginInfo[0] and this.loginInfo are the same object, because the task was
                // executed with it.
                final RubatoLoginInfo localLoginInfo = loginInfo[0];
                RubatoLog.v(RubatoPreSessionActivity2.class.getSimpleName(),
                    "Starting in-session activity...");

                Intent intent = new Intent(RubatoPreSessionActivity2.this,
                    RubatoInSessionActivity2.class);

                if (!this.loginInfo.brokerDBO.getDirectConnect()) {
                    intent.putExtra("target-parcel",
                        localLoginInfo.result.getTarget());
                    intent.putExtra("gateway-ticket-parcel",
                        localLoginInfo.result.getGatewayTicket());
                    startActivity(intent);

                    localLoginInfo.desktop.touch();

                    // The list is the adapter's, so it changes on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The contains check keeps a desktop that is already in the recents
                            // from being listed twice.
                            if (!recentDesktopList.contains(localLoginInfo.desktop)) {
                                recentDesktopList.add(localLoginInfo.desktop);
                            }
                            refreshListViews(false);
                        }
                    });

                } else {
                    // Direct mode has no broker result, so the target and gateway ticket are built
                    // here from the broker address and fixed values.
                    intent.putExtra("target-parcel", new Target(
                        this.loginInfo.brokerDBO.getBrokerAddress(), "hostname", "sni", "4172", "sessionId", "directConnectTag"));
                    intent.putExtra("gateway-ticket-parcel",
                        new GatewayTicket(false, "data", "creationTime", "expiryTime"));
                    startActivity(intent);
                    // Returns before finish: in direct mode connect never opened brokerUtil, so
                    // there is nothing to disconnect.
                    return null;
                }

                // Closes the broker session after the session activity has started and the recents
                // are updated.
                localLoginInfo.finish();
                return null;
            }
        };
    }

    /**
     * Rebuilds all three adapters from the shared lists, sorting the recents first by the ordering
     * RubatoRecentDesktopDBO defines. With reload set, both lists are first refilled from the
     * database. It sets adapters, so it belongs on the UI thread. A failed reload leaves the lists
     * empty or partly filled and shows an error that returns to the broker list.
     */
    private void refreshListViews(final boolean reload) {
        if (reload) {
            connServerList.clear();
            recentDesktopList.clear();
            try {
                connServerList.addAll(theDbManager.getAll(RubatoBrokerDBO.class));
                recentDesktopList.addAll(theDbManager.getAll(RubatoRecentDesktopDBO.class));
            } catch (SQLException e) {
                RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
                RubatoEventBus.getInstance().post(
                    RubatoShowDialogBusEvent.createShowErrorDialog(e, new RubatoShowDialogBusEvent.Callback() {
                        @Override
                        public void onHandled(final Object... args) {
                            switchToFragment(SHOW_BROKERS_FRAGMENT);
                        }
                    }));
            }
        }

        Collections.sort(recentDesktopList);
        Typeface font = RubatoFontUtility.getInstance().getDefaultTypeface();
        Typeface boldFont = RubatoFontUtility.getInstance().getBoldTypeface();
        showBrokersListView.setAdapter(new RubatoPresessionBrokerAdapter(
            getApplicationContext(), R.layout.rubato_presession_broker_item, font, boldFont, connServerList));
        editBrokersListView.setAdapter(new RubatoPresessionBrokerAdapter(
            getApplicationContext(), R.layout.rubato_presession_broker_item, font, boldFont, connServerList));
        recentDesktopsListView.setAdapter(new RubatoPreSessionRecentDesktopAdapter(
            getApplicationContext(), R.layout.rubato_presession_desktop_item, font, boldFont, recentDesktopList));
    }

    /**
     * The back key is ignored while any task is running. From the options screen it returns to the
     * broker list; elsewhere it does the default back action.
     */
    @Override
    public void onBackPressed()
    {
        if (executingTask.get() == 0) {
            lastButtonId.set(0);
            if (currFragIndex == OPTIONS_FRAGMENT) {
                switchToFragment(SHOW_BROKERS_FRAGMENT);
            } else {
                super.onBackPressed();
            }
        } else {
            RubatoLog.v(getClass().getSimpleName(),
                "Ignoring back-button - task executing...");
        }
    }

    /**
     * Hides the current fragment and shows the new one, then clears the filter and hides the
     * keyboard. Switching to the index already current skips the hide but still shows it, which
     * initialize relies on for the first broker list. A hide whose commit throws
     * IllegalStateException, as commit does once the activity's state is saved, is ignored.
     */
    private void switchToFragment(final int index)
    {
        if (index != currFragIndex) {
            RubatoLog.v(getClass().getSimpleName(),
                "Switching fragments: " + currFragIndex + " -> " + index);
            try {
                getFragmentManager().beginTransaction()
                        .hide(theFragments[currFragIndex]).commit();
            } catch (final IllegalStateException e) {
                // Ignored
            }
        } else {
            RubatoLog.v(getClass().getSimpleName(),
                "Ignoring NOOP fragments-switch: " + currFragIndex + " -> " + index);
        }
        getFragmentManager().beginTransaction()
                .show(theFragments[index]).commit();
        // Showing the broker list is the point where an ended login stops counting as finished.
        if (index == SHOW_BROKERS_FRAGMENT) {
            finished = false;
        }
        currFragIndex = index;
        lastButtonId.set(0);
        // Runs after currFragIndex is updated, so it uses the new fragment's window token.
        hideKeyboard();
    }

    /**
     * Requests the microphone permission if it isn't granted. When Android says a rationale should
     * be shown, an explanation dialog comes first, and its OK button posts a bus event that
     * onBusEvent turns into the request.
     */
    private void permissionCheck()
    {
        // Check Android permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("PCoIP Client");
                alertDialog.setMessage("PCoIP Client would like to access device's microphone in order to support" +
                        " audio input to your remote desktop");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent
                                        .createAndroidPermissionRequestRecordAudioDialog());
                            }
                        });

                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(RubatoPreSessionActivity2.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        RUBATO_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RUBATO_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                } else {
                    //permission denied
                }
                return;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Click listeners
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Handle button presses
     *
     * @param view
     *            The View which was clicked.
     */
    public void onClick(final View view)
    {
        // Handles the screen buttons under the click lock. The keyboard is hidden before the
        // duplicate check, so even a dropped click hides it. A second click on the same view is
        // dropped until the filter is reset.
        theClickLock.lock();
        hideKeyboard();
        try {
            final int viewId = view.getId();
            if (lastButtonId.getAndSet(viewId) == viewId) {
                RubatoLog.v(getClass().getSimpleName(),
                    "Ignoring multiple button clicks");
                return;
            }
            // Add and Done both add a broker; the three cancel buttons all return to the broker
            // list.
            if (viewId == R.id.addServerButton || viewId == R.id.doneButton) {
                onAddServerClick(view);
            } else if (viewId == R.id.sendLoginButton) {
                onSendLoginClick(view);
            } else if (viewId == R.id.cancelLoginButton ||
                viewId == R.id.cancelDesktopsButton ||
                viewId == R.id.cancelAddBrokerButton){
                switchToFragment(SHOW_BROKERS_FRAGMENT);
            } else if (viewId == R.id.editBrokerButton) {
                switchToFragment(EDIT_BROKERS_FRAGMENT);
            } else if (viewId == R.id.optionsButton) {
                switchToFragment(OPTIONS_FRAGMENT);
            } else {
                RubatoLog.w(getClass().getSimpleName(), "Unsupported button: " + ((Button) view).getText());
            }
        } finally {
            theClickLock.unlock();
        }
    }

    /**
     * Validates and stores a new broker on the UI thread. An empty name or address shows an error
     * whose callback clears the filter and focuses that field, and a name already stored shows a
     * duplicate error. On success the broker joins the shared list, both broker adapters are
     * notified and the broker list is shown.
     */
    private void onAddServerClick(final View view)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // On the UI thread, runOnUiThread runs this at once, and the reentrant lock is
                // taken again while onClick still holds it.
                theClickLock.lock();
                try {
                    String brokerNameString =
                        ((EditText) findViewById(R.id.addConnectionServerNameField)).
                            getEditableText().toString();
                    String brokerIpAddrString =
                        ((EditText) findViewById(R.id.addConnectionServerUrlField)).
                            getEditableText().toString();
                    Boolean directConnect =
                            ((CheckBox) findViewById(R.id.directConnectionCheckBox)).
                                    isChecked();

                    if (brokerNameString.isEmpty()) {
                        RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowErrorDialog(
                                getResources().getString(R.string.enter_server_name),
                                getResources().getString(R.string.error),
                                new RubatoShowDialogBusEvent.Callback() {
                                    @Override
                                    public void onHandled(final Object... args) {
                                        lastButtonId.set(0);
                                        findViewById(R.id.addConnectionServerNameField).
                                            requestFocus();
                                    }
                                }));
                        return;
                    } else if (brokerIpAddrString.isEmpty()) {
                        RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowErrorDialog(
                                getResources().getString(R.string.enter_server_address),
                                getResources().getString(R.string.error),
                                new RubatoShowDialogBusEvent.Callback() {
                                    @Override
                                    public void onHandled(final Object... args) {
                                        lastButtonId.set(0);
                                        findViewById(R.id.addConnectionServerUrlField).
                                            requestFocus();
                                    }
                                }));
                        return;
                    }

                    // needExit stays false on a duplicate name or a database error, so the editor
                    // stays open with the typed values.
                    boolean needExit = false;
                    try {
                        if (!theDbManager.hasBroker(brokerNameString)) {
                            connServerList.add(theDbManager.
                                createBroker(brokerNameString, brokerIpAddrString, directConnect));
                            needExit = true;
                            // Update the fragment's list view.
                            ((RubatoPresessionBrokerAdapter)
                                showBrokersListView.getAdapter()).notifyDataSetChanged();
                            ((RubatoPresessionBrokerAdapter)
                                editBrokersListView.getAdapter()).notifyDataSetChanged();
                        } else {
                            RubatoLog.w(getClass().getSimpleName(),
                                "Broker with same name " + brokerNameString
                                    + " already exists");
                            RubatoEventBus.getInstance().post(
                                RubatoShowDialogBusEvent.createShowErrorDialog(
                                    getResources().getString(R.string.duplicate_server_name),
                                    getResources().getString(R.string.error),
                                    new RubatoShowDialogBusEvent.Callback() {
                                        @Override
                                        public void onHandled(final Object... args) {
                                            lastButtonId.set(0);
                                            findViewById(R.id.addConnectionServerNameField).
                                                requestFocus();
                                        }
                                    }));
                        }
                    } catch (SQLException e) {
                        RubatoLog.w(getClass().getSimpleName(), e.getMessage(), e);
                        RubatoEventBus.getInstance().post(
                            RubatoShowDialogBusEvent.createShowErrorDialog(e));
                    } finally {
                        if (needExit) {
                            switchToFragment(SHOW_BROKERS_FRAGMENT);
                        }
                    }
                } finally {
                    theClickLock.unlock();
                }
            }
        });
    }

    /**
     * Copies the typed username, password and selected domain into the login tagged on the send
     * button. It stores username and domain on the broker object, clears the password box and
     * starts authentication. With no spinner selection the domain stays null.
     */
    private void onSendLoginClick(final View view)
    {
        theClickLock.lock();
        try {
            RubatoLoginInfo loginInfo = (RubatoLoginInfo) view.getTag();
            if (loginInfo == null) {
                RubatoLog.w(getClass().getSimpleName(),
                    "Send-button does not contain any login-info!");
                return;
            }

            // First, let's get the login text boxes contents.
            LinearLayout layout = (LinearLayout)
                findViewById(R.id.brokerLoginInputLayout);
            EditText editUser = (EditText) layout.
                findViewById(R.id.usernameField);
            EditText editPassword = (EditText) layout.
                findViewById(R.id.passwordField);
            Spinner spinner = (Spinner) layout.
                    findViewById(R.id.domainSpinner);

            // Now we can send a request to the broker.
            Editable passwordField = editPassword.getEditableText();
            Editable userNameField = editUser.getEditableText();
            if (passwordField != null && userNameField != null && loginInfo != null) {
                loginInfo.password = passwordField.toString();
                loginInfo.username = userNameField.toString();
                loginInfo.domain = null; // Assign null as default value.
                if (spinner.getSelectedItem() != null) {
                    loginInfo.domain = spinner.getSelectedItem().toString();
                }

                // Store the username and domain on the broker.
                loginInfo.brokerDBO.setUserName(loginInfo.username);
                loginInfo.brokerDBO.setDomain(loginInfo.domain);

                editPassword.setText(""); // Remove password from text field.
                sendBrokerAuthenticate(loginInfo);
            }
        } catch (IllegalStateException e) {
            RubatoLog.w(getClass().getSimpleName(),
                "Illegal state, likely due to multiple key presses: " +
                    e.getMessage());
        } finally {
            theClickLock.unlock();
        }
    }

    /**
     * Copies each editable text box back into its DialogField using the ids saved in
     * dialogFieldResIds, then sends the pressed button's id. Read-only fields keep the text the
     * broker sent.
     */
    private void onDialogSendLoginClick(final View view) {
        theClickLock.lock();
        try {
            RubatoLoginInfo loginInfo = (RubatoLoginInfo) view.getTag();
            String id = (String) view.getTag(R.id.dialog_item_1);

            DialogField[] fields = loginInfo.authResult.getDialogFields();
            for (int i = 0; i < fields.length; ++i) {
                if (fields[i].getType() == DialogField.Type.ReadOnlyText) {
                    continue;
                }
                // A field whose view can't be found keeps its previous text.
                EditText editText = (EditText) findViewById(loginInfo.dialogFieldResIds[i]);
                if (editText != null) {
                    fields[i].setText(editText.getEditableText().toString());
                }
            }

            // Now we can send a request to the broker.
            sendBrokerAuthenticateViaDialog(loginInfo, id);
        } catch (IllegalStateException e) {
            RubatoLog.w(getClass().getSimpleName(),
                    "Illegal state, likely due to multiple key presses: " +
                            e.getMessage());
        } finally {
            theClickLock.unlock();
        }
    }

    /**
     * Uses the window token of the current fragment's view, so currFragIndex has to point at a
     * fragment whose view exists.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(theFragments[currFragIndex].getView()
                .getWindowToken(), 0);
    }

    /**
     * Opens the bundled zone-mapping asset, lets TimezoneUtil read it and returns its Windows zone
     * name. On a read failure it logs and returns the initial value. The stream is closed whenever
     * it was opened, and a failed close is only logged.
     */
    private String getTimezone() {
        String localTimezone = "";
        BufferedInputStream inputStream = null;
        try {

            AssetManager assetManager = getAssets();
            inputStream = new BufferedInputStream(assetManager.open(WINDOWS_ZONES_FILENAME, AssetManager.ACCESS_BUFFER));
            TimezoneUtil tzUtil = new TimezoneUtil(inputStream);

            localTimezone = tzUtil.getWindowsTimezone();
        } catch (IOException e) {
            RubatoLog.e(getClass().getSimpleName(), "Failed to extract timezone-mapping file. ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    RubatoLog.e(getClass().getSimpleName(), "Failed to close buffered-input stream for the timezone-mapping file. ", e);
                }
            }
        }
        return localTimezone;
    }
}
