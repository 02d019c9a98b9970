package com.drarovex.pcoip.core.client;

import com.drarovex.pcoip.common.AltTarget;
import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for the native API calls to the PCoIP client core library. The actual names of the
 * Java methods <b>MUST</b> fit the JNI method naming convention since the JNI layer uses them directly.
 */
public class PCoIPCoreClient {
    /**
     * target and ticket are stored only on the Java side and are used when connect() is called.
     * Alternate targets accumulate and are never cleared here.
     */
    private Target target;
    private GatewayTicket ticket;
    private final List<AltTarget> altTargets = new ArrayList<AltTarget>();

    /**
     * Construct a {@link PCoIPCoreClient} instance with the specified configuration parameters.
     *
     * @param initializeNow Whether the client should be initialized at this point. When <code>true</code>,
     *                      the application can set event listeners (like connection) before the connection.
     *                      When <code>false</code>, you need to call {@link #initialize()} explicitly.
     * @param parameters The configuration parameters.
     */
    public PCoIPCoreClient(boolean initializeNow, Map<EnvironmentVariables, Object> parameters) {
        // The parameters are only stored at this point. They reach the native core when native
        // code calls back ConfigParameters.load().
        if (parameters != null) {
            ConfigParameters.set(this, parameters);
        }
        // With initializeNow false, initialize() must be called explicitly later. Its return code
        // is ignored here.
        if (initializeNow) {
            initialize();
        }
    }

    public PCoIPCoreClient() {
        this(false, null);
    }

    public PCoIPCoreClient(Map<EnvironmentVariables, Object> parameters) {
        this(false, parameters);
    }

    public PCoIPCoreClient(boolean initializeNow) {
        this(initializeNow, null);
    }

    /**
     * Set the broker target.
     *
     * @param ipAddress The IP address.
     * @param hostname The FQDN.
     * @param sni The server-name-indication.
     * @param port The port.
     * @param sessionId The session ID.
     * @param connectTag The session connect tag. This is an optional field and can be <code>null</code>.
     */
    public void setTarget(String ipAddress, String hostname, String sni, String port, String sessionId, String connectTag) {
        // Each call replaces the previous target completely.
        target = new Target(ipAddress, hostname, sni, port, sessionId, connectTag);
    }

    /**
     * Set the gateway ticket.
     *
     * @param valid The validity flag.
     * @param data The ticket data.
     * @param creationTime The ticket creation time.
     * @param expiryTime The ticket expiry time.
     */
    public void setGatewayTicket(boolean valid, String data, String creationTime, String expiryTime) {
        ticket = new GatewayTicket(valid, data, creationTime, expiryTime);
    }

    /**
     * Add an alternate target.
     *
     * @param ipAddress The IP address.
     * @param hostname The FQDN.
     * @param sni The server-name-indication.
     * @param port The port.
     */
    public void addAltTarget(String ipAddress, String hostname, String sni, String port) {
        // Every call adds one more entry, and duplicates are kept. All entries accumulated so far
        // are sent on each connect.
        altTargets.add(new AltTarget(ipAddress, hostname, sni, port));
    }

    /**
     * Connect to the broker for reconnect.
     */
    public void connect() {
        // The no-argument form always requests a reconnect session.
        connect(true);
    }

    /**
     * Connect to the broker for reconnect.
     *
     * @param reconnect If true, this function will start a session for reconnect.
     */
    public void connect(boolean reconnect) {
        // Both setTarget and setGatewayTicket must have been called before connecting, otherwise
        // this throws before any native call is made.
        if (target == null || ticket == null) {
            throw new IllegalStateException("No target or ticket set");
        }

        // The argument order must match connectNative's native signature exactly. The alternate
        // targets are copied into a fresh array, which may be empty.
        connectNative(target.getIpAddress(), target.getHostname(), target.getSni(), target.getPort(),
                target.getSessionId(), target.getConnectTag(), reconnect,
                ticket.isValid(), ticket.getData(), ticket.getCreationTime(), ticket.getExpiryTime(),
                altTargets.toArray(new AltTarget[altTargets.size()]));
    }

