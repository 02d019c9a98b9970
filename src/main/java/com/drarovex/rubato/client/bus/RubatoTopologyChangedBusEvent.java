/*
 * A TOPOLOGY_CHANGED bus event that holds a RubatoTopology array. The array is stored and returned
 * as the same reference, not copied, and null is accepted.
 */
package com.drarovex.rubato.client.bus;

import com.drarovex.rubato.client.util.RubatoTopology;

public final class RubatoTopologyChangedBusEvent extends RubatoBusEvent
{
	private final RubatoTopology topologies[];
	
	public RubatoTopologyChangedBusEvent(RubatoTopology[] topologies)
	{
		super(Type.TOPOLOGY_CHANGED);
		this.topologies = topologies;
	}
	
	public RubatoTopology[] getTopologies()
	{
		return topologies;
	}

}
