package stub.updateserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.ServerResponse;
import org.jalvirix.updatesys.transport.exchange.Up2DateResponse;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.encoding.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the product's update server (which is not available): a small local server on
 * 127.0.0.1 that answers status and track requests and serves packages built from a folder.
 *
 * <pre>
 * UpdateServer &lt;repositoryRoot&gt; &lt;port&gt;   (port 0 = any free port)
 * </pre>
 *
 * Repository: &lt;root&gt;/&lt;appId&gt;/&lt;revision&gt;/files, the highest number is the newest.
 * &lt;root&gt;/&lt;appId&gt;/locked gives 423, &lt;root&gt;/&lt;appId&gt;/lastchance.txt names classes
 * that are each answered once per uid. A package is built in the background (WAIT, then URL); a
 * file .broken in the newest revision makes the build fail (ERROR). Track data is appended to
 * &lt;root&gt;/track.log. The RSA key pair is kept in &lt;root&gt;/server.key (PKCS8 and X.509,
 * Base64, one per line).
 */
public class UpdateServer {
    private static final Pattern                        RANGE     = Pattern.compile("bytes=(\\d+)-");

    private final File                                  root;
    private final int                                   port;
    private final PrivateKey                            privateKey;
    private final String                                publicKey;
    private final List<String>                          requests  = new ArrayList<String>();
    private final Map<String, CompletableFuture<File>>  packages  = new HashMap<String, CompletableFuture<File>>();
    private final Set<String>                           lastChanceServed = new HashSet<String>();
    private HttpServer                                  server;
    private ExecutorService                             executor;

