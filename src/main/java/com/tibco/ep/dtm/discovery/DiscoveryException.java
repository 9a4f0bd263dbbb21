package com.tibco.ep.dtm.discovery;

/**
 * Signals a failure in service discovery or publishing.
 */
public class DiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with the given message.
     *
     * @param message The message.
     */
    public DiscoveryException(String message) {
        super(message);
    }

    /**
     * Constructs an exception with the given cause.
     *
     * @param cause The cause.
     */
    public DiscoveryException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an exception with the given message and cause.
     *
     * @param message The message.
     * @param cause   The cause.
     */
    public DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
