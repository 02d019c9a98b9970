/*
 * Java side of a native broker client: callers start connections and requests through native
 * methods, and native code reports each outcome by calling resultCallback with a handler code. The
 * constructor runs native initialize, then gives every HandlerType its own listener list.
 * resultCallback sends a result only to the listeners registered for that code.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PCoIPBrokerClient
{
    /**
     * Security modes with fixed int codes; from(get()) returns the same constant, for example
     * from(1) is warn_but_allow_mode, and any int outside -2 to 2 throws.
     */
    public enum Modes {
        disabled(-2),
        not_set(-1),
        no_security_mode(0),
        warn_but_allow_mode(1),
        full_security_mode(2);
        
        private final int mode;
        
        private Modes(int _mode) {
            this.mode = _mode;
        }
        
        public int get() {
            return mode;
        }
        
        public static Modes from(int mode) {
            switch (mode) {
            case -2: return disabled;
            case -1: return not_set;
            case 0: return no_security_mode;
            case 1: return warn_but_allow_mode;
            case 2: return full_security_mode;
            }
            
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
    }
    
    /**
     * The constructor fills this with one Vector per HandlerType; a listener may appear more than
     * once in a list.
     */
    private final Map<HandlerType, List<PCoIPBrokerClientListener>> listenerList =
            new HashMap<HandlerType, List<PCoIPBrokerClientListener>>();

    public PCoIPBrokerClient()
    {
        // Runs before the lists exist, so a callback arriving at this point would find no list for
        // its type.
        initialize();
        
        // Create listener lists
        for (HandlerType handlerType: HandlerType.values()) {
            listenerList.put(handlerType, new Vector<PCoIPBrokerClientListener>());
        }
    }

    /**
     * Appends without a duplicate check, so adding the same listener twice makes it notified twice
     * per result.
     */
    public void addListener(PCoIPBrokerClientListener listener, HandlerType handlerType)
    {
        listenerList.get(handlerType).add(listener);
    }
    
    public void addListener(PCoIPBrokerClientListener listener)
    {
        for (HandlerType handlerType: HandlerType.values()) {
            addListener(listener, handlerType);
        }
    }

    /**
     * List.remove drops only the first match, so a listener added twice to one type stays
     * registered once there.
     */
    public void removeListener(PCoIPBrokerClientListener listener)
    {
        for (HandlerType handlerType: HandlerType.values()) {
            listenerList.get(handlerType).remove(listener);
        }
    }

    /**
     * Native methods
     */
    private native boolean initialize();
    /**
     * securityMode is a plain int, the form Modes.get() produces; the boolean result comes
     * straight from native code.
     */
    public native boolean connect(final String brokerHost,
                                  final String productName,
                                  final String productVersion,
                                  final String platform,
                                  final String locale,
                                  final String timezone,
                                  final int securityMode,
                                  final String protocolVersion,
                                  final boolean brokerVerifyCertificate,
                                  final boolean ignoreBrokerResolvedIpChange);
    /**
     * These void requests return nothing to the caller; the path shown here for native code to
     * hand back outcomes is resultCallback.
     */
    public native void update();
    public native void getAuthenticationConfiguration();
    public native void sendSecurIdTokenCode(final String username);
    public native void sendSecurIdWait();
    public native void sendSecurIdAuthentication(final String username,
                                                 final String passcode);
    public native void sendSecurIdPinChange(final String userPIN,
                                            final String confirmUserPIN);
    public native void sendHello();
    public native void sendPasswordAuthentication(final String domain,
                                                  final String username,
                                                  final String password);
    public native void sendOauthAuthentication(final String authenticatorName);
    public native void sendDialogAuthentication(final String authenticatorName,
                                                final DialogField[] authenticatorMetaData);
    public native void sendNewPassword(final String domain,
                                       final String username,
                                       final String oldPassword,
                                       final String newPassword,
                                       final String confirmNewPassword);
    public native void sendGetDesktopListRequest();
    public native void sendCertificateConfirmation(final boolean accept);
    public native void sendAcceptDisclaimer(final boolean accept);
    public native void sendConnectToDesktop(final String desktopId);
    public native void sendResetDesktop(final String desktopId);
    public native void sendDoLogout();
    public native void disconnect();
    public native boolean cancel();

    /**
     * Callbacks
     */
    @SuppressWarnings("unused")
    @JNICallback
    private void resultCallback(int handlerType, boolean error,
                                boolean partial, String errorMessageType,
                                String message, BaseResult result0,
                                BaseResult result1, BaseResult result2)
    {
        
        // HandlerType.from throws on an unknown code before any listener runs; a known code always
        // finds a list because the constructor filled every type.
        List<PCoIPBrokerClientListener> listeners = listenerList.get(HandlerType.from(handlerType));
        
        // The loop walks a copy, so a listener may add or remove listeners from inside notify.
        for (PCoIPBrokerClientListener listener: new ArrayList<PCoIPBrokerClientListener>(listeners)) {
            
            // A new Result and a new payload array are built per listener, so one listener
            // altering its array cannot change what the next sees.
            Result r = new Result(error, partial, errorMessageType, message,
                    handlerType);
            
            // The payload always has three slots in this fixed order.
            listener.notify(r, new BaseResult[] {
                result0,
                result1,
                result2
            });
        }
    }
}
