package com.drarovex.rubato.client.bus;

/**
 * The designated event for indicating when a listener is taking a long time to
 * handle an arbitrary event.
 * 
 */
public final class RubatoListenerWarningEvent extends RubatoBusEvent {
	
	private final RubatoBusEventListener listener;
	
	private RubatoListenerWarningEvent(Type type, RubatoBusEventListener listener) {
		super(type);
		this.listener = listener;
	}
	
	public RubatoBusEventListener getListener() {
		return listener;
	}
	
	
	/**
	 * Posted by the bus when a listener exceeds its handling time.
	 */
	public static RubatoBusEvent createHandlingTimeEvent(RubatoBusEventListener listener) {
		return new RubatoListenerWarningEvent(Type.WARNING_LISTENER_RUNNING_LONG, listener);
	}

}
