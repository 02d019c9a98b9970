/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of its own.
 */
package com.drarovex.pcoip.broker.client;

@SuppressWarnings("serial")
public class PCoIPBrokerClientException extends Exception {
    public PCoIPBrokerClientException() {
        super();
    }

    public PCoIPBrokerClientException(String message) {
        super(message);
    }

    public PCoIPBrokerClientException(Throwable cause) {
        super(cause);
    }

    public PCoIPBrokerClientException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
