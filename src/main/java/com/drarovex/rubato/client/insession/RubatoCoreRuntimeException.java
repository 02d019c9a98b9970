/*
 * Unchecked exception for Rubato Core failures. Each constructor passes its arguments unchanged to
 * RuntimeException.
 */
package com.drarovex.rubato.client.insession;

/**
 * Use this when the Rubato Core encounters a problem.
 *
 */
@SuppressWarnings("serial")
public class RubatoCoreRuntimeException extends RuntimeException {

	public RubatoCoreRuntimeException() {
		super();
	}

	public RubatoCoreRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RubatoCoreRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public RubatoCoreRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
