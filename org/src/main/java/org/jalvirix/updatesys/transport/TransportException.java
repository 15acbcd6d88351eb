package org.jalvirix.updatesys.transport;

import java.io.IOException;

/**
 * A request to the update server failed. It is an IOException, so the callers' IOException
 * handlers see it too.
 */
public class TransportException extends IOException {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
