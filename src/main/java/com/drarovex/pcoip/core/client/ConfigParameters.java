/*
 * Holds one static core/configuration-map pair so native code can call load, which pushes each
 * entry to that core as a string or integer parameter under its EnvironmentVariables key.
 * PCoIPCoreClient's constructor calls set, when given parameters, before any initialize.
 */
package com.drarovex.pcoip.core.client;

import com.drarovex.pcoip.common.jni.JNICallback;

import java.util.Map;

/**
 * Internal class to load config parameters into core before connection.
 */
class ConfigParameters {
    /**
     * Each call to set replaces this, so load sees only the map of the most recently constructed
     * client.
     */
    private static ConfigParameters instance;

    private final PCoIPCoreClient core;
    private final Map<EnvironmentVariables, Object> configMap;

    static void set(PCoIPCoreClient core, Map<EnvironmentVariables, Object> configMap) {
        instance = new ConfigParameters(core, configMap);
    }

    private ConfigParameters(PCoIPCoreClient core, Map<EnvironmentVariables, Object> configMap) {
        this.core = core;
        this.configMap = configMap;
    }

    @JNICallback
    private static void load() {
        if (instance == null || instance.configMap == null) return;

        for (Map.Entry<EnvironmentVariables, Object> entry : instance.configMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                instance.core.setConfigParameterString(entry.getKey().getKey(), (String) value);
            } else if (value instanceof Integer) {
                instance.core.setConfigParameterInt(entry.getKey().getKey(), (Integer) value);
            } else {
                // Any other value type, for example Long, aborts the loop, and entries already
                // pushed stay set.
                throw new IllegalArgumentException("Unsupported argument type: "
                        + value.getClass().getSimpleName());
            }
        }
    }
}
