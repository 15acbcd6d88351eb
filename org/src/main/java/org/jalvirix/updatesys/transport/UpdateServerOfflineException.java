package org.jalvirix.updatesys.transport;

/**
 * The update server could not be reached or answered 404, 502, 503 or 504 without being the
 * update server itself.
 */
public class UpdateServerOfflineException extends TransportException {

    public UpdateServerOfflineException(Exception cause) {
        super(cause);
    }
}
