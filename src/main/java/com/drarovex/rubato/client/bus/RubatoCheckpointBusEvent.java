/*
 * Carries a non-null text message for informational bus events. It is created only through static
 * factories, which fix the type to generic, statistics or analytics. The analytics subclass keeps
 * category, action and label separately and also joins them into the message.
 */
package com.drarovex.rubato.client.bus;

/**
 * Beacon event for checkpoint, logs, etc.
 *
 */
public class RubatoCheckpointBusEvent extends RubatoBusEvent {

	private final String message;
	
	
	private RubatoCheckpointBusEvent(Type type, String message) {
		super(type);
		// Every factory passes through here, so a null message fails when the event is created
		// rather than later in toString.
		if (message == null) {
			throw new IllegalArgumentException("Message cannot be null");
		}
		this.message = message;
	}
	

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "RubatoCheckpointBusEvent [" + getInfo() + ", message=" + message + "]";
	}
	
	
	public static RubatoCheckpointBusEvent createGeneric(String message) {
		return new RubatoCheckpointBusEvent(Type.INFO_GENERIC, message);
	}
	

	public static RubatoCheckpointBusEvent createStatistics(String message) {
		return new RubatoCheckpointBusEvent(Type.INFO_STATISTICS, message);
	}
	

	public static RubatoAnalyticsBusEvent createAnalytics(String category, String action) {
		return createAnalytics(category, action, null);
	}
	

	public static RubatoAnalyticsBusEvent createAnalytics(String category, String action, String label) {
		return new RubatoAnalyticsBusEvent(category, action, label);
	}
	
	
	public final static class RubatoAnalyticsBusEvent extends RubatoCheckpointBusEvent {

		private final String category;
		private final String action;
		private final String label;
		
		private RubatoAnalyticsBusEvent(String category, String action, String label) {
			// String concatenation never yields null, so a missing label reads as "null": ("ui",
			// "tap", null) gives "ui - tap - null".
			super(Type.INFO_ANALYTICS, category + " - " + action + " - " + label);
			this.category = category;
			this.action = action;
			this.label = label;
		}
		
		public String getAction() {
			return action;
		}
		
		public String getLabel() {
			return label;
		}
		
		public String getCategory() {
			return category;
		}
	}

}
