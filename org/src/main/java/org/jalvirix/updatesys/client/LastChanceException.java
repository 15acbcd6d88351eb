package org.jalvirix.updatesys.client;

/**
 * The server asked for a last-chance fix; it has run, and the caller checks again.
 */
public class LastChanceException extends Exception {
    public LastChanceException(final String message) {
        super(message);
    }

    public LastChanceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
