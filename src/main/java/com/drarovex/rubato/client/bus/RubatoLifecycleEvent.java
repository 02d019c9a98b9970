/*
 * Announces that an activity was created or destroyed and holds a reference to that activity for
 * listeners. isLifecycleEvent lets a listener test a plain bus event's type before casting it.
 */
package com.drarovex.rubato.client.bus;

import android.app.Activity;

/**
 * Event for tracking an activity's lifecycle
 * 
 */
public final class RubatoLifecycleEvent extends RubatoBusEvent {

	private final Activity activity;
	
	
	private RubatoLifecycleEvent(Activity activity, Type type) {
		super(type);
		this.activity = activity;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	
	public static RubatoLifecycleEvent createActivityDestroyedEvent(Activity destroyedActivity) {
		return new RubatoLifecycleEvent(destroyedActivity, Type.ACTIVITY_DESTROYED);
	}

	public static RubatoLifecycleEvent createActivityCreatedEvent(Activity createdActivity) {
		return new RubatoLifecycleEvent(createdActivity, Type.ACTIVITY_CREATED);
	}

	/**
	 * Checks only the type, so any event with one of these two types counts, whatever its class.
	 */
	public static boolean isLifecycleEvent(RubatoBusEvent event) {
		switch (event.getType()) {
			case ACTIVITY_DESTROYED:
			case ACTIVITY_CREATED:
				return true;
				
			default:
				return false;
		}
	}
}
