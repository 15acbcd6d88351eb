/*
 * Runs HttpClientImpl.download against a local com.sun.net.httpserver server on a port the system
 * picks. Its single handler records each request's URI and Range header, so the tests can check
 * both the result and the exact requests sent. The handler serves 100000 seeded random bytes and
 * answers "bytes=N-" ranges with 206 or 416. It returns 503 on /busy and 500 with a JCGI header on
 * /jcgi. It answers 407 to requests with an absolute URI that lack the expected credentials.
 * Download results are compared with the SHA-256 hex of the whole content. The proxy tests replace
 * the client's proxy selector to control which proxies it offers.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HttpClientImpl against a local server that serves /file with Range support, /busy (503),
 * /jcgi (500 from the update server) and acts as an HTTP proxy asking for credentials.
 */
public class HttpClientImplTest {

    /**
     * The expected Proxy-Authorization value for user "u" and password "p"; the last test's
     * credentials have to produce exactly this header.
     */
    private static final String PROXY_AUTH = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));

    @TempDir
    File                        dir;
    private HttpServer          server;
    private final byte[]        content  = new byte[100000];
    /**
     * Synchronized because the server runs the handler on its own thread while the test thread
     * reads the list.
     */
    private final List<String>  requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpClientImpl client  = new HttpClientImpl(new ConsoleLogImpl());
    private final ProgressCallback progress = new ProgressCallback() {
        public void updateTotalBytes(long total) {
        }

        public void updateLoadedBytes(long loaded) {
        }
    };

    @BeforeEach
    void start() throws IOException {
        // A fixed seed makes the content the same on every run, so the hash comparisons are
        // repeatable.
        new Random(1).nextBytes(content);
        // Port 0 lets the system choose a free port; url() reads it back from the server.
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        final String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestURI() + " " + range);
        final String path = ex.getRequestURI().getPath();
        // A request sent through a proxy carries an absolute URI, so in this branch the server
        // acts as the proxy. Without the matching header it answers 407 with a Basic challenge and
        // sends no body.
        if (ex.getRequestURI().isAbsolute() && !PROXY_AUTH.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
            send(ex, 407, new byte[0], 0);
        } else if (path.equals("/busy")) {
            send(ex, 503, "busy".getBytes(), 0);
        } else if (path.equals("/jcgi")) {
            ex.getResponseHeaders().add("JCGI", "1");
            send(ex, 500, "failed".getBytes(), 0);
        } else if (range == null) {
            send(ex, 200, content, 0);
        } else {
            // Removing every non-digit turns "bytes=1000-" into 1000; only open-ended ranges are
            // handled.
            final int from = Integer.parseInt(range.replaceAll("\\D", ""));
            // A start at or past the end cannot be served, so it gets 416.
            if (from >= content.length) {
                send(ex, 416, new byte[0], 0);
            } else {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
                send(ex, 206, content, from);
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, int from) throws IOException {
        // For this server API a length of -1 means no body, while 0 would mean a chunked body, so
        // an empty body is sent as -1.
        ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
        final OutputStream os = ex.getResponseBody();
        os.write(body, from, body.length - from);
        os.close();
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /**
     * Binds a free port and closes it again, so the returned port most likely has no listener and
     * a connection to it is refused.
     */
    private static int closedPort() throws IOException {
        final ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @Test
    void resumedDownloadReturnsHashOfWholeFile() throws Exception {
        final File file = new File(dir, "f");
        // The file already holds the first 1000 bytes, so only a single ranged request from 1000
        // is expected, yet the returned hash covers the whole file.
        Files.write(file.toPath(), java.util.Arrays.copyOf(content, 1000));
        assertEquals(sha256(content), client.download(url("/file"), file, progress));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(Collections.singletonList("/file bytes=1000-"), requests);
    }

    @Test
    void rejectedRangeRestartsFromZero() throws Exception {
        final File file = new File(dir, "f");
        // The existing file is 5 bytes longer than the content. The range request therefore gets
        // 416, and the client should retry without Range and replace the file.
        Files.write(file.toPath(), new byte[content.length + 5]);
        assertEquals(sha256(content), client.download(url("/file"), file, progress));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("/file bytes=" + (content.length + 5) + "-", "/file null"), requests);
    }

    @Test
    void errorAnswersAreMapped() throws Exception {
        // A 503 should map to UpdateServerOfflineException. The 500 from /jcgi, sent with the JCGI
        // header, should map to a ServerException that wraps an InvalidResponseCode whose
        // connection still reports 500.
        assertThrows(UpdateServerOfflineException.class, () -> client.download(url("/busy"), new File(dir, "a"), progress));
        final ServerException e = assertThrows(ServerException.class, () -> client.download(url("/jcgi"), new File(dir, "b"), progress));
        assertEquals(500, Exceptions.getInstanceof(e, InvalidResponseCode.class).getConnection().getResponseCode());
    }

    @Test
    void unreachableServerEndsInNoConnection() throws Exception {
        // With system proxies suppressed, the direct connection is the only choice, and it is
        // refused.
        client.setProxySelector(new ProxySelectorImpl(client.getLogger()) {
            @Override
            protected void addProxyVoleList(URL url, Set<HTTPProxy> resultSet) {
                // no system proxies
            }
        });
        final URL url = new URL("http://127.0.0.1:" + closedPort() + "/file");
        assertThrows(NoConnectionException.class, () -> client.download(url, new File(dir, "f"), progress));
    }

    @Test
    void proxyWithCredentialsThatWorkedIsOfferedFirst() throws Exception {
        // The proxy is the test server itself. It can serve /file because, once the credentials
        // match, the handler goes on by path alone.
        final HTTPProxy proxy = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", server.getAddress().getPort(), null, null);
        final HTTPProxy withAuth = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", server.getAddress().getPort(), "u", "p");
        final List<String> authHeaders = new ArrayList<String>();
        client.setProxySelector(new ProxySelectorImpl(client.getLogger()) {
            @Override
            protected void addProxyVoleList(URL url, Set<HTTPProxy> resultSet) {
                resultSet.add(proxy);
            }

            @Override
            public HTTPProxy updateProxyAuth(int attempt, HTTPProxy usedProxy, List<String> headers, URL url) {
                authHeaders.addAll(headers);
                return attempt == 1 ? withAuth : null;
            }
        });
        // the direct connection fails, the proxy answers 407, then serves with the credentials
        final URL url = new URL("http://127.0.0.1:" + closedPort() + "/file");
        // Before any download, the direct connection is offered first and the proxy second.
        assertEquals(List.of(HTTPProxy.NONE, proxy), client.getProxySelector().getProxies(url));
        assertEquals(sha256(content), client.download(url, new File(dir, "f"), progress));
        assertEquals(List.of("Basic realm=\"test\""), authHeaders);
        // After the success, the proxy with credentials moves to the front, so later downloads try
        // it first.
        assertEquals(withAuth, client.getProxySelector().getProxies(url).get(0));
    }
}
