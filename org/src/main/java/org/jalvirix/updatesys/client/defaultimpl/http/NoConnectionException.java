package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.IOException;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * No proxy (and no direct connection) reached the server.
 */
public class NoConnectionException extends TransportException {

    public NoConnectionException(String message) {
        super(message);
    }

    public NoConnectionException(String message, IOException cause) {
        super(message, cause);
    }
}
