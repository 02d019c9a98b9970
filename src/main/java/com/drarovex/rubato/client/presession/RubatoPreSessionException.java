package com.drarovex.rubato.client.presession;

/**
 * Use this to communicate exceptions that occur before connecting to a PCoIP host.
 * 
 * Prior to initiating or otherwise participating in a session, most of the Rubato interface 
 * communicates errors using exceptions instead of other methods. For example, while selecting
 * a desktop using the <code>RubatoBrokerUtility</code>, authenticate callbacks instead
 * take the form of the <code>RubatoPreSessionException</code> object.
 * 
 */
@SuppressWarnings("serial")
public class RubatoPreSessionException extends Exception {
	
	/**
	 * Error type for broker responses.
	 */
	public static final String TYPE_BROKER_RESPONSE = "broker response";
	
	/**
	 * Used when no other error type applies.
	 */
	public static final String TYPE_NONE = "none";
	
	/**
	 * Holds the bare text, while getMessage() from the superclass may carry a "type: " prefix.
	 */
	private final String type;
	private final String message;
	
	/**
	 * Initializes the exception.
	 * 
	 * @param errorMessage The error will contain an arbitrary, human-readable 
	 * 		explanation of the problem.
	 */
	public RubatoPreSessionException(final String errorMessage) {
		super(errorMessage);
		// With no type given, getErrorType() returns null.
		this.type = null;
		this.message = errorMessage;
	} 
	
	/**
	 * Initializes the exception using a special error type.
	 * @param errorType The type of error, typically one of the presession
	 * 		exception types as defined in this class (e.g., RubatoPreSessionException.TYPE_BROKER_RESPONSE).
	 * @param errorMessage The error will contain an arbitrary, human-readable 
	 * 		explanation of the problem.
	 */
	public RubatoPreSessionException(final String errorType, final String errorMessage) {
		// For example, type "broker response" with text "denied" gives getMessage() "broker
		// response: denied". A null type gives "null: denied".
		super(errorType + ": " + errorMessage);
		this.type = errorType;
		this.message = errorMessage;
	}
	
	/**
	 * @return If specified, this is a special error type of type 
	 * 		RubatoPreSessionException.TYPE_*, otherwise this is null.
	 */
	public String getErrorType() {
		return type;
	}
	
	/**
	 * @return If specified, to the human-readable explanation of the problem. 
	 * 		Otherwise, this value is empty or null.
	 */
	public String getErrorMessage() {
		return message;
	}
	
	/**
	 * (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		// super.toString() repeats the message, so the text appears twice.
		return "RubatoPresessionException [type=" + type + ", message=" + message
				+ ", toString()=" + super.toString() + "]";
	}
}
