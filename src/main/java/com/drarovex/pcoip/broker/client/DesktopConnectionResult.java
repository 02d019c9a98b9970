package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.AltTarget;
import com.drarovex.pcoip.common.GatewayTicket;
import com.drarovex.pcoip.common.Target;
import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * The target and gateway ticket are fixed at construction; alternative targets are appended
 * afterwards through the callback.
 */
@JNIClass
public class DesktopConnectionResult extends BaseResult {
    private final List<AltTarget> altTargets = new ArrayList<>();

    private final Target target;
    private final GatewayTicket gatewayTicket;

    @JNIConstructor
    private DesktopConnectionResult(String targetName, String targetId, String targetAddr,
                                    String targetPort, String targetSessionId,
                                    String targetSessionPermissions, boolean enabled,
                                    String gatewayAddr, String gatewayType, String gatewayPort) {
        super(ResultType.DesktopConnectionResult);
        target = new Target(targetName, targetId, targetAddr, targetPort, targetSessionId, targetSessionPermissions);
        gatewayTicket = new GatewayTicket(enabled, gatewayAddr, gatewayType, gatewayPort);
    }

    @JNICallback
    private void addAltTarget(String name, String targetAddr, String targetPort, String targetSessionId) {
        altTargets.add(new AltTarget(name, targetAddr, targetPort, targetSessionId));
    }

    public Target getTarget() {
        return target;
    }

    public GatewayTicket getGatewayTicket() {
        return gatewayTicket;
    }

    /**
     * Returns a copy; empty, never null, when no alternatives were added.
     */
    public AltTarget[] getAltTargets() {
        return altTargets.toArray(new AltTarget[altTargets.size()]);
    }

    @Override
    public String toString() {
        return "DesktopConnectionResult [target=" + target + ", gatewayTicket="
                + gatewayTicket + ", altTargets=" + altTargets + "]";
    }
}
