package org.jalvirix.utils.net.BasicHTTP;

/**
 * The server did not serve the requested resume range (416, or a full answer instead of 206).
 */
public class BadRangeResponse extends BasicHTTPException {

    public BadRangeResponse(HTTPConnection connection) {
        super(connection, "Bad range response " + connection.getResponseCode());
    }
}
