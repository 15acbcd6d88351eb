/*
 * List of download mirrors, built by parse from the string entries the server sends.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadUrlList extends ArrayList<DownloadMirror> {

    public DownloadUrlList() {
    }

    /**
     * One mirror per non-empty entry; a null array gives an empty list.
     */
    public static DownloadUrlList parse(final String[] entries) throws MalformedURLException {
        final DownloadUrlList ret = new DownloadUrlList();
        if (entries != null) {
            for (final String entry : entries) {
                if (entry != null && entry.trim().length() > 0) {
                    // Each entry is trimmed before its URL is built, so ["  u  ", "", null] with a
                    // valid URL u gives one mirror. A single malformed entry makes the whole parse
                    // throw MalformedURLException.
                    ret.add(new DownloadMirror(new URL(entry.trim())));
                }
            }
        }
        return ret;
    }
}
