package com.drarovex.pcoip.core.client;

/**
 * The array contents are immutable topologies built by native code.
 */
public interface PCoIPTopologyChangeListener {

    /**
     * Called when the server topology changes.
     *
     * @param topology The new server topology.
     * @param context The user context data passed to
     * {@link PCoIPCoreClient#setTopologyChangeListener(PCoIPTopologyChangeListener, Object)}
     */
    void onTopologyChanged(PCoIPClientApiDisplayTopology[] topology, Object context);
}
