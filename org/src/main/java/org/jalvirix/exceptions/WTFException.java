package org.jalvirix.exceptions;

/**
 * Thrown where something happened that should never happen.
 */
public class WTFException extends RuntimeException {

    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }
}
