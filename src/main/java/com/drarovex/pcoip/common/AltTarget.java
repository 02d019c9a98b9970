/*
 * Immutable holder for an alternate connection target: IP address, hostname, SNI and port, all
 * kept as strings with no parsing or checks.
 */
package com.drarovex.pcoip.common;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;

@JNIClass
public class AltTarget
{

    private final String ipAddr;
    private final String hostname;
    private final String sni;
    private final String port;

    public AltTarget(String _ipAddress, String _hostname, String _sni,
            String _port)
    {
        this.ipAddr = _ipAddress;
        this.hostname = _hostname;
        this.sni = _sni;
        this.port = _port;
    }

    /**
     * The getters are marked as JNI callbacks, so renaming them or changing their signatures
     * affects the native code that reads them.
     */
    @JNICallback
    public String getIpAddress()
    {
        return ipAddr;
    }

    @JNICallback
    public String getHostname()
    {
        return hostname;
    }

    @JNICallback
    public String getSni()
    {
        return sni;
    }

    @JNICallback
    public String getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return "AltTarget [ipAddr=" + ipAddr + ", hostname=" + hostname
                + ", sni=" + sni + ", port=" + port + "]";
    }
}
