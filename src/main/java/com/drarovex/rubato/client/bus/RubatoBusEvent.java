/*
 * Holds the state every bus event carries: a type, a random 64-bit id, the caller string recorded
 * when it is posted, and flags for its life in the bus. The dispatch thread calls consume before
 * delivery, calls setHandled once for each listener that returns true, and calls finish after the
 * last listener. A cancel from any thread takes effect only if it comes before consume. Equality
 * and hashing use id and type, which is how the bus spots an event already waiting in its queue.
 */
package com.drarovex.rubato.client.bus;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all events
 * 
 */
public abstract class RubatoBusEvent {
	
	/**
	 * Bus event types
	 *
	 */
	public static enum Type {
		PING,
		
		SHUTDOWN,
		
		SESSION_CONNECTED,
		SESSION_DISCONNECTED,
		SESSION_CONGESTED,
		SESSION_RECONNECTING,
		PAUSE_SESSION,
		RESUME_SESSION,
		SESSION_PAUSED,
		SESSION_RESUMED,
        
        TOPOLOGY_CHANGED,
        TOPOLOGY_INITIALIZED,
        
        KEYBOARD_TOGGLE,
        KEYBOARD_HIDE,
        KEYBOARD_SHOW,
        KEYBOARD_RESET,
        KEYBOARD_REFRESH_BAR,
        
        KEYBOARD_BAR_HIDDEN,
        KEYBOARD_BAR_SHOWN,
        
        UPDATE_CARET,
        
        SWITCH_TO_IN_SESSION_VIEW,
        
        DIALOG_SHOW,
        DIALOG_HIDE,
        
        COMPASS_NAVIGATOR_OPEN,
        COMPASS_NAVIGATOR_CLOSE,
        
        INFO_GENERIC,
        INFO_STATISTICS,
        INFO_ANALYTICS,
    	INFO_SESSION_STATS,
    	
    	WARNING_LISTENER_RUNNING_LONG,
    	
    	PREFERENCES_CHANGED,
    	
    	VIEWPORT_CHANGED,
    	ORIENTATION_CHANGED,
    	SCREEN_SIZE_CHANGED,
        
        REDRAW_DISPLAY,
        REQUEST_TOPOLOGY,
        
        DISPLAY_BUFFER_READY,
        DISPLAY_BUFFER_NOT_READY,
        
        ACTIVITY_DESTROYED,
        ACTIVITY_CREATED,
        
        RUN_ON_UI_THREAD,
        
        GESTURE_DETECT_LOCAL,
        GESTURE_DETECT_REMOTE,
	};
	
	
	private static final Random RNG = new Random();
	
	
	/**
	 * Not final: the bus fills it in at post time when it is still null, and getInfo then shows
	 * it.
	 */
	private String source;
	private final Type type;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private final AtomicBoolean consumed = new AtomicBoolean(false);
	private final AtomicBoolean finished = new AtomicBoolean(false);
	
	private final long id = RNG.nextLong();
	
	private int numHandlers = 0;

	RubatoBusEvent(Type type) {
		this.type = type;
	}
	
	void setSource(String source) {
		this.source = source;
	}
	
	String getSource() {
		return source;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Returns false once the event has been consumed, so an event already being delivered cannot
	 * be cancelled; before that it marks the event so that consume refuses it.
	 */
	public final boolean cancel() {
		if (consumed.get()) {
			return false;
		}
		cancelled.set(true);
		return true;
	}
	
	public final boolean isCancelled() {
		return cancelled.get();
	}
	

	/**
	 * The dispatch thread calls this just before delivery; a cancelled event returns false and is
	 * skipped without reaching any listener.
	 */
	final boolean consume() {
		if (cancelled.get()) {
			return false;
		} else {
			consumed.set(true);
			return true;
		}
	}
	
	public final boolean isConsumed() {
		return consumed.get();
	}
	

	/**
	 * The dispatch loop calls this once for each listener that returned true; isHandled turns the
	 * count into the yes or no the bus logs on.
	 */
	void setHandled() {
		++numHandlers;
	}
	
	void finish() {
		finished.set(true);
	}
	
	public boolean isFinished() {
		return finished.get();
	}
	
	boolean isHandled() {
		return numHandlers > 0;
	}
	
	public final Type getType() {
		return type;
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its high and low halves, then mixes in the
		// type with the usual 31 multiplier.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RubatoBusEvent other = (RubatoBusEvent) obj;
		if (id != other.id)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
	
	/**
	 * Returns an auto-generated string. This may be overridden in subclasses,
	 * which should include the output of {@link #getInfo()}
	 */
	@Override
	public String toString() {
		return "RubatoBusEvent " + getInfo();
	}

	public final String getInfo() {
		return "[" +  (type != null ? "type=" + type + ", " : "") +  "cancelled=" + cancelled + ", consumed=" + consumed
				+ ", numHandlers=" + numHandlers + ", id=" + Long.toHexString(id)+ ",source=" + source + "]";
	}

}
