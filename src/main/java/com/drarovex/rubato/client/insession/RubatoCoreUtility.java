/*
 * Wraps a PCoIP core client for one in-session view: it creates the core, connects it to a target
 * using a gateway ticket, and converts between the view's world coordinates and the core's input
 * and display calls. One inner listener handles core callbacks (connection, topology, display
 * refresh, standby, caps lock), optional virtual-channel callbacks (on-screen keyboard, clipboard)
 * and bus events, turning them into bus posts or state changes. A topology change runs as a
 * handshake. A request marks the display buffer not ready and sets topologyChanging, so redraws
 * are dropped until a TOPOLOGY_CHANGED bus event clears the flag. The returned topology then
 * rebinds the view's buffer through notifyBufferChanged. The most recently created instance is
 * kept as a static singleton.
 */
package com.drarovex.rubato.client.insession;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.core.client.ConnectionState;
import com.drarovex.pcoip.core.client.DisconnectCause;
import com.drarovex.pcoip.core.client.DisplayRotation;
import com.drarovex.pcoip.core.client.EnvironmentVariables;
import com.drarovex.pcoip.core.client.PCoIPClientApiDisplayTopology;
import com.drarovex.pcoip.core.client.PCoIPConnectionListener;
import com.drarovex.pcoip.core.client.PCoIPCoreClient;
import com.drarovex.pcoip.core.client.PCoIPDisplayRefreshListener;
import com.drarovex.pcoip.core.client.PCoIPKeyboardStateListener;
import com.drarovex.pcoip.core.client.PCoIPPerformanceStateData;
import com.drarovex.pcoip.core.client.PCoIPPerformanceUpdateListener;
import com.drarovex.pcoip.core.client.PCoIPStandbyListener;
import com.drarovex.pcoip.core.client.PCoIPTopologyChangeListener;
import com.drarovex.pcoip.core.client.SessionStatDataType;
import com.drarovex.pcoip.core.client.StandbyMode;
import com.drarovex.pcoip.core.client.TouchEvent;
import com.drarovex.pcoip.vchan.plugins.ClipboardData;
import com.drarovex.pcoip.vchan.plugins.ClipboardListener;
import com.drarovex.pcoip.vchan.plugins.KeyboardStatus;
import com.drarovex.pcoip.vchan.plugins.KeyboardStatusListener;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEvent.Type;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoKeyboardBusEvent;
import com.drarovex.rubato.client.bus.RubatoSessionBusEvent;
import com.drarovex.rubato.client.bus.RubatoTopologyChangedBusEvent;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;
import com.drarovex.rubato.client.util.RubatoKeyboardMappingUtility;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoTimer;
import com.drarovex.rubato.client.util.RubatoTopology;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility wrapper for {@link PCoIPCoreClient} for use with the Rubato client-app.
 */
@SuppressLint("InlinedApi")
public final class RubatoCoreUtility {
    /**
     * Holds whichever instance was created last; each createInstance call replaces it, and it is
     * null until the first call.
     */
    private static RubatoCoreUtility INSTANCE;

    /**
     * Accumulator for vertical scroll gestures: it remembers where the last scroll happened and
     * how much delta has built up there but not yet been sent.
     */
    private final static class ScrollEvent {
        float x;
        float y;
        float dx;
        float dy;

        void set(float x, float y, float dx, float dy) {
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
        }
    }

    /**
     * Button bit masks passed to the core as the button-state argument of mouseSendAbsolute; 0
     * means no button held.
     */
    public static final int MOUSE_BUTTON_LEFT = 0x01;
    public static final int MOUSE_BUTTON_RIGHT = 0x04;
    public static final int MOUSE_BUTTON_MIDDLE = 0x02;

    /**
     * Started when a topology request is sent and stopped when the server reports the new
     * topology, so it times the round trip.
     */
    private final RubatoTimer topologyChangeTimer = new RubatoTimer("Topology-change timer");
    private final RubatoCoreUtilityListener theListener;
    private final RubatoEventBus theEventBus = RubatoEventBus.getInstance();
    private final RubatoVchanUtility theVchanUtility;
    private final PCoIPCoreClient theCore;
    private final ScrollEvent lastScrollEvent = new ScrollEvent();
    /**
     * Mirrors the DISPLAY_BUFFER_READY / DISPLAY_BUFFER_NOT_READY bus events; onDisplayRefresh
     * uses it to post the ready event once, before the first redraw after a not-ready period.
     */
    private final AtomicBoolean displayReady = new AtomicBoolean(false);
    /**
     * Set when a topology request goes out and cleared only by a TOPOLOGY_CHANGED bus event; while
     * set, display refreshes are not forwarded as redraws.
     */
    private final AtomicBoolean topologyChanging = new AtomicBoolean(false);
    /**
     * Last topology sent to the server; used to suppress duplicate requests, and reset before each
     * connect so the first request after connecting is never treated as a duplicate.
     */
    private PCoIPClientApiDisplayTopology lastTopologyRequest = new PCoIPClientApiDisplayTopology();
    private ConnectionState theConnectionState = ConnectionState.UNCONNECTED;
    private RubatoInSessionViewInterface theView;
    /**
     * Buffer last handed to the core; onDisplayRefresh treats null as "not bound yet" and retries
     * later.
     */
    private ByteBuffer currentBuffer;
    private DisconnectCause theDisconnectCause = DisconnectCause.NONE;
    /**
     * Caps-lock state as last known for the remote side, updated by core callbacks and by local
     * key events that resynchronise it.
     */
    private final AtomicBoolean capsLockOn = new AtomicBoolean(false);

