/*
 * A view-switch bus event whose constructor accepts only SWITCH_TO_IN_SESSION_VIEW.
 */
package com.drarovex.rubato.client.bus;

public final class RubatoSwitchViewBusEvent extends RubatoBusEvent
{
	public RubatoSwitchViewBusEvent(Type type)
	{
		super(type);
		// Any other type throws IllegalArgumentException, and a null type throws
		// NullPointerException.
		switch (type)
		{
			case SWITCH_TO_IN_SESSION_VIEW:
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
}
