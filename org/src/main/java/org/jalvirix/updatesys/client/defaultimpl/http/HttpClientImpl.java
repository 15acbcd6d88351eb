/*
 * download walks the selector's proxy list and hands each proxy to downloadWithAuth, which retries
 * the same proxy after a 407 with the credentials the selector returns and reports success back to
 * it. downloadToFile does the transfer into the target file, resuming from its current length and
 * hashing the old and new bytes together. After each failure, checkTryNextProxyOrGiveUp decides
 * whether the next proxy is tried or the error ends the call. The first IOException is kept, so
 * the error raised at the end reports the earliest cause. One HttpBackend is made per download and
 * its proxy is set again before every attempt; download is synchronized, so calls on one instance
 * run one at a time.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.DoNOTTryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Downloads through HttpBackend, trying the proxy selector's proxies in turn.
 */
public class HttpClientImpl implements HttpClientInterface {

    /**
     * Constant connect (10000) and read (30000) timeouts; the settings field is final, so other
     * values need a subclass overriding these getters or getSettings.
     */
    public static class Settings {
        public int getConnectTimeout() {
            return 10000;
        }

        public int getReadTimeout() {
            return 30000;
        }
    }

    private final LogInterface     logger;
    private final Settings         settings = new Settings();
    /**
     * Starts as a ProxySelectorImpl using the same logger; setProxySelector replaces it.
     */
    private ProxySelectorInterface proxySelector;

    public HttpClientImpl(LogInterface logger) {
        this.logger = logger;
        proxySelector = new ProxySelectorImpl(logger);
    }

    public LogInterface getLogger() {
        return logger;
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }

    public void setProxySelector(ProxySelectorInterface proxySelector) {
        this.proxySelector = proxySelector;
    }

    /**
     * Hook for subclasses; download calls it once per call, and every proxy attempt in that call
     * shares the one backend.
     */
    protected HttpBackend createHTTPBackend() {
        return new HttpBackend(this);
    }

    /**
     * Tries the selector's proxies; when none connected, those onNoConnection gives until it
     * gives null. A 407 asks updateProxyAuth for credentials. Answers of the update server (JCGI
     * header) become ServerException; other failures, such as 404, 502, 503 or 504 from a server
     * or proxy, UpdateServerOfflineException.
     */
    @Override
    public synchronized String download(URL url, File file, ProgressCallback progress) throws TransportException, InterruptedException, ProxySelectorException {
        // Read once, so the proxy list, onNoConnection and the onSuccess after a ServerException
        // all go to the same selector.
        final ProxySelectorInterface selector = getProxySelector();
        final List<HTTPProxy> proxies = selector.getProxies(url);
        final Iterator<HTTPProxy> it = proxies.iterator();
        final HttpBackend backend = createHTTPBackend();
        // Never replaced after it is set: it decides whether onNoConnection may be asked and is
        // what is thrown at the end, so errors from later proxies only reach the log.
        IOException first = null;
        try {
            while (true) {
                // Once the list is used up, proxy stays null and the selector is asked for one
                // more.
                HTTPProxy proxy = it.hasNext() ? it.next() : null;
                if (proxy == null) {
                    // only a failed connect asks for another proxy
                    if (first != null && !couldNotConnectToTheServer(first)) {
                        // e.g. the first attempt got a 404 without a JCGI header and the rest also
                        // failed: the loop ends and that 404 is thrown without asking
                        // onNoConnection.
                        break;
                    }
                    // A proxy from onNoConnection is tried like a listed one; the iterator stays
                    // empty, so each further failed connect comes back here, and the loop ends
                    // only on success, a null answer, a break or an exception. With an empty list
                    // and asking disabled, the first pass throws here at once.
                    if ((proxy = selector.onNoConnection(proxies, url)) == null) { throw new NoConnectionException("Could not connect to " + url); }
                }
                try {
                    return downloadWithAuth(url, backend, proxy, file, progress);
                } catch (IOException e) {
                    // backend.getProxy() gives the proxy last set, which after a 407 retry is the
                    // one updateProxyAuth returned rather than the listed one.
                    getLogger().info("Download of " + url + " through " + backend.getProxy() + " failed: " + e);
                    if (first == null) {
                        first = e;
                    }
                    try {
                        // A normal return falls through to the next pass of the loop, which takes
                        // the next proxy.
                        checkTryNextProxyOrGiveUp(e);
                    } catch (DoNOTTryNextGatewayOrProxyException e2) {
                        break;
                    } catch (TryNextGatewayOrProxyException e2) {
                        continue;
                    } catch (TransportException e2) {
                        if (e2 instanceof ServerException) {
                            // The update server answered through this proxy, so the selector
                            // counts the proxy as working even though the request failed.
                            selector.onSuccess(url, backend.getProxy());
                        }
                        throw e2;
                    }
                }
            }
            // first is never null here, since both breaks happen only after a failure was stored.
            // A 407 that updateProxyAuth could not clear ends as NoConnectionException instead of
            // UpdateServerOfflineException.
            if (isProxyAuthRequired(first, backend)) { throw new NoConnectionException("Proxy Auth failed", first); }
            throw first;
        } catch (IOException e) {
            // answers of the update server were thrown as ServerException by
            // checkTryNextProxyOrGiveUp; any other failure means the server is offline
            if (e instanceof TransportException) { throw (TransportException) e; }
            // e.g. a 502 from a proxy without a JCGI header, stored as the first failure, leaves
            // here as UpdateServerOfflineException; NoConnectionException and ServerException
            // leave unchanged through the line above.
            throw new UpdateServerOfflineException(e);
        }
    }

