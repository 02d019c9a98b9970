/*
 * Holds the reply to a desktop list request: a status Value decoded from an integer code, a server
 * message, and the DesktopInfo entries that the private addDesktopInfo callback appends after
 * construction. getDesktops copies the entries to a new array in the order received.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

@JNIClass
public class DesktopListResult extends BaseResult {
    private final List<DesktopInfo> desktopList = new ArrayList<>();

    private final Value value;
    private final String serverMsg;

    @JNIConstructor
    private DesktopListResult(int value, String serverMsg) {
        super(ResultType.DesktopListResult);
        // Value.from knows only codes -1 to 4, for example 2 gives Value_NoEntitlement. Any other
        // code throws IllegalArgumentException, so construction fails.
        this.value = Value.from(value);
        this.serverMsg = serverMsg;
    }

    @JNICallback
    private void addDesktopInfo(DesktopInfo desktopInfo) {
        // Entries are appended as given, with no null check and no removal of duplicates.
        desktopList.add(desktopInfo);
    }

    public Value getValue() {
        return value;
    }

    public String getServerMsg() {
        return serverMsg;
    }

    public DesktopInfo[] getDesktops() {
        return desktopList.toArray(new DesktopInfo[desktopList.size()]);
    }

    @Override
    public String toString() {
        return "DesktopListResult [serverMsg=" + serverMsg + ", value="
                + value + ", desktopList=" + desktopList + "]";
    }

    public enum Value {
        Value_Error,
        Value_Unspecified,
        Value_Successful,
        Value_NoEntitlement,
        Value_NoUser,
        Value_ListingError;

        public static Value from(int code) {
            switch (code) {
                case -1: return Value_Error;
                case 0: return Value_Unspecified;
                case 1: return Value_Successful;
                case 2: return Value_NoEntitlement;
                case 3: return Value_NoUser;
                case 4: return Value_ListingError;
                default:
                    throw new IllegalArgumentException("Unsupported value: " + code);
            }
        }
    }
}