    /**
     * Reads the target and gateway ticket from the bundle and connects immediately; bundle must be
     * non-null because the delegated constructor reads it directly.
     */
    public static RubatoCoreUtility createInstance(RubatoInSessionViewInterface theView, Bundle bundle, Map<EnvironmentVariables, Object> envVars) throws RubatoCoreException {
        return INSTANCE = new RubatoCoreUtility(theView, bundle, envVars);
    }

    /**
     * Creates an instance with no target or ticket, so no connection is started; connectSession
     * must be called later.
     */
    public static RubatoCoreUtility createInstance(RubatoInSessionViewInterface theView, boolean useVchan) throws RubatoCoreException {
        return INSTANCE = new RubatoCoreUtility(theView, null, null, null, useVchan);
    }

    public static RubatoCoreUtility getInstance() {
        return INSTANCE;
    }

    private RubatoCoreUtility(RubatoInSessionViewInterface theView, Bundle bundle, Map<EnvironmentVariables, Object> envVars) throws RubatoCoreException {
        // Pulls the two parcels by key; a missing parcel yields null, which makes the main
        // constructor skip connecting and log a warning.
        this(theView, bundle.getParcelable("target-parcel"), bundle.getParcelable("gateway-ticket-parcel"), envVars, true);
    }

    /**
     * True only once a core exists and it reports touch input enabled; the same check selects
     * remote or local gesture detection on connect.
     */
    public boolean useRemoteTouchDetection() {
        return theCore != null && theCore.isTouchInputEnabled();
    }

    /**
     * Builds the core with the given environment variables, then creates the shared listener; the
     * virtual-channel utility exists only when useVchan is true, and a connection starts only when
     * both target and ticket are non-null.
     */
    private RubatoCoreUtility(RubatoInSessionViewInterface theView, Target target, GatewayTicket gatewayTicket, Map<EnvironmentVariables, Object> envVars, boolean useVchan) throws RubatoCoreException {
        super();

        if (theEventBus == null) {
            throw new IllegalArgumentException("Event-bus is null");
        }

        this.theCore = new PCoIPCoreClient(true, envVars);
        this.theView = theView;
        theListener = new RubatoCoreUtilityListener();
        theVchanUtility = useVchan ? new RubatoVchanUtility(theListener, theListener) : null;

        if (target != null && gatewayTicket != null) {
            connectSession(target, gatewayTicket);
        } else {
            RubatoLog.w(getClass().getSimpleName(), "Not connecting: target and/or gateway-ticket is null");
        }
    }

    private void requestNewTopology(int width, int height, int rotationDegrees) {
        // Converts degrees into the core's rotation enum before comparing, so a request is a
        // duplicate only when size and rotation both match.
        DisplayRotation rotation = DisplayRotation.getValue(rotationDegrees);
        //Check whether or not the request is the same as the last request (also check flipped dimensions as Rubato
        //does not care about the origin of the topology - just the dimensions and orientation)
        if (!lastTopologyRequest.equals(new PCoIPClientApiDisplayTopology(0, 0, width, height, rotation)) &&
            !lastTopologyRequest.equals(new PCoIPClientApiDisplayTopology(0, 0, height, width, rotation))) {

            // Marks the buffer not ready before asking the server, so redraws of the old layout
            // stop until the new topology arrives.
            theEventBus.post(Type.DISPLAY_BUFFER_NOT_READY);
            theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Sending topology-request to server: (" + width + "x" + height + "), r=" + rotationDegrees));

            // Stores the request in width-by-height order and sends it as a one-element array with
            // count 1; only display 0 is supported elsewhere.
            lastTopologyRequest = new PCoIPClientApiDisplayTopology(0, 0, width, height, rotation);
            theCore.setTopology(new PCoIPClientApiDisplayTopology[]{lastTopologyRequest}, 1);
            topologyChangeTimer.tic();
            topologyChanging.set(true);

        } else {
            RubatoLog.v(getClass().getSimpleName(), "Topology request is the same as the last request: ignoring...");
            // A duplicate needs no server round trip, so the buffer is declared ready right away,
            // unless an earlier request is still outstanding. Example: after 1280x800 at 0
            // degrees, a request for 800x1280 at 0 degrees is ignored here.
            if (!topologyChanging.get()) {
                theEventBus.post(Type.DISPLAY_BUFFER_READY);
            }
        }
    }