    public UpdateServer(final File root, final int port) throws IOException, GeneralSecurityException {
        this.root = root;
        this.port = port;
        final File keyFile = new File(root, "server.key");
        if (!keyFile.isFile()) {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            final KeyPair pair = gen.generateKeyPair();
            root.mkdirs();
            Files.write(keyFile.toPath(), (Base64.encodeToString(pair.getPrivate().getEncoded(), false) + "\n" + Base64.encodeToString(pair.getPublic().getEncoded(), false) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        final List<String> lines = Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8);
        final KeyFactory factory = KeyFactory.getInstance("RSA");
        this.privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(lines.get(0).trim())));
        this.publicKey = lines.get(1).trim();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: UpdateServer <repositoryRoot> <port>");
            System.exit(2);
        }
        final UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Update server: " + server.getBaseUrl());
        System.out.println("Public key: " + server.getPublicKeyBase64());
    }

    public void start() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", this.port), 0);
        this.executor = Executors.newCachedThreadPool();
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/jcgi/";
    }

    public String getPublicKeyBase64() {
        return this.publicKey;
    }

    public List<String> getRequests() {
        synchronized (this.requests) {
            return new ArrayList<String>(this.requests);
        }
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getRawPath();
        final String query = ex.getRequestURI().getRawQuery();
        final String request = query == null ? path : path + "?" + query;
        synchronized (this.requests) {
            this.requests.add(request);
        }
        System.out.println("Request: " + request);
        ex.getResponseHeaders().add("JCGI", "1");
        try {
            final Map<String, String> params = new HashMap<String, String>();
            if (query != null) {
                for (final String pair : query.split("&")) {
                    final int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            if (path.equals("/jcgi/status")) {
                this.status(ex, params.get("app"), params.containsKey("rev") ? Integer.parseInt(params.get("rev")) : -1, params.get("uid"));
            } else if (path.equals("/jcgi/track")) {
                synchronized (this) {
                    try (Writer w = new FileWriter(new File(this.root, "track.log"), StandardCharsets.UTF_8, true)) {
                        w.write(params.get("data").replaceAll("[\r\n]+", " ") + "\n");
                    }
                }
                this.send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/jcgi/download/")) {
                this.download(ex, path.substring("/jcgi/download/".length()));
            } else {
                this.send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            this.send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void status(final HttpExchange ex, final String app, final int rev, final String uid) throws Exception {
        final File appFolder = new File(this.root, app);
        if (new File(appFolder, "locked").exists()) {
            this.send(ex, 423, "Locked".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final File lastChance = new File(appFolder, "lastchance.txt");
        if (lastChance.isFile()) {
            for (final String line : Files.readAllLines(lastChance.toPath(), StandardCharsets.UTF_8)) {
                final String className = line.trim();
                if (className.length() > 0 && this.markLastChance(uid + "\n" + className)) {
                    this.send(ex, 200, response(ResponseStatus.LASTCHANCE, className).getBytes());
                    return;
                }
            }
        }
        int newest = -1;
        final String[] names = appFolder.list();
        for (final String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+") && new File(appFolder, name).isDirectory()) {
                newest = Math.max(newest, Integer.parseInt(name));
            }
        }
        if (newest < 0) {
            this.send(ex, 200, response(ResponseStatus.ERROR).getBytes());
        } else if (rev >= newest) {
            this.send(ex, 200, new Up2DateResponse(newest).getBytes());
        } else {
            final String key = app + "/" + rev + "_" + newest;
            final int dest = newest;
            CompletableFuture<File> future;
            synchronized (this.packages) {
                future = this.packages.get(key);
                if (future == null) {
                    this.packages.put(key, CompletableFuture.supplyAsync(() -> {
                        try {
                            return this.build(appFolder, rev, dest, new File(appFolder, "packages/" + rev + "_" + dest + ".zip"));
                        } catch (final Exception e) {
                            e.printStackTrace();
                            throw new CompletionException(e);
                        }
                    }));
                } else if (future.isCompletedExceptionally()) {
                    // answered once; a later request builds again
                    this.packages.remove(key);
                }
            }
            if (future == null || !future.isDone()) {
                this.send(ex, 200, new WaitResponse(newest, 500, -1).getBytes());
            } else if (future.isCompletedExceptionally()) {
                this.send(ex, 200, response(ResponseStatus.ERROR).getBytes());
            } else {
                final File zip = future.join();
                final DownloadUrlList urls = new DownloadUrlList();
                urls.add(new DownloadMirror(new URL(this.getBaseUrl() + "download/" + key + ".zip")));
                this.send(ex, 200, new PackageResponse(newest, Hash.getSHA256(zip), zip.length(), this.contentSize(appFolder, newest), false, urls).getBytes());
            }
        }
    }

    private boolean markLastChance(final String key) {
        synchronized (this.lastChanceServed) {
            return this.lastChanceServed.add(key);
        }
    }

    private static ServerResponse response(final ResponseStatus status, final Object... fields) {
        return new ServerResponse(status) {
            @Override
            public Object[] getFields() {
                return fields;
            }
        };
    }

    private long contentSize(final File appFolder, final int revision) {
        long size = 0;
        for (final Map.Entry<String, File> es : list(new File(appFolder, String.valueOf(revision))).entrySet()) {
            size += es.getValue().isFile() ? es.getValue().length() : 0;
        }
        return size;
    }

    /**
     * Every file and folder below dir, by '/' relative path, parents before children.
     */
    private static Map<String, File> list(final File dir) {
        final Map<String, File> ret = new LinkedHashMap<String, File>();
        list(dir, "", ret);
        return ret;
    }

    private static void list(final File dir, final String prefix, final Map<String, File> ret) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (final File f : files) {
            ret.put(prefix + f.getName(), f);
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", ret);
            }
        }
    }

    private File build(final File appFolder, final int from, final int dest, final File zip) throws Exception {
        final File destFolder = new File(appFolder, String.valueOf(dest));
        if (new File(destFolder, ".broken").exists()) {
            throw new IOException("Package build failed: " + destFolder + " is marked .broken");
        }
        final Map<String, File> newFiles = list(destFolder);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final Map.Entry<String, File> es : newFiles.entrySet()) {
                final String rel = es.getKey();
                if (es.getValue().isDirectory()) {
                    zos.putNextEntry(new ZipEntry(rel + "/"));
                } else {
                    zos.putNextEntry(new ZipEntry(rel));
                    try (InputStream is = new FileInputStream(es.getValue())) {
                        is.transferTo(zos);
                    }
                }
                zos.putNextEntry(new ZipEntry(rel + ".updateSignature"));
                zos.write(new UpdateSignature(es.getValue(), dest, rel).create(this.privateKey));
            }
            for (final Map.Entry<String, File> es : list(new File(appFolder, String.valueOf(from))).entrySet()) {
                if (!newFiles.containsKey(es.getKey())) {
                    zos.putNextEntry(new ZipEntry(es.getKey() + ".removeSignature"));
                    zos.write(new RemovedFile(es.getValue().isFile(), dest, es.getKey()).create(this.privateKey));
                }
            }
        }
        return zip;
    }

    private void download(final HttpExchange ex, final String name) throws IOException {
        final CompletableFuture<File> future;
        synchronized (this.packages) {
            future = name.endsWith(".zip") ? this.packages.get(name.substring(0, name.length() - 4)) : null;
        }
        if (future == null || !future.isDone() || future.isCompletedExceptionally()) {
            this.send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final File zip = future.join();
        final long size = zip.length();
        long start = 0;
        final String range = ex.getRequestHeaders().getFirst("Range");
        final Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        final boolean partial = m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (start >= size) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + size);
                this.send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().add("Content-Type", "application/zip");
        ex.sendResponseHeaders(partial ? 206 : 200, size - start);
        try (InputStream is = new FileInputStream(zip); OutputStream os = ex.getResponseBody()) {
            is.skipNBytes(start);
            is.transferTo(os);
        }
    }

    private void send(final HttpExchange ex, final int code, final byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
