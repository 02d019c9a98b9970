/*
 * Immutable connection target of six strings (IP address, hostname, SNI, port, session ID, connect
 * tag) that passes through an Android Parcel as one string array. The Parcel constructor and
 * writeToParcel share a fixed field order, so adding a field means changing both, plus the array
 * size.
 */
package com.drarovex.pcoip.common;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("serial")
public class Target implements Parcelable
{
    public static final String TARGET_PARCEL_NAME = "target-parcel";
    
    /**
     * Static CREATOR required by Parcelable; it rebuilds through the Parcel constructor.
     */
    public static final Parcelable.Creator<Target> CREATOR = new Parcelable.Creator<Target>()
    {
        public Target createFromParcel(Parcel source)
        {
            return new Target(source);
        }

        public Target[] newArray(int size)
        {
            return new Target[size];
        }
    };

    private final String ipAddr;
    private final String hostname;
    private final String sni;
    private final String port;
    private final String sessionId;
    private final String connectTag;

    public Target(String _ipAddress, String _hostname, String _sni,
            String _port, String _sessionId, String _connectTag)
    {
        this.ipAddr = _ipAddress;
        this.hostname = _hostname;
        this.sni = _sni;
        this.port = _port;
        this.sessionId = _sessionId;
        this.connectTag = _connectTag;
    }

    public Target(Parcel source)
    {
        // Six slots to match the array writeToParcel writes; an array of another length makes
        // readStringArray fail.
        String[] fields = new String[] {
                "", "", "", "", "", ""
        };
        source.readStringArray(fields);

        // Indexes follow the write order: 0 IP, 1 hostname, 2 SNI, 3 port, 4 session ID, 5 connect
        // tag.
        this.ipAddr = fields[0];
        this.hostname = fields[1];
        this.sni = fields[2];
        this.port = fields[3];
        this.sessionId = fields[4];
        this.connectTag = fields[5];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        String[] fields = new String[] {
                this.ipAddr, this.hostname, this.sni, this.port, this.sessionId,
                this.connectTag
        };
        dest.writeStringArray(fields);
    }

    public String getIpAddress()
    {
        return ipAddr;
    }

    public String getHostname()
    {
        return hostname;
    }

    public String getSni()
    {
        return sni;
    }

    public String getPort()
    {
        return port;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getConnectTag()
    {
        return connectTag;
    }

    @Override
    public String toString()
    {
        // Prints ??? in place of the session ID and connect tag, so those two values never appear
        // in this string.
        return "Target [ipAddr=" + ipAddr + ", hostname=" + hostname + ", sni="
                + sni + ", port=" + port + ", sessionId=" + "???"
                + ", connectTag=" + "???" + "]";
    }
}
