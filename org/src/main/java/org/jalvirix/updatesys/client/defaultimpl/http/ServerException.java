package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The update server itself answered with an error (the answer carries the JCGI header). The cause
 * chain holds the InvalidResponseCode with the connection.
 */
public class ServerException extends TransportException {

    public ServerException(Exception cause) {
        super(cause);
    }
}
