package com.drarovex.rubato.client.presession;

/**
 * Use this to communicate an exception when connecting to the broker.
 *
 */

@SuppressWarnings("serial")
public class RubatoBrokerConnectionException extends RubatoPreSessionException {
	public RubatoBrokerConnectionException(final String errorMessage) {
		// The empty type means getErrorType() returns "" rather than null.
		super("", errorMessage);
	}
}