    /**
     * Rejects null and swaps only when a different view is given; the core keeps whatever buffer
     * was bound until notifyBufferChanged runs again.
     */
    public void setView(RubatoInSessionViewInterface theView) {
        RubatoLog.v(getClass().getSimpleName(), "Received new view: " + theView);
        if (theView == null) {
            throw new IllegalArgumentException("View can not be null!");
        }
        if (theView != this.theView) {
            this.theView = theView;
        }
    }

    public RubatoInSessionViewInterface getView() {
        return theView;
    }

    /**
     * Single object registered for every core, virtual-channel and bus callback, so all callback
     * state changes go through these methods on the enclosing instance's fields.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final class RubatoCoreUtilityListener implements PCoIPConnectionListener, PCoIPTopologyChangeListener, PCoIPDisplayRefreshListener, PCoIPStandbyListener, PCoIPKeyboardStateListener, KeyboardStatusListener, ClipboardListener, RubatoBusEventListener, PCoIPPerformanceUpdateListener {

        @Override
        public void onPerformanceUpdate(PCoIPPerformanceStateData perfStats, Object context) {
        }

        @Override
        public void onKeyboardStatusChange(KeyboardStatus kbStatus, int caretX, int caretY, boolean permanentMode) {

            // Caret positions arrive in the core's mouse range (0 to MOUSE_MAX_VALUE) and are
            // converted to world coordinates; values outside that range make the conversion throw.
            switch (kbStatus) {
                case SHOW:
                    // In permanent mode no show event is posted, so the local keyboard is not
                    // raised.
                    if (!permanentMode) {
                        theEventBus.post(RubatoKeyboardBusEvent.createShowEvent(fromPcoipMouseX(caretX), fromPcoipMouseY(caretY)));
                    }
                    break;

                case HIDE:
                    theEventBus.post(RubatoKeyboardBusEvent.createHideEvent());
                    break;

                case NO_CHANGE:
                    // A caret report at exactly (0,0) is dropped instead of moving the keyboard to
                    // the corner.
                    if (caretX == 0 && caretY == 0) {
                        RubatoLog.w(getClass().getSimpleName(), "Smothering caret @ (0,0) update!");
                    } else {
                        theEventBus.post(RubatoKeyboardBusEvent.createCaretUpdateEvent(fromPcoipMouseX(caretX), fromPcoipMouseY(caretY)));
                    }
                    break;
            }
        }

        @Override
        public void onClipboardClear() {
            // Clipboard callbacks are forwarded to the current view's clipboard utility and
            // dropped silently when the view has none.
            RubatoClipboardUtility clipboardUtility = theView.getClipboardUtility();
            if (clipboardUtility != null) {
                clipboardUtility.onClipboardClear();
            }
        }

        @Override
        public void onClipboardReceivedData(ClipboardData clipboardData) {
            RubatoClipboardUtility clipboardUtility = theView.getClipboardUtility();
            if (clipboardUtility != null) {
                clipboardUtility.onClipboardReceivedData(clipboardData);
            }
        }

        @Override
        public void onConnection(ConnectionState state, DisconnectCause cause, Object context) {

            // Checkpoint and analytics events are posted for every callback, even repeats; the
            // state switch below runs only when state or cause changed.
            theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Connection state=" + state + "," + cause));
            theEventBus.post(RubatoCheckpointBusEvent.createAnalytics("Core", "Connection state", state + "[" + cause + "]"));

            // Comparing both fields means a new disconnect cause with the same state is still
            // reported again.
            if (state != theConnectionState || cause != theDisconnectCause) {
                theConnectionState = state;
                theDisconnectCause = cause;
                switch (state) {
                case UNCONNECTED:
                    theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_DISCONNECTED));
                    break;

                case CONNECTED:
                    theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_CONNECTED));
                    RubatoLog.d(RubatoCoreUtility.class.getSimpleName(), "Using remote gesture-detection: " + theCore.isTouchInputEnabled());
                    // Tells listeners whether gestures are interpreted by the server or detected
                    // locally, based on the core's touch-input setting at connect time.
                    theEventBus.post(theCore.isTouchInputEnabled() ? Type.GESTURE_DETECT_REMOTE : Type.GESTURE_DETECT_LOCAL);

                    // Asks the server for the view's current PCoIP size and rotation, which starts
                    // the topology handshake for the new session.
                    requestNewTopology(theView.getTopology().getPcoipWidth(), theView.getTopology().getPcoipHeight(), theView.getTopology().getPcoipRotationDegrees());
                    break;

                case CONGESTED:
                    theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_CONGESTED));
                    break;

                case RECONNECTING:
                    theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_RECONNECTING));
                    break;

                    default:
                        RubatoLog.v(getClass().getSimpleName(), "Received unknown connection state: " + state);
                }
            }
        }

        @Override
        public void onCapsLockStateChanged(boolean isLocked, Object context) {
            RubatoLog.d(getClass().getSimpleName(), "Caps lock state changed.  Locked=" + isLocked);
            // Records the remote state so sendKeyPress(KeyEvent) can tell whether local and remote
            // caps lock have drifted apart.
            RubatoCoreUtility.this.capsLockOn.set(isLocked);
        }

        @Override
        public void onDisplayRefresh(int x, int y, int w, int h, int displayID, Object context) {
            // A refresh is only meaningful once notifyBufferChanged has bound a buffer; until then
            // it is retried below.
            if (currentBuffer != null) {
                switch (displayID) {
                case 0:
                    // Refreshes that arrive while a topology change is pending are dropped, since
                    // the buffer may not match the new layout yet.
                    if (!topologyChanging.get()) {
                        // The first refresh after a not-ready period posts DISPLAY_BUFFER_READY
                        // before its redraw, so listeners see ready before drawing.
                        if (!displayReady.get()) {
                            theEventBus.post(Type.DISPLAY_BUFFER_READY);
                        }

                        theEventBus.post(RubatoDisplayBusEvent.createRedrawEvent(displayID, x, y, w, h));
                    }
                    break;

                default:
                    RubatoLog.w(getClass().getSimpleName(), "Received callback for unsupported display-id: " + displayID);
                }
            } else {
                RubatoLog.e(getClass().getSimpleName(), "Received display-refresh before buffer's set!");
                // Re-runs the same refresh with the same arguments after 1000 ms; each attempt
                // that still finds no buffer schedules another, so retries continue until a buffer
                // is set.
                RubatoUtility.scheduleTask(new TimerTask() {
                    @Override
                    public void run() {
                        RubatoLog.v(getClass().getSimpleName(), "Trying display-refresh again in 1s...");
                        onDisplayRefresh(x, y, w, h, displayID, context);
                    }
                }, 1000L);
            }
        }

        @Override
        public void onStandby(StandbyMode mode, Object context) {
            if (mode.areAllModulesPaused()) {
                theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_PAUSED));
            } else if (mode.areAllModulesResumed()) {
                theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_RESUMED));
            } else {
                RubatoLog.v(getClass().getSimpleName(), "Unhandled standby-mode: " + mode);
            }
        }

        @Override
        public void onTopologyChanged(PCoIPClientApiDisplayTopology[] topologies, Object context) {
            // Stops the timer started in requestNewTopology, pairing each change with its request
            // timing.
            topologyChangeTimer.toc(true);

            // Converts every reported display into the app's topology type so the UI event carries
            // all of them, even though only one is applied.
            RubatoTopology[] topologyList = new RubatoTopology[topologies.length];
            int i = 0;
            for (PCoIPClientApiDisplayTopology topology : topologies) {
                RubatoLog.v(getClass().getSimpleName(), "Received topology: (" + topology.getX() + "," + topology.getY() + ") - " + topology.getWidth() + "x" + topology.getHeight() + " - " + topology.getRotationDegrees() + "\u00B0");
                topologyList[i++] = new RubatoTopology(topology.getX(), topology.getY(), topology.getWidth(), topology.getHeight(), topology.getRotationDegrees());
            }

            if (topologies.length == 1) {
                PCoIPClientApiDisplayTopology t = topologies[0];
                RubatoInSessionTopology thisTopology = theView.getTopology();

                RubatoLog.v(getClass().getSimpleName(), "Incoming topology: " + thisTopology);

                String topologyChangeDescription = thisTopology.getPcoipWidth() + "x" + thisTopology.getPcoipHeight() + " -> " +
                        t.getWidth() + "x" + t.getHeight();
                theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Topology-change: " + topologyChangeDescription));
                theEventBus.post(RubatoCheckpointBusEvent.createAnalytics("Core", "Topology change", topologyChangeDescription));

                //If the incoming topology doesn't fit in the current buffer, request the current topology again
                if (theView.getBuffer().capacity() < t.getWidth() * t.getHeight() * RubatoConstants.BYTES_PER_PIXEL) {
                    RubatoLog.e(getClass().getSimpleName(), "Incoming topology is too large for current buffer! Retrying...");
                    requestNewTopology(thisTopology.getPcoipWidth(), thisTopology.getPcoipHeight(), thisTopology.getPcoipRotationDegrees());
                } else {

                    //Update new topology data
                    thisTopology.setPcoipSize(t.getWidth(), t.getHeight(), t.getRotationDegrees());
                    notifyBufferChanged();

                    //Notify the UI
                    theEventBus.post(new RubatoTopologyChangedBusEvent(topologyList));
                }
            } else {
                // Only a single-display layout is handled; any other count leaves the view's
                // topology and buffer unchanged.
                RubatoLog.w(getClass().getSimpleName(), "Received callback with unsupported number of topologies: " + topologies.length);
            }
        }

        @Override
        public boolean onBusEvent(RubatoBusEvent event) {
            // Returns true for the types handled below and false for any other, presumably letting
            // the bus offer the event elsewhere.
            boolean isHandled = true;

            switch (event.getType()) {
            case PAUSE_SESSION:
                pauseSession();
                break;

            case RESUME_SESSION:
                resumeSession();
                break;

            case REQUEST_TOPOLOGY:
                // REQUEST_TOPOLOGY events are expected to be display events carrying size and
                // rotation; another event class with this type would fail the cast.
                RubatoDisplayBusEvent requestTopologyEvent = (RubatoDisplayBusEvent) event;
                requestNewTopology(requestTopologyEvent.getWidth(), requestTopologyEvent.getHeight(), requestTopologyEvent.getRotationInDegrees());
                break;

            case TOPOLOGY_CHANGED:
                // This is the only place topologyChanging is cleared, which lets refreshes through
                // to onDisplayRefresh again.
                topologyChanging.set(false);
                break;

            case DISPLAY_BUFFER_NOT_READY:
                RubatoLog.v(getClass().getSimpleName(), "Display buffer not ready");
                // These two cases keep displayReady in step with the ready events this class and
                // others post.
                displayReady.set(false);
                break;

            case DISPLAY_BUFFER_READY:
                RubatoLog.v(getClass().getSimpleName(), "Display buffer ready");
                displayReady.set(true);
                break;

            default:
                isHandled = false;
            }

            return isHandled;
        }
    }

    private void pauseSession() {
        theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Pausing PCoIP session"));
        theCore.pause();
    }

    private void resumeSession() {
        theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Resuming PCoIP session"));
        theCore.resume();

        // After resuming, the current congested or reconnecting state is posted again so listeners
        // can restore its indication.
        if (isCongested()) {
            theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_CONGESTED));
        } else if (isReconnecting()) {
            theEventBus.post(new RubatoSessionBusEvent(Type.SESSION_RECONNECTING));
        }
    }

    /*
     * Connection state / PCoIP state
     */

