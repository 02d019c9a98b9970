package com.drarovex.rubato.client.presession;

import com.drarovex.pcoip.broker.client.DesktopConnectionResult;
import com.drarovex.pcoip.broker.client.DesktopInfo;

/**
 * A class for representing a PCoIP HOST desktop (as known by its broker).
 * 
 *
 */
public class RubatoDesktop {
	/**
	 * Connecting goes through the broker utility that listed this desktop.
	 */
	private final DesktopInfo info;
	private final RubatoBrokerUtility broker;
	
	/**
	 * Initializes this object from information returned by a broker.
	 * 
	 * @param info Information about the desktop provided by the broker.
	 * @param broker The broker that knows of this host.
	 */
	public RubatoDesktop(final DesktopInfo info, final RubatoBrokerUtility broker) {
		this.info = info;
		this.broker = broker;
	}
	
	public DesktopConnectionResult connect() throws RubatoPreSessionException {
		// Blocks until the broker answers, via connectToDesktop.
		return broker.connectToDesktop(info);
	}
	
	public String getDesktopName() {
		return info.getName();
	}
	
	public String getDesktopId() {
		return info.getId();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RubatoDesktop [info=" + info + ", broker=" + broker + "]";
	}
}
