/*
 * Names the seven handler kinds used to route broker results, and maps an integer code back to its
 * constant.
 */
package com.drarovex.pcoip.broker.client;

public enum HandlerType
{
    BrokerConnectedHandler,
    SendHelloResponseHandler,
    AuthenticationHandler,
    DesktopsListHandler,
    DesktopConnectHandler,
    ResetDesktopHandler,
    LogoutHandler;
    
    /**
     * Case order matches declaration order, so from(3) gives DesktopsListHandler; any code outside
     * 0 to 6 throws.
     */
    public static HandlerType from(int ordinal) {
    
        switch (ordinal) {
        case 0: return BrokerConnectedHandler;
        case 1: return SendHelloResponseHandler;
        case 2: return AuthenticationHandler;
        case 3: return DesktopsListHandler;
        case 4: return DesktopConnectHandler;
        case 5: return ResetDesktopHandler;
        case 6: return LogoutHandler;
        }
        
        throw new IllegalArgumentException("Unsupported handler type: " + ordinal);
    }
}
