/*
 * Round-trip tests for the PackageResponse and WaitResponse wire text. Each response is rendered
 * to UTF-8 and split into lines with Regex.getLines, then parsed by the line constructor and
 * rendered again, and both texts must match.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.jalvirix.utils.Regex;
import org.junit.jupiter.api.Test;

public class ExchangeResponseTest {

    private static String wire(final ServerResponse response) throws Exception {
        return new String(response.getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void packageResponseRoundTripsWithAndWithoutChangelog() throws Exception {
        // The empty middle entry is expected to be dropped, which leaves two URLs.
        final DownloadUrlList urls = DownloadUrlList.parse(new String[] { "http://127.0.0.1:1/a.zip", "", "http://127.0.0.1:1/b.zip" });
        final PackageResponse plain = new PackageResponse(7, "abc", 100, 250, false, urls);
        // Fields are joined by CRLF with no line break at the end. The false flag is written as 0,
        // and the URLs follow one per line.
        assertEquals("URL\r\n7\r\nabc\r\n100\r\n250\r\n0\r\nhttp://127.0.0.1:1/a.zip\r\nhttp://127.0.0.1:1/b.zip", wire(plain));
        PackageResponse read = new PackageResponse(Regex.getLines(wire(plain)));
        assertEquals(wire(plain), wire(read));
        assertNull(read.getChangeLogUrls());

        final PackageResponse withLog = new PackageResponse(8, "def", 1, 2, true, urls);
        withLog.setChangeLog("clh", 10, 20, DownloadUrlList.parse(new String[] { "http://127.0.0.1:1/cl" }));
        read = new PackageResponse(Regex.getLines(wire(withLog)));
        assertEquals(wire(withLog), wire(read));
        // The sixth line holds 0 in the plain response. Here it is expected to carry the
        // setChangeLog arguments joined by semicolons.
        assertEquals("clh;10;20;http://127.0.0.1:1/cl", Regex.getLines(wire(read))[5]);
        assertEquals(2, read.getUrls().size());
    }

    @Test
    public void waitResponseRoundTripsWithAndWithoutChangelog() throws Exception {
        final WaitResponse plain = new WaitResponse(3, 2000, 9000);
        assertEquals("WAIT\r\n3\r\n2000\r\n9000", wire(plain));
        // A wait response parsed from text without changelog fields has a null changelog hash.
        assertNull(new WaitResponse(Regex.getLines(wire(plain))).getChangeLogHash());

        final WaitResponse withLog = new WaitResponse(4, 1000, 5000);
        withLog.setChangeLog("h", 5, 6, DownloadUrlList.parse(new String[] { "http://127.0.0.1:1/c1", "http://127.0.0.1:1/c2" }));
        final WaitResponse read = new WaitResponse(Regex.getLines(wire(withLog)));
        assertEquals(wire(withLog), wire(read));
        assertEquals(-1, read.getEta());
        assertEquals(2, read.getChangeLogUrls().size());
    }
}