    public boolean connectSession(Bundle bundle) throws RubatoCoreException {
        try {
            // Any NullPointerException, for example from a null bundle, is wrapped as a
            // RubatoCoreException.
            return connectSession(bundle.getParcelable("target-parcel"), bundle.getParcelable("gateway-ticket-parcel"));
        } catch (NullPointerException e) {
            RubatoLog.e(getClass().getSimpleName(), "Exception occurred during connect: " + e.getMessage(), e);
            throw new RubatoCoreException(e);
        }
    }

    public boolean connectSession(Target target, GatewayTicket gatewayTicket) throws RubatoCoreException {
        try {
            // Returns false without reconnecting when already CONNECTED; other states, including
            // CONGESTED, go on to a new connect.
            if (theConnectionState == ConnectionState.CONNECTED) {
                return false;
            }

            //Cut the connect-tag and everything after it from the logged target.
            String shortenedTarget = target.toString();
            // Keeps only the text before "connectTag=" for the checkpoint; if the string lacks
            // that marker, substring throws and the connect fails with RubatoCoreException.
            shortenedTarget = shortenedTarget.substring(0, shortenedTarget.indexOf("connectTag="));

            theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Connecting to session: " + shortenedTarget));

            theCore.setTarget(target.getIpAddress(), target.getHostname(), target.getSni(), target.getPort(), target.getSessionId(), target.getConnectTag());
            theCore.setGatewayTicket(gatewayTicket.isValid(), gatewayTicket.getData(), gatewayTicket.getCreationTime(), gatewayTicket.getExpiryTime());

            // Listeners are attached before connect so the first connection callback is not
            // missed.
            theCore.setConnectionListener(theListener);
            theCore.setTopologyChangeListener(theListener);
            theCore.setStandbyListener(theListener);
            theCore.setKeyboardStateListener(theListener);

            // Clear last topology
            lastTopologyRequest = new PCoIPClientApiDisplayTopology();

            // The core's connect flag is true for every connect tag except "directConnectTag".
            boolean isDirect = target.getConnectTag().equals("directConnectTag");
            theCore.connect(!isDirect);
            return true;

        } catch (Throwable t) {
            // Every failure, including runtime exceptions from the core, is logged and rethrown as
            // RubatoCoreException.
            RubatoLog.e(getClass().getSimpleName(), "Exception occurred during connect: " + t.getMessage(), t);
            throw new RubatoCoreException(t);
        }
    }

