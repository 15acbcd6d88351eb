package org.jalvirix.utils.net.BasicHTTP;

/**
 * The answer's code is not among the allowed ones. The message holds the code and, when read, the
 * body.
 */
public class InvalidResponseCode extends BasicHTTPException {

    public InvalidResponseCode(HTTPConnection connection) {
        this(connection, null);
    }

    public InvalidResponseCode(HTTPConnection connection, String body) {
        super(connection, "Invalid response code " + connection.getResponseCode() + " " + connection.getResponseMessage() + (body == null ? "" : ": " + body));
    }
}
