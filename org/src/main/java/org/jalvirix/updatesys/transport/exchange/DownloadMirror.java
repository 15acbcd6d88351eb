package org.jalvirix.updatesys.transport.exchange;

import java.net.URL;

/**
 * One download location. toString() is the wire form that DownloadUrlList.parse reads back.
 */
public class DownloadMirror {
    private final URL url;

    public DownloadMirror(final URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        return this.url.toExternalForm();
    }
}
