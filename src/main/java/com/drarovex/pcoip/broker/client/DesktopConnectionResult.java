/*
 * Describes where to connect for a desktop session. The constructor folds its flat arguments into
 * one Target and one GatewayTicket. The private addAltTarget callback, marked for JNI and not
 * called here, appends alternative targets afterwards. Getters return these objects, with the
 * alternatives copied to a new array in the order they were added.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.AltTarget;
import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

@JNIClass
public class DesktopConnectionResult extends BaseResult {
    private final List<AltTarget> altTargets = new ArrayList<>();

    private final Target target;
    private final GatewayTicket gatewayTicket;

    @JNIConstructor
    private DesktopConnectionResult(String ipAddress, String hostname, String sni,
                                    String port, String sessionId,
                                    String connectTag, boolean ticketValid,
                                    String ticketData, String ticketCreationTime, String ticketExpiryTime) {
        super(ResultType.DesktopConnectionResult);
        // The port stays a String and is handed to Target as given, with no parsing or range
        // check.
        target = new Target(ipAddress, hostname, sni, port, sessionId, connectTag);
        gatewayTicket = new GatewayTicket(ticketValid, ticketData, ticketCreationTime, ticketExpiryTime);
    }

    @JNICallback
    private void addAltTarget(String ipAddress, String hostname, String sni, String port) {
        altTargets.add(new AltTarget(ipAddress, hostname, sni, port));
    }

    public Target getTarget() {
        return target;
    }

    public GatewayTicket getGatewayTicket() {
        return gatewayTicket;
    }

    public AltTarget[] getAltTargets() {
        return altTargets.toArray(new AltTarget[altTargets.size()]);
    }

    @Override
    public String toString() {
        return "DesktopConnectionResult [target=" + target + ", gatewayTicket="
                + gatewayTicket + ", altTargets=" + altTargets + "]";
    }
}