    /**
     * Set listener for connection events.
     *
     * @param listener The listener.
     */
    public void setConnectionListener(PCoIPConnectionListener listener) {
        // Registers with a null context, so the listener receives null as its context.
        setConnectionListener(listener, null);
    }

    /**
     * Set listener for keyboard state events.
     *
     * @param listener The listener.
     */
    public void setKeyboardStateListener(PCoIPKeyboardStateListener listener) {
        setKeyboardStateListener(listener, null);
    }

    /**
     * Set listener for server topology changed events.
     *
     * @param listener The listener.
     */
    public void setTopologyChangeListener(PCoIPTopologyChangeListener listener) {
        setTopologyChangeListener(listener, null);
    }

    /**
     * Set listener for standby changed events.
     *
     * @param listener The listener
     */
    public void setStandbyListener(PCoIPStandbyListener listener) {
        setStandbyListener(listener, null);
    }

    /**
     * Set the client topology.
     *
     * @param displayId Unused.
     * @param x The X coordinate of the bounding box.
     * @param y Unused.
     * @param w The client width.
     * @param h The client height.
     * @param rotation The client rotation.
     * @param padding Used as the Y coordinate of the bounding box.
     */
    @Deprecated
    public void setTopology(int displayId, int x, int y, int w, int h, DisplayRotation rotation, int padding) {
        // Only one display is sent. displayId and y are dropped, and padding is used as the Y
        // coordinate, as documented above.
        setTopology(new PCoIPClientApiDisplayTopology[]{new PCoIPClientApiDisplayTopology(x, padding, w, h, rotation)}, 1);
    }

    /**
     * Send mouse absolute event.
     *
     * @param x The x position.
     * @param y The y position.
     * @param scroll The scroll amount.
     * @param buttonState Mouse button bit mask.
     *                    Bit0: Left mouse button pressed when bit set
     *                    Bit1: Middle mouse button pressed when bit set
     *                    Bit2: Right mouse button pressed when bit set
     */
    public void mouseSendAbsolute(int x, int y, int scroll, MouseButtons buttonState) {
        // Throws NullPointerException if buttonState is null.
        mouseSendAbsolute(x, y, scroll, buttonState.getValue());
    }

    /**
     * Set listener for cursor update events.
     *
     * @param listener The listener.
     */
    public void setCursorUpdateListener(PCoIPCursorUpdateListener listener) {
        setCursorUpdateListener(listener, null);
    }

    //<editor-fold desc="Native methods">

    private native void connectNative(
            String ipAddress, String hostname, String sni, String port, String sessionId, String connectTag,
            boolean reconnect, boolean ticketValid, String ticketData, String ticketCreationTime, String ticketExpiryTime,
            AltTarget[] altTargets
    );

    /**
     * Cancel reconnect. This will cause the state to change to <code>UNCONNECTED</code>.
     */
    public native void cancelReconnection();

    /**
     * Clear the display buffer
     *
     * @param displayId The client display ID
     */
    public native void clearDisplayBuffer(int displayId);

    /**
     * Disconnect from the library
     */
    public native void disconnect();

    /**
     * Exit the library
     */
    public native void exit();

    /**
     * Get the library version.
     *
     * @return The library version.
     */
    public native int getVersion();

    /**
     * Initialize the library
     *
     * @return 0 on success, -1 on failure
     */
    public native int initialize();

    /**
     * Ask the library if display direct rendering is supported.
     *
     * This is a farily SoC-specific function, it is assumed to be
     * fixed for any given physical device and is essentially
     * being used as a means of connecting a hardware reporting
     * method used by an SoC through to the upper layers of any
     * given PCoIP client.
     *
     * @return
     *  -1 - if the platform does not support direct rendering
     * >=0 - if the platform supports direct rendering, the numeric
     *       ID of the first DisplayPort that supports direct
     *       rendering
     */
    public native int isDirectRenderSupported();

    /**
     * Whether touch input is enabled.
     *
     * @return <code>true</code> if touch input is enabled. <code>false</code> otherwise.
     */
    public native boolean isTouchInputEnabled();

