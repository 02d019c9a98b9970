/*
 * Describes one desktop offered to the user. The private constructor sets fixed strings and a
 * reset flag. Lists of protocols, icon sizes and icon paths are filled later through private
 * callbacks with JNI annotations. It is not a BaseResult; DesktopListResult collects instances
 * through its own addDesktopInfo. Each list getter returns a new array in insertion order.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

@JNIClass
public class DesktopInfo {
    private final List<String> protocols = new ArrayList<>();
    private final List<String> iconSize = new ArrayList<>();
    private final List<String> iconPath = new ArrayList<>();

    private final String name;
    private final String id;
    private final String type;
    private final String state;
    private final String sessionId;
    private final String sessionType;

    private final boolean resetAllowed;

    @JNIConstructor
    private DesktopInfo(String name, String id, String type, String state,
                        String sessionId, String sessionType, boolean resetAllowed) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.state = state;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.resetAllowed = resetAllowed;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getState() {
        return this.state;
    }

    public String[] getProtocols() {
        return protocols.toArray(new String[protocols.size()]);
    }

    @JNICallback
    private void addProtocol(String protocol) {
        // Null or blank protocols are skipped, but a kept value is stored untrimmed, so " abc "
        // keeps its spaces, unlike CertResult.addCA, which trims.
        if (protocol != null && protocol.trim().isEmpty() == false) {
            protocols.add(protocol);
        }
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSessionType() {
        return this.sessionType;
    }

    public String[] getIconSize() {
        return iconSize.toArray(new String[iconSize.size()]);
    }

    @JNICallback
    private  void addIconSize(String sz) {
        // Unlike addProtocol, there is no filtering here: null and blank sizes are stored too.
        // Nothing in this class keeps iconSize and iconPath the same length.
        this.iconSize.add(sz);
    }

    public String[] getIconPath() {
        return iconPath.toArray(new String[iconPath.size()]);
    }

    @JNICallback
    private void addIconPath(String pth) {
        this.iconPath.add(pth);
    }

    public boolean isResetAllowed() {
        return this.resetAllowed;
    }

    @Override
    public String toString() {
        return "DesktopInfo [name=" + name + ", id=" + id + ", type=" + type
                + ", state=" + state + ", protocols="
                + protocols + ", sessionId=" + sessionId + ", sessionType="
                + sessionType + ", iconSize=" + iconSize + ", iconPath="
                + iconPath + ", resetAllowed=" + resetAllowed + "]";
    }
}
