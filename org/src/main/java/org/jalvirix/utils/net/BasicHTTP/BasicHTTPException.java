/*
 * IOException subclass for answers that were received but rejected, keeping the HTTPConnection so
 * handlers can read its code, headers or body.
 */
package org.jalvirix.utils.net.BasicHTTP;

import java.io.IOException;

/**
 * The server answered, but not as expected.
 */
public class BasicHTTPException extends IOException {

    private final HTTPConnection connection;

    public BasicHTTPException(HTTPConnection connection, String message) {
        super(message);
        this.connection = connection;
    }

    public HTTPConnection getConnection() {
        return connection;
    }
}
