package com.drarovex.rubato.client.insession;

/**
 * Use this when the Rubato Core encounters a problem.
 *
 */
@SuppressWarnings("serial")
public class RubatoCoreException extends Exception {
	
	/**
	 * Initializes a new exception.
	 * 
	 * @param message human-readable message about the exception.
	 */
	public RubatoCoreException(final String message) {
		// Message-only form; getCause() stays null.
		super(message);
	}

	/**
	 * Initializes a new exception.
	 * 
	 * @param throwable originating exception.
	 */
	public RubatoCoreException(final Throwable throwable) {
		// The message defaults to the cause's toString(), as Throwable does.
		super(throwable);
	}
}