    /**
     * One attempt through proxy; on 407 again with the credentials updateProxyAuth gives.
     */
    private String downloadWithAuth(URL url, HttpBackend backend, HTTPProxy proxy, File file, ProgressCallback progress) throws IOException, InterruptedException, ProxySelectorException {
        // Counts credential requests for this proxy; the first 407 passes 1 to updateProxyAuth.
        int attempt = 0;
        while (true) {
            try {
                // Set inside the loop so that a retry uses the proxy updateProxyAuth returned.
                backend.setProxy(proxy);
                final String ret = downloadToFile(backend, url, file, progress);
                // Reached only once the file is complete; proxy may be the one carrying new
                // credentials, and that is what the selector records.
                getProxySelector().onSuccess(url, proxy);
                return ret;
            } catch (IOException e) {
                // Thread.interrupted also clears the flag; an interrupt seen after a failure ends
                // the call instead of leading to a credential request.
                if (Thread.interrupted()) { throw new InterruptedException(); }
                if (!isProxyAuthRequired(e, backend)) { throw e; }
                final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
                // irc is non-null because isProxyAuthRequired just found it; every
                // proxy-authenticate header value goes to the selector.
                final HTTPProxy next = getProxySelector().updateProxyAuth(++attempt, proxy, irc.getConnection().getHeaderFields("proxy-authenticate"), url);
                // With no new proxy, the 407 reaches download, which moves on to the next proxy in
                // the list.
                if (next == null) { throw e; }
                proxy = next;
            }
        }
    }

    /**
     * Appends to file from its current length and returns the SHA-256 hex of the whole file. A
     * rejected range deletes the file and loads it again from the start. progress may be null.
     */
    private String downloadToFile(HttpBackend backend, URL url, File file, final ProgressCallback progress) throws IOException, InterruptedException {
        // Bytes already on disk from an earlier run, e.g. 4096: they are hashed first, and
        // backend.download gets the same value as its start offset.
        final long resume = file.length();
        final MessageDigest md;
        final FileOutputStream out;
        try {
            md = MessageDigest.getInstance("SHA-256");
            if (resume > 0) {
                Hash.update(md, file);
            }
            // Append mode, so new bytes follow the ones already hashed.
            out = new FileOutputStream(file, true);
        } catch (Exception e) {
            // the local file failed, not the connection: no other proxy helps
            throw new TransportException(e);
        }
        try {
            try {
                // Passes totals and counts on to progress, and onBytesLoaded feeds the bytes it is
                // given into md, so the hash is built without reading the file again.
                backend.download(url, new DownloadProgress() {
                    public void setTotal(long total) {
                        super.setTotal(total);
                        if (progress != null) {
                            progress.updateTotalBytes(total);
                        }
                    }

                    public void setLoaded(long loaded) {
                        super.setLoaded(loaded);
                        if (progress != null) {
                            progress.updateLoadedBytes(loaded);
                        }
                    }

                    public void increaseLoaded(long increase) {
                        super.increaseLoaded(increase);
                        if (progress != null) {
                            // Passes the running total rather than the increase, so progress gets
                            // absolute counts from all three callbacks.
                            progress.updateLoadedBytes(getLoaded());
                        }
                    }

                    public void onBytesLoaded(byte[] b, int len) {
                        md.update(b, 0, len);
                    }
                }, -1, out, resume);
            } finally {
                // Closed before a BadRangeResponse is handled, so the file can be deleted and
                // opened again by the recursive call.
                out.close();
            }
        } catch (BadRangeResponse e) {
            // Retried only when a partial file existed and could be deleted; the nested call sees
            // length 0, hashes nothing and starts over, and a second BadRangeResponse there is
            // thrown, so this recurses at most once.
            if (resume > 0 && file.delete()) { return downloadToFile(backend, url, file, progress); }
            throw e;
        }
        // The digest covers the earlier bytes and the new ones, so it is the hash of the whole
        // file.
        return HexFormatter.byteArrayToHex(md.digest());
    }

    /**
     * Returns normally when the next proxy should be tried. Throws the TransportException itself,
     * or a ServerException when the update server answered: another proxy gets the same answer.
     */
    protected void checkTryNextProxyOrGiveUp(IOException e) throws TransportException {
        // NoConnectionException and the local file errors from downloadToFile end the proxy loop
        // at once.
        if (e instanceof TransportException) { throw (TransportException) e; }
        final BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
        // e.g. a 404 carrying a JCGI header ends the loop as ServerException; the same 404 without
        // that header lets the next proxy be tried.
        if (bhe != null && bhe.getConnection().getHeaderField("JCGI") != null) { throw new ServerException(e); }
    }

    /**
     * True when no connection was made (BasicHTTP reports every failure before the request as
     * ConnectException).
     */
    protected boolean couldNotConnectToTheServer(Exception e) {
        // Decides in download whether a used-up proxy list may still ask onNoConnection.
        return Exceptions.getInstanceof(e, ConnectException.class) != null;
    }

    protected boolean isProxyAuthRequired(IOException e, HttpBackend backend) {
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        // Only a 407 counts; other codes, and failures without an InvalidResponseCode, give false.
        return irc != null && irc.getConnection().getResponseCode() == 407;
    }
}
