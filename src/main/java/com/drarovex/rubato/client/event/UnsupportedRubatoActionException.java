package com.drarovex.rubato.client.event;

/**
 * Checked exception carrying the unhandled action's text as its message.
 */
public class UnsupportedRubatoActionException extends Exception {
	public UnsupportedRubatoActionException(RubatoAction action) {
		super(action.toString());
	}
}
