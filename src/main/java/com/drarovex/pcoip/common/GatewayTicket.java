/*
 * Immutable ticket holding a validity flag and three strings (data, creation and expiry time) that
 * can pass through an Android Parcel. writeToParcel writes the flag as a boxed value and then the
 * strings as one array, and the Parcel constructor reads them back in that same order.
 */
package com.drarovex.pcoip.common;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("serial")
public class GatewayTicket implements Parcelable
{
    public static final String GATEWAY_TICKET_PARCEL_NAME = "gateway-ticket-parcel";
    
    /**
     * Parcelable requires this static CREATOR; it rebuilds tickets through the Parcel constructor.
     */
    public static final Parcelable.Creator<GatewayTicket> CREATOR = new Parcelable.Creator<GatewayTicket>()
    {

        @Override
        public GatewayTicket createFromParcel(Parcel source)
        {
            return new GatewayTicket(source);
        }

        @Override
        public GatewayTicket[] newArray(int size)
        {
            return new GatewayTicket[size];
        }
    };

    private final boolean valid;
    private final String data;
    private final String creationTime;
    private final String expiryTime;

    public GatewayTicket(boolean _valid, String _data, String _creationTime,
            String _expiryTime)
    {
        this.valid = _valid;
        this.data = _data;
        this.creationTime = _creationTime;
        this.expiryTime = _expiryTime;
    }

    public GatewayTicket(Parcel source)
    {

        // Must be read first because writeToParcel writes the flag first; the cast assumes a
        // Boolean was written there.
        this.valid = (Boolean) source.readValue(null);

        // Three slots to match the three strings written; Parcel.readStringArray needs an array of
        // the written length.
        String[] fields = new String[] {
                "", "", ""
        };
        source.readStringArray(fields);

        this.data = fields[0];
        this.creationTime = fields[1];
        this.expiryTime = fields[2];
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

        dest.writeValue(Boolean.valueOf(this.valid));

        String[] fields = new String[] {
                this.data, this.creationTime, this.expiryTime
        };
        dest.writeStringArray(fields);
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getData()
    {
        return data;
    }

    public String getCreationTime()
    {
        return creationTime;
    }

    public String getExpiryTime()
    {
        return expiryTime;
    }

    @Override
    public String toString()
    {
        return "GatewayTicket [valid=" + valid + ", data=" + data
                + ", creationTime=" + creationTime + ", expiryTime="
                + expiryTime + "]";
    }
}