    /**
     * Send keyboard key
     *
     * @param scancode Scan code
     * @param keystate The key state. 0=Key down. Else=Key up
     */
    public native void keyboardSendKey(int scancode, char keystate);

    /**
     * Send keyboard unicode
     *
     * @param unicode The unicode value
     * @param keyDown True if key down, false if key up
     */
    public native void keyboardSendUnicode(char unicode, boolean keyDown);

    /**
     * Send mouse absolute event
     *
     * @param x           X coordinate
     * @param y           Y coordinate
     * @param scroll      Scroll amount
     * @param buttonState Mouse button bit mask.
     *                    Bit0: Left mouse button pressed when bit set
     *                    Bit1: Middle mouse button pressed when bit set
     *                    Bit2: Right mouse button pressed when bit set
     */
    public native void mouseSendAbsolute(int x, int y, int scroll, int buttonState);

    /**
     * Pause the client
     */
    public native void pause();

    /**
     * Get PCoIP performance data.
     *
     * @return The PCoIP performance data.
     */
    public native PCoIPPerformanceStateData performanceGetStatus();

    /**
     * Resume from pause
     */
    public native void resume();

    /**
     * Get the session stat.
     *
     * @param dataType The data type.
     * @return The session stat.
     */
    public native int sessionStatsGet(SessionStatDataType dataType);

    /**
     * Set the configuration parameter as integer.
     *
     * @param key The key.
     * @param intValue The value.
     */
    native void setConfigParameterInt(String key, int intValue);

    /**
     * Set the configuration parameter as string.
     *
     * @param key The key.
     * @param stringValue The value.
     */
    native void setConfigParameterString(String key, String stringValue);

    /**
     * Set the display buffer.
     *
     * @param displayId The display ID.
     * @param buffer The buffer. This should be a direct byte buffer.
     * @param bpp Bytes per pixel.
     * @param bufferLength Buffer Length
     * @param rot Rotation mode
     * @param refreshCallback Display refresh callback.
     * @param context The user context data.
     */
    public native void setDisplayBuffer(int displayId, ByteBuffer buffer, int bpp, int bufferLength, DisplayRotation rot,
                                        PCoIPDisplayRefreshListener refreshCallback, Object context);

    /**
     * Set connection listener.
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setConnectionListener(PCoIPConnectionListener listener, Object context);

    /**
     * Set keyboard state listener.
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setKeyboardStateListener(PCoIPKeyboardStateListener listener, Object context);

    /**
     * Set server topology change listener.
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setTopologyChangeListener(PCoIPTopologyChangeListener listener, Object context);

    /**
     * Set performance update listener.
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setPerformanceUpdateListener(PCoIPPerformanceUpdateListener listener, Object context);

    /**
     * Set listener for standby changed events.
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setStandbyListener(PCoIPStandbyListener listener, Object context);

    /**
     * Set the client topology.
     *
     * @param topology       The topology array
     * @param numDisplays    Number of displays (length of topology array)
     */
    public native void setTopology(PCoIPClientApiDisplayTopology[] topology, int numDisplays);

    /**
     * Send touch input.
     *
     * @param events An array of touch events.
     */
    public native void touchSend(TouchEvent[] events);

    /**
     * Call this function to determine what direct-rendered display(s)
     * are (if any) in use by the client.
     *
     * This is a farily SoC-specific function, it is assumed to be
     * fixed for any given physical device and is essentially
     * being used as a means of connecting a hardware reporting
     * method used by an SoC through to the upper layers of any
     * given PCoIP client.
     *
     * @return
     *  -1 - if there are no direct render displays configured/enabled
     * >=0 - if there are direct render displays configured/enabled, the
     *       numberic ID of the first display in use as a direct render
     *       display
     */
    public native int useDirectRender();

    /**
     * Set cursor update callback
     *
     * @param listener The listener.
     * @param context The user context data.
     */
    public native void setCursorUpdateListener(PCoIPCursorUpdateListener listener, Object context);

    //</editor-fold>
}
