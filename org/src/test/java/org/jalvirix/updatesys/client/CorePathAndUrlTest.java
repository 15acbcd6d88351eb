/*
 * Builds an UpdateClient from a setup.json in a temp folder. Its working directory is tmp/work,
 * and its single update server is a local address on port 1. replacerRoundTrip checks that
 * toRelPath and fromRelPath undo each other for replacer keys and for plain paths under the
 * working directory. The URL tests pass Probe to UrlFactoryImpl, which turns its getters into
 * query parameters. They check how values are encoded, that getters without the suffix are left
 * out, and how added URL modifiers are chained.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.transport.DataExchange;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DefaultPathBuilder's relative paths and UrlFactoryImpl's URLs.
 */
public class CorePathAndUrlTest {
    @TempDir
    File         tmp;
    UpdateClient client;

    public enum Channel {
        BETA
    }

    /**
     * Each getter ending in UrlParameter is expected to become a query parameter named after the
     * rest of the getter's name, starting with a lower-case letter. getOther lacks the suffix and
     * getEmptyUrlParameter returns null, so neither should appear.
     */
    public static class Probe extends DataExchange<String> {
        public String getNameUrlParameter() {
            return "a b&c";
        }

        public Channel getChannelUrlParameter() {
            return Channel.BETA;
        }

        public int[] getListUrlParameter() {
            return new int[] { 1, 2 };
        }

        public String getEmptyUrlParameter() {
            return null;
        }

        public String getOther() {
            return "x";
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        final File setup = new File(tmp, "setup.json");
        Files.write(setup.toPath(), ("{\"workingDirectory\":\"" + new File(tmp, "work").getAbsolutePath() + "\",\"updateServers\":[\"http://127.0.0.1:1/jcgi\"],\"applicationIdentifier\":\"app\"}").getBytes(StandardCharsets.UTF_8));
        client = new UpdateClient(JsonConfig.create(setup, Setup.class), new DefaultImplBuilder());
        client.getPathBuilder().setRoot(tmp);
    }

    @Test
    void replacerRoundTrip() {
        final File data = new File(tmp, "data");
        final File deep = new File(data, "deep");
        final DefaultPathBuilder pb = new DefaultPathBuilder() {
            {
                // The value of .%Data is a prefix of the value of .%DataDeep, so a file in
                // data/deep matches both; the first case checks that the deeper one is chosen.
                addReplacer(".%Data", data.getAbsolutePath());
                addReplacer(".%DataDeep", deep.getAbsolutePath());
                // the Windows Program Files keys: two keys, one value
                addReplacer(".%ProgramFiles", new File(tmp, "pf").getAbsolutePath());
                // Both keys map to one value; fromRelPath has to accept either, which the spaced
                // key is used to check below.
                addReplacer(".%Program Files", new File(tmp, "pf").getAbsolutePath());
            }
        };
        // the longest value wins in toRelPath, the longest key in fromRelPath
        final String[][] cases = { { ".%DataDeep/x.txt", new File(deep, "x.txt").getPath() }, { ".%Data/a/b.txt", new File(data, "a/b.txt").getPath() }, { "w/c.txt", new File(tmp, "work/w/c.txt").getPath() } };
        // Each case is checked both ways, file to relative path and back to the same file; a path
        // under no replacer comes out relative to the working directory.
        for (final String[] c : cases) {
            assertEquals(c[0], pb.toRelPath(client, new File(c[1])));
            assertEquals(new File(c[1]), pb.fromRelPath(client, c[0]));
        }
        // Backslash separators in a relative path are accepted on input.
        assertEquals(new File(data, "a/b.txt"), pb.fromRelPath(client, ".%Data\\a\\b.txt"));
        assertEquals(new File(tmp, "pf/x.txt"), pb.fromRelPath(client, ".%Program Files/x.txt"));
        // An unknown replacer key raises WTFException instead of being read as a plain folder
        // name.
        assertThrows(WTFException.class, () -> pb.fromRelPath(client, ".%Nope/x.txt"));
    }

    @Test
    void reflectedUrlParameters() throws Exception {
        // the endpoint is named after the first class without '$': here DataExchange
        final String url = new UrlFactoryImpl(client).createUrl(new Probe() {
        }).toString();
        // After the server base come the endpoint and rt=NORMAL, and then the application
        // identifier from setup.json.
        assertTrue(url.startsWith("http://127.0.0.1:1/jcgi/dataexchange?rt=NORMAL&"), url);
        assertTrue(url.contains("&app=app&"), url);
        // Values are form-encoded, so a space becomes '+' and '&' becomes %26; the int array is
        // written as "[1,2]" and then encoded.
        assertTrue(url.contains("&name=a+b%26c"), url);
        assertTrue(url.contains("&channel=BETA"), url);
        assertTrue(url.contains("&list=%5B1%2C2%5D"), url);
        // A null value and a getter without the suffix both produce no parameter.
        assertFalse(url.contains("empty=") || url.contains("other="), url);
    }

    @Test
    void modifiersRunInOrderAndBadResultsAreSkipped() throws Exception {
        final UrlFactoryImpl factory = new UrlFactoryImpl(client);
        // Modifiers are expected to run in the order they were added, each getting the previous
        // result. One that throws and one that returns a string that is not a URL should both be
        // skipped, passing the earlier string on.
        factory.addModifier(u -> u.replace("/dataexchange?", "/p2?"));
        factory.addModifier(u -> {
            throw new Exception("skipped");
        });
        factory.addModifier(u -> "not a url");
        factory.addModifier(u -> u + "&m=1");
        final String url = factory.createUrl(new Probe()).toString();
        // Both the first and the last modifier took effect, so the two failing ones in between did
        // not break the chain.
        assertTrue(url.contains("/jcgi/p2?") && url.endsWith("&m=1"), url);
    }
}
