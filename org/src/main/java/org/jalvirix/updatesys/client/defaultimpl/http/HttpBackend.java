/*
 * Sets up the HTTP backend of HttpClientImpl. Each instance presets no-cache and accept headers
 * and a process-wide user agent, and accepts only 200 and 206 as success. Timeouts come from the
 * owning client's settings with a 5000 ms floor. When a response code is rejected, the backend
 * tries to attach the response body to the exception.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.IOException;
import java.io.InputStream;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTP;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;

public class HttpBackend extends BasicHTTP {
    private static String USER_AGENT = null;

    public static String getGlobalUserAgent() {
        // An unset or empty global agent falls back to a default built from the application name;
        // the header is fixed in the constructor, so setGlobalUserAgent affects only instances
        // created afterwards.
        if (StringUtils.isEmpty(USER_AGENT)) { return "AppWork.org/" + Application.getApplication(); }
        return USER_AGENT;
    }

    public static void setGlobalUserAgent(String userAgent) {
        USER_AGENT = userAgent;
    }

    private final HttpClientImpl client;

    public HttpBackend(final HttpClientImpl httpClientImpl) {
        client = httpClientImpl;
        this.putRequestHeader("User-Agent", getGlobalUserAgent());
        this.putRequestHeader("Cache-Control", "no-cache, no-store");
        this.putRequestHeader("Pragma", "no-cache");
        this.putRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        this.putRequestHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
        this.setAllowedResponseCodes(200, 206);
    }

    @Override
    public int getConnectTimeout() {

        // Settings below 5000 ms are raised to it: 2000 gives 5000, while 8000 stays 8000.
        return Math.max(5000, client.getSettings().getConnectTimeout());
    }

    @Override
    public int getReadTimeout() {
        return Math.max(5000, client.getSettings().getReadTimeout());
    }

    @Override
    protected InvalidResponseCode createInvalidResponseCodeException() {
        InputStream is = null;
        try {
            // If reading the body fails, the exception is dropped, the stream is closed, and an
            // InvalidResponseCode without a body is returned instead.
            String str = IO.readInputStreamToString(is = connection.getInputStream());
            return new InvalidResponseCode(connection, str);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new InvalidResponseCode(connection);
    }
}