    public String getDisconnectCause() {
        return theDisconnectCause.toString();
    }

    public boolean isManualDisconnection() {
        // Lets callers tell a user-initiated disconnect from other causes, using the cause from
        // the last connection callback.
        return theDisconnectCause.isManual();
    }

    public boolean isReconnecting() {
        return theConnectionState == ConnectionState.RECONNECTING;
    }

    public boolean isConnected() {
        // Congested still counts as connected; reconnecting and unconnected do not.
        return theConnectionState == ConnectionState.CONNECTED || theConnectionState == ConnectionState.CONGESTED;
    }

    public boolean isCongested() {
        return theConnectionState == ConnectionState.CONGESTED;
    }

    /*
     * Session management
     */
    public void sendDisconnect() {
        theCore.disconnect();
        theEventBus.post(RubatoCheckpointBusEvent.createGeneric("Disconnected."));
    }

    /**
     * The core signals unavailable data with -1, which becomes an exception here, so a returned
     * value is never -1.
     */
    public int getSessionStats(SessionStatDataType tag) throws RubatoCoreException {
        int value = theCore.sessionStatsGet(tag);
        if (value == -1) {
            throw new RubatoCoreException("Session stats is unavailable for data type: " + tag);
        }
        return value;
    }

    /*
     * Key input
     */
    private void toggleCapsLockKey() {
        // Sends a down and an up so the remote side toggles caps lock exactly once.
        RubatoLog.v(getClass().getSimpleName(), "Toggle Caps lock key");
        sendKeyPress(KeyEvent.KEYCODE_CAPS_LOCK, true);
        sendKeyPress(KeyEvent.KEYCODE_CAPS_LOCK, false);
    }

