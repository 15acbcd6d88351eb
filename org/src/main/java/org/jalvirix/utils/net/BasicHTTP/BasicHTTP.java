/*
 * Performs one GET download into an output stream, applying configured headers, timeouts, an
 * optional proxy with Basic credentials, and an optional byte range for resuming. download opens
 * the connection, reports failures before the answer as ConnectException, and wraps the answer in
 * an HTTPConnection kept in the connection field. It then checks the status against the allowed
 * codes and the resume rules and copies the body chunk by chunk while reporting to
 * DownloadProgress. Headers, allowed codes and proxy are instance state, so they stay in force for
 * later downloads on the same instance. Subclasses can change timeouts and the exception for a
 * disallowed code by overriding their methods.
 */
package org.jalvirix.utils.net.BasicHTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * GET requests over HttpURLConnection through a settable proxy.
 */
public class BasicHTTP {

    /**
     * The connection of the last answer; null until an answer arrived.
     */
    protected HTTPConnection                      connection;
    /**
     * Insertion order is kept, so headers are set on the connection in the order they were put;
     * putting an existing key replaces its value.
     */
    private final LinkedHashMap<String, String> requestHeaders       = new LinkedHashMap<String, String>();
    /**
     * With only 200 allowed, a resume is rejected by the allowed-code check, because that runs
     * before the range check; callers that resume must allow 206 as well.
     */
    private int[]                               allowedResponseCodes = new int[] { 200 };
    private HTTPProxy                           proxy                = HTTPProxy.NONE;

    public void putRequestHeader(String key, String value) {
        requestHeaders.put(key, value);
    }

    /**
     * The array is stored as given; calling with no codes allows none, so every answer except 416
     * fails as an invalid code.
     */
    public void setAllowedResponseCodes(int... codes) {
        allowedResponseCodes = codes;
    }

    public int getConnectTimeout() {
        return 15000;
    }

    public int getReadTimeout() {
        return 30000;
    }

    protected InvalidResponseCode createInvalidResponseCodeException() {
        return new InvalidResponseCode(connection);
    }

    public HTTPConnection getConnection() {
        return connection;
    }

    public HTTPProxy getProxy() {
        return proxy;
    }

    public void setProxy(HTTPProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * GETs url and writes the body to out. With resumeFrom > 0 it asks for "bytes=resumeFrom-"
     * and then needs 206. Throws BadRangeResponse for 416 or a full answer to a range request,
     * createInvalidResponseCodeException() for a code that is not allowed, and a ConnectException
     * when no connection could be made. maxSize is not used.
     */
    public void download(URL url, DownloadProgress progress, long maxSize, OutputStream out, long resumeFrom) throws IOException, InterruptedException {
        // Cleared first so that a failure before the answer leaves getConnection() returning null
        // rather than the previous download's connection.
        connection = null;
        final HttpURLConnection con = (HttpURLConnection) url.openConnection(toJavaProxy(proxy));
        con.setConnectTimeout(getConnectTimeout());
        con.setReadTimeout(getReadTimeout());
        for (Entry<String, String> e : requestHeaders.entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }
        // Credentials go only to HTTP proxies; a null password is sent as empty, e.g. user "u"
        // with no password encodes "u:".
        if (proxy.getType() == HTTPProxy.TYPE.HTTP && proxy.getUser() != null) {
            final String auth = proxy.getUser() + ":" + (proxy.getPass() == null ? "" : proxy.getPass());
            con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (resumeFrom > 0) {
            con.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        }
        try {
            con.connect();
        } catch (IOException e) {
            // every failure before the request is sent counts as "could not connect"
            if (e instanceof ConnectException) { throw e; }
            // initCause keeps the original exception attached; the cast is needed because
            // initCause returns Throwable.
            throw (ConnectException) new ConnectException(e.toString()).initCause(e);
        }
        // Building HTTPConnection reads the status line, so it waits for the answer; an
        // IOException here propagates as it is, not as ConnectException.
        connection = new HTTPConnection(con);
        final int code = connection.getResponseCode();
        // Tested before the allowed codes so that 416 always becomes BadRangeResponse, even when
        // 416 is not allowed.
        if (code == 416) { throw new BadRangeResponse(connection); }
        if (!isAllowed(code)) { throw createInvalidResponseCodeException(); }
        // E.g. resumeFrom 1000 answered with 200 would deliver the file from byte 0, so appending
        // it would duplicate data; it is rejected instead.
        if (resumeFrom > 0 && code != 206) { throw new BadRangeResponse(connection); }
        // -1 when the server sends no length; then no total is set and the completeness check
        // below is skipped.
        final long length = connection.getContentLength();
        if (length >= 0) {
            // The total includes the resumed part, e.g. resuming at 1000 with 4000 bytes left sets
            // 5000.
            progress.setTotal(resumeFrom + length);
        }
        progress.setLoaded(resumeFrom);
        final InputStream is = connection.getInputStream();
        try {
            final byte[] b = new byte[32 * 1024];
            long loaded = 0;
            int n;
            while ((n = is.read(b)) >= 0) {
                // Checked after each read and before writing, so the chunk just read is dropped;
                // Thread.interrupted clears the flag.
                if (Thread.interrupted()) { throw new InterruptedException(); }
                loaded += n;
                out.write(b, 0, n);
                progress.onBytesLoaded(b, n);
                progress.increaseLoaded(n);
            }
            // Only a body shorter than the announced length is caught, e.g. 3000/4000; the partial
            // data has already been written to out.
            if (length >= 0 && loaded < length) { throw new IOException("Incomplete download: " + loaded + "/" + length + " bytes from " + url); }
        } finally {
            // Closes the body on success, interruption or failure; out is left open for the
            // caller.
            is.close();
        }
    }

    private boolean isAllowed(int code) {
        for (int c : allowedResponseCodes) {
            if (c == code) { return true; }
        }
        return false;
    }

    /**
     * NONE and DIRECT both fall to the default and connect without a proxy; building
     * InetSocketAddress from a host name tries to resolve it.
     */
    private static Proxy toJavaProxy(HTTPProxy proxy) {
        switch (proxy.getType()) {
        case HTTP:
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        case SOCKS:
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        default:
            return Proxy.NO_PROXY;
        }
    }
}
