package org.jalvirix.updatesys.client;

/**
 * The repository is locked on the server (HTTP 423); try again later.
 */
public class ServerLockedException extends Exception {
    public ServerLockedException(final String message) {
        super(message);
    }

    public ServerLockedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