    public boolean sendKeyPress(int keyCode, boolean isDown) {
        boolean isHandled = true;

        // Maps the Android key code to a scan code; -1 means no mapping, and such keys are
        // reported unhandled.
        int keyValue = RubatoKeyboardMappingUtility.getScancode(keyCode);
        if (keyValue != -1) {

            // The left Windows key also hides the local soft keyboard before being forwarded.
            if (keyValue == RubatoKeyboardMappingUtility.SC_WINDOWS_LEFT) {
                theEventBus.post(RubatoKeyboardBusEvent.createHideEvent());
            }

            // The key state is passed as a char: 0 for down and 1 for up.
            theCore.keyboardSendKey(keyValue, (char)(isDown ? 0 : 1));
        } else {
            isHandled = false;
            //Volume keys are left unhandled without a warning
            boolean isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
            if (!isVolumeKey) {
                RubatoLog.w(getClass().getSimpleName(), (isDown ? "onKeyDown" : "onKeyUp") + ": Unsupported keyCode: " + keyCode);
            }
        }

        return isHandled;
    }

    public boolean sendKeyPress(KeyEvent event) {
        //If caps-lock is not handled by the key-event, synchronize the caps-lock state to the remote server if necessary
        if (event.getKeyCode() != KeyEvent.KEYCODE_CAPS_LOCK) {
            // compareAndSet(!local, local) succeeds only when the stored remote state differs from
            // the event's state. Example: remote false, event caps on: CAS(false, true) succeeds,
            // the stored state becomes true, and one toggle is sent. When both match, the expected
            // value differs from the stored one and nothing is sent.
            boolean stateChanged = capsLockOn.compareAndSet(!event.isCapsLockOn(), event.isCapsLockOn());
            if (stateChanged) {
                RubatoLog.v(getClass().getSimpleName(), "Synchronizing Caps-lock state.  Sending Caps-lock key-event.  New Caps-lock state: locked=" + capsLockOn.get());
                toggleCapsLockKey();
            }
        }

        // ACTION_MULTIPLE events carry a string of characters instead of a single key transition.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return sendKeyPressFromMultipleActionKeyEvent(event);
        } else {
            return sendKeyPressFromSingleActionKeyEvent(event);
        }
    }

    private boolean sendKeyPressFromMultipleActionKeyEvent(KeyEvent event) {
        boolean isHandled = false;

        // Only character-string events (key code UNKNOWN) are typed out; repeated events for real
        // keys return false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
           isHandled = true;

           char[] cs = event.getCharacters().toCharArray();
           for (char c : cs) {
               int keyCode;
               //Printable ASCII with a known key-code is sent as key presses, everything else as unicode
               if (c >= ' ' && c <= '~' && (keyCode = RubatoKeyboardMappingUtility.getKeycode(c)) != KeyEvent.KEYCODE_UNKNOWN) {
                   // The shift set follows the shifted symbols of a US layout plus upper-case
                   // letters; other characters are sent without shift.
                   boolean requiresShiftModifier = c == '~' || c == '!' || c == '@' || c == '#' || c == '$' || c == '%' || c == '^' || c == '&' || c == '*' || c == '(' || c == ')' || c == '_' || c == '+' ||
                           c == '{' || c == '}' || c == '|' || c == ':' || c == '"' || c == '<' || c == '>' || c == '?' ||
                           (c >= 'A' && c <= 'Z');
                   if (requiresShiftModifier) {
                       sendKeyPress(KeyEvent.KEYCODE_SHIFT_LEFT, true);
                   }
                   sendKeyPress(keyCode, true);
                   sendKeyPress(keyCode, false);
                   if (requiresShiftModifier) {
                       sendKeyPress(KeyEvent.KEYCODE_SHIFT_LEFT, false);
                   }
               } else {
                   theCore.keyboardSendUnicode(c, true);
                   theCore.keyboardSendUnicode(c, false);
               }
           }
        }

        return isHandled;
    }

    private boolean sendKeyPressFromSingleActionKeyEvent(KeyEvent event) {
        boolean isHandled = false;

        // Anything other than ACTION_DOWN, including ACTION_UP, is sent as a key release.
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        int keyCode = event.getKeyCode();
        int scanCode = RubatoKeyboardMappingUtility.getScancode(keyCode);

        // Keys with a scan code go through sendKeyPress, which also hides the keyboard for the
        // left Windows key; otherwise the event's unicode character is sent.
        if (scanCode != -1) {
            isHandled = sendKeyPress(keyCode, isDown);
        } else {
            int unicode = event.getUnicodeChar();

            // getUnicodeChar returns 0 when the key produces no character, so such events are left
            // unhandled.
            if (unicode != 0) {
                isHandled = true;
                theCore.keyboardSendUnicode((char) unicode, isDown);
            }
        }

        return isHandled;
    }

    /*
     * Mouse / generic pointer / multi-touch input
     */

    public void sendMouseButtonPress(float x, float y, int button, boolean isPressed) {
        // The button mask is sent with a press and 0 with a release, so the core sees held buttons
        // as a state rather than an edge.
        theCore.mouseSendAbsolute(toPcoipMouseX(x), toPcoipMouseY(y), 0, isPressed ? button : 0);
    }

    public void sendMouseButtonClick(float x, float y, int button) {
        // Converts once so the press and release land on the same PCoIP point.
        Point p = toPcoipMousePoint(x, y);
        theCore.mouseSendAbsolute(p.x, p.y, 0, button);
        theCore.mouseSendAbsolute(p.x, p.y, 0, 0);
    }

    public void sendMouseButtonDoubleClick(float x, float y, int button) {
        sendMouseButtonClick(x, y, button);
        sendMouseButtonClick(x, y, button);
    }

    private void sendVerticalScrollCore(float x, float y, float dy) {
        // Moving beyond areCloseEnough from the last scroll spot restarts the accumulator with
        // this delta but sends nothing.
        if (!RubatoUtility.areCloseEnough(x, lastScrollEvent.x) || !RubatoUtility.areCloseEnough(y, lastScrollEvent.y)) {
            lastScrollEvent.set(x, y, 0, dy);
        } else {
            lastScrollEvent.dy += dy;
            // At the same spot, deltas add up until their magnitude reaches
            // RubatoUtility.toPixels(10), then one wheel step in their sign is sent and the sum
            // resets. Example: with a threshold of 10, deltas of 4, 4, 4 send +1 on the third
            // call.
            if (Math.abs(lastScrollEvent.dy) >= RubatoUtility.toPixels(10)) {
                theCore.mouseSendAbsolute(toPcoipMouseX(x), toPcoipMouseY(y), lastScrollEvent.dy > 0 ? 1 : -1, 0);
                lastScrollEvent.dy = 0;
            }
        }
    }

    public void sendVerticalScroll(float x, float y, float dy) {
        sendVerticalScrollCore(x, y, dy);
    }

    public void sendHorizontalScroll(float x, float y, float dx) {
        throw new RuntimeException("Not implemented");
    }

    public void sendTouchEvent(MotionEvent motionEvent) {
        // All pointers go out in one touchSend call, each with its own id and per-index action.
        int numPointers = motionEvent.getPointerCount();
        TouchEvent[] touchEvents = new TouchEvent[numPointers];
        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

        for (int i = 0; i < numPointers; i++) {
            int x;
            int y;

            motionEvent.getPointerCoords(i, pointerCoords);
            // Converts the screen coordinates in place into session coordinates; these are then
            // truncated to int, not scaled to the mouse range.
            getView().getWorld().toSessionFromScreen(pointerCoords);

            x = (int)(pointerCoords.x);
            y = (int)(pointerCoords.y);

            int pointerId = motionEvent.getPointerId(i);
            TouchEvent.Action action = TouchEvent.Action.from(i, motionEvent);

            touchEvents[i] = new TouchEvent(pointerId, x, y, action);
        }

        theCore.touchSend(touchEvents);
    }

    /*
     * Coordinate translations
     */
    private Point toPcoipMousePoint(float x, float y) {
        return new Point(toPcoipMouseX(x), toPcoipMouseY(y));
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private int toPcoipMouseY(float y) {
        // Clamps y into 0..worldHeight, then scales it to 0..MOUSE_MAX_VALUE. Example: worldHeight
        // 800 and y 200 give a quarter of MOUSE_MAX_VALUE; y -5 becomes 0.
        float worldHeight = theView.getWorld().getWorldHeight();

        if (y < 0) {
            RubatoLog.w(RubatoCoreUtility.class.getSimpleName(), "Provided y-coordinate is out of this world");
            y = 0;
        } else if (y > worldHeight) {
            RubatoLog.w(RubatoCoreUtility.class.getSimpleName(), "Provided y-coordinate is out of this world");
            y = worldHeight;
        }

        return (int)(y * (RubatoConstants.MOUSE_MAX_VALUE / worldHeight));
    }
    @SuppressWarnings("SuspiciousNameCombination")
    private int toPcoipMouseX(float x) {
        // Same mapping for x: values are clamped into 0..worldWidth, so x 1200 with worldWidth
        // 1000 maps to MOUSE_MAX_VALUE.
        float worldWidth = theView.getWorld().getWorldWidth();

        if (x < 0) {
            RubatoLog.w(RubatoCoreUtility.class.getSimpleName(), "Provided x-coordinate is out of this world");
            x = 0;
        } else if (x > worldWidth) {
            RubatoLog.w(RubatoCoreUtility.class.getSimpleName(), "Provided x-coordinate is out of this world");
            x = worldWidth;
        }

        return (int)(x * (RubatoConstants.MOUSE_MAX_VALUE / worldWidth));
    }

    private float fromPcoipMouseX(int pcoipX) {
        // Unlike the outbound conversions, out-of-range input is rejected with an exception, not
        // clamped.
        if (pcoipX < 0 || pcoipX > RubatoConstants.MOUSE_MAX_VALUE) {
            throw new IllegalArgumentException("Provided x-coordinate is out of this world");
        }

        return pcoipX / RubatoConstants.MOUSE_MAX_VALUE * theView.getWorld().getWorldWidth();
    }

    private float fromPcoipMouseY(int pcoipY) {
        if (pcoipY < 0 || pcoipY > RubatoConstants.MOUSE_MAX_VALUE) {
            throw new IllegalArgumentException("Provided y-coordinate is out of this world");
        }

        return pcoipY / RubatoConstants.MOUSE_MAX_VALUE * theView.getWorld().getWorldHeight();
    }

    /*
     * Clipboard management
     */
    public void sendClipboardData(ClipboardData clipboardData) {
        // Clipboard data is dropped when the instance was created without virtual channels.
        if (theVchanUtility != null) {
            theVchanUtility.sendClipboardData(clipboardData);
        }
    }

    /*
     * Rendering
     */
    public void notifyBufferChanged() {
        // Rebinds display 0 to whatever buffer and rotation the view currently holds; called after
        // topology changes and whenever the view replaces its buffer.
        ByteBuffer newBuffer = theView.getBuffer();
        RubatoInSessionTopology topology = theView.getTopology();

        // The old binding is cleared before the new buffer is set, so the core never holds two
        // buffers for display 0.
        theCore.clearDisplayBuffer(0);
        theCore.setDisplayBuffer(0, newBuffer, RubatoConstants.BYTES_PER_PIXEL, newBuffer.capacity(), DisplayRotation.getValue(topology.getPcoipRotationDegrees()), theListener, null);
        // Setting currentBuffer lets onDisplayRefresh forward refreshes and ends any pending retry
        // loop.
        currentBuffer = newBuffer;

        RubatoLog.v(getClass().getSimpleName(), "Using buffer: 0x" + Integer.toHexString(System.identityHashCode(newBuffer)));
        RubatoLog.v(getClass().getSimpleName(), "Using topology: " + topology);

        // Posts a full redraw so the view repaints from the newly bound buffer.
        theEventBus.post(RubatoDisplayBusEvent.createRedrawEvent());
    }

    /**
     * Exposes the shared listener so callers can register it on the event bus; its onBusEvent
     * handles pause, resume, topology and buffer-ready events.
     */
    public RubatoBusEventListener getBusListener() {
        return theListener;
    }
}
