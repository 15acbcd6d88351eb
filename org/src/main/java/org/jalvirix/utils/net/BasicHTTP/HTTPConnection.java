package org.jalvirix.utils.net.BasicHTTP;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map.Entry;

/**
 * A connection whose answer has arrived: wraps the HttpURLConnection and keeps its response code
 * and message.
 */
public class HTTPConnection {

    private final HttpURLConnection con;
    private final int               responseCode;
    private final String            responseMessage;

    public HTTPConnection(HttpURLConnection con) throws IOException {
        this.con = con;
        responseCode = con.getResponseCode();
        final String msg = con.getResponseMessage();
        // HttpConnectionImplNullpointer compares with this literal by identity; it marks a status
        // line that could not be read, not an answer with an empty reason phrase
        responseMessage = msg == null && responseCode < 0 ? "unknown HTTP response" : msg;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getHeaderField(String key) {
        return con.getHeaderField(key);
    }

    /**
     * @return all values of the header key (any case), or null if it is absent
     */
    public List<String> getHeaderFields(String key) {
        for (Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
            if (key.equalsIgnoreCase(e.getKey())) { return e.getValue(); }
        }
        return null;
    }

    /**
     * The body; for codes from 400 on the error body, which may be null.
     */
    public InputStream getInputStream() throws IOException {
        return responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
    }

    public long getContentLength() {
        return con.getContentLengthLong();
    }
}
