/*
 * Replaces the HTTP client in the update manager's main and self-update clients with
 * FixHttpClientImpl, writing the private fields through reflection. The replacement downloads a
 * URL into a file through each proxy the selector offers, in order. It asks the selector for
 * further proxies only when no connection could be made, and retries with updated proxy
 * credentials when a proxy demands authentication. Each download resumes an existing partial file
 * and returns the SHA-256 hex digest of the whole file. Failures are turned into transport
 * exceptions; recognised server answers become ServerException or UpdateServerOfflineException,
 * and anything else becomes UpdateServerOfflineException.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.client.defaultimpl.http.ServerException;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.updatesys.transport.DoNOTTryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class HttpConnectionImplNullpointer implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {

        try {
            // Nothing is changed while the launcher has not set the update manager.
            Object updaterManagerInstance = SecondLevelLauncher.UPDATE_MANAGER;
            if (updaterManagerInstance != null) {

                String names[] = new String[] { "client", "selfUpdateClient" };

                // Each field is patched in its own try block; errors are printed and swallowed, so
                // runInternal never throws.
                for (String fieldname : names) {
                    try {
                        System.out.println("Try to replace: " + fieldname);

                        Field f = UpdateManager.class.getDeclaredField(fieldname);
                        f.setAccessible(true);
                        UpdateClient client = (UpdateClient) f.get(updaterManagerInstance);

                        Field m = UpdateClient.class.getDeclaredField("httpClient");
                        m.setAccessible(true);

                        m.set(client, new FixHttpClientImpl(client));

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public class FixHttpClientImpl extends HttpClientImpl {

        public FixHttpClientImpl(UpdateClient updateClient) {
            super(updateClient.getLogger());

            // Carrying over the old selector keeps the proxy list used by download.
            setProxySelector(updateClient.getHttpClientInterface().getProxySelector());

        }

        /**
         * Takes the proxy-authenticate values from the InvalidResponseCode that
         * Exceptions.getInstanceof finds in the exception. If values were found and the backend
         * has a connection through a real proxy (not HTTPProxy.NONE), it reads them from that
         * connection instead. It may return null.
         */
        private List<String> getProxyAuthHeaders(IOException e, HttpBackend backend) {
            List<String> ret = null;
            InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            if (irc != null && irc.getConnection() != null) {
                ret = irc.getConnection().getHeaderFields("proxy-authenticate");
            }
            if (ret != null && backend.getConnection() != null && backend.getProxy() != null && !backend.getProxy().equals(HTTPProxy.NONE)) {
                ret = backend.getConnection().getHeaderFields("proxy-authenticate");
            }

            return ret;

        }

        /**
         * Rethrows a recognised failure as a transport exception and returns normally otherwise,
         * so the caller can choose a fallback. A response carrying a JCGI header counts as an
         * answer from the update server and becomes ServerException.
         */
        private void throwServerExceptions(Exception e) throws TransportException {
            if (e instanceof TransportException) {
                throw (TransportException) e;
            }

            BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
            if (bhe != null) {
                getLogger().info("Handle BasicHTTPException " + bhe);
            }
            if (bhe != null && bhe.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }
            InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            if (irc != null) {

                if (irc.getConnection().getHeaderField("JCGI") != null) {

                    throw new ServerException(e);
                }

                // Only 404, 503, 504 and 502 with message "Bad Gateway" mark the server offline
                // here; e.g. 502 with message "Proxy Error" matches none and falls through.
                int code = irc.getConnection().getResponseCode();
                String msg = irc.getConnection().getResponseMessage();

                if (code == 502 && StringUtils.equalsIgnoreCase("Bad Gateway", msg)) {
                    throw new UpdateServerOfflineException(e);
                }
                if (code == 503) {
                    throw new UpdateServerOfflineException(e);
                }
                if (code == 404) {
                    throw new UpdateServerOfflineException(e);
                }
                if (code == 504) {
                    throw new UpdateServerOfflineException(e);
                }
            }

        }

        /**
         * Reports the proxy as working when the failure shows the request got through it: a
         * ServerException, or any known response code other than proxy authentication required.
         * Connection failures and unknown codes report nothing.
         */
        private void validateProxySuccessOnIOException(Exception e, ProxySelectorInterface proxySelector, HTTPProxy proxy, URL url) {

            if (couldNotConnectToTheServer(e)) {
                return;
            }
            if (e instanceof ServerException) {
                proxySelector.onSuccess(url, proxy);
                return;

            }
            InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            if (irc != null && irc.getConnection() != null) {
                HTTPConstants.ResponseCode code = HTTPConstants.ResponseCode.get(irc.getConnection().getResponseCode());
                if (code != null) {

                    switch (code) {
                    // Here the proxy itself refused the request, so it must not be recorded as
                    // working.
                    case PROXY_AUTH_REQUIRED:
                        break;
                    default:
                        proxySelector.onSuccess(url, proxy);
                        return;
                    }
                }
            }

        }

        /**
         * Synchronized on the client, so one instance runs one download at a time; returns the hex
         * SHA-256 of the complete file.
         */
        @Override
        public synchronized String download(URL downloadurl, File destinationFile, ProgressCallback progress) throws TransportException, InterruptedException, ProxySelectorException {
            final ProxySelectorInterface proxySelector = getProxySelector();
            final List<HTTPProxy> proxies = proxySelector.getProxies(downloadurl);
            // One backend serves every attempt; each attempt sets its proxy on it, so
            // backend.getProxy() afterwards names the proxy actually used, possibly one with
            // updated credentials.
            final HttpBackend backend = createHTTPBackend();
            try {
                IOException firstIOException = null;
                HTTPProxy usedProxy;
                for (HTTPProxy proxy : proxies) {
                    try {
                        return internalDownloadWithProxy(downloadurl, backend, proxy, destinationFile, progress);
                    } catch (final IOException e) {
                        usedProxy = backend.getProxy();
                        if (firstIOException == null) {
                            // Only the first IO failure is kept; it decides below whether to ask
                            // for more proxies and is what is finally thrown.
                            firstIOException = e;
                        }
                        try {
                            // Returning normally or TryNextGatewayOrProxyException moves to the
                            // next proxy, DoNOTTryNextGatewayOrProxyException ends the loop, and
                            // any other TransportException is final and is thrown after the proxy
                            // may be marked working.
                            checkTryNextProxyOrGiveUp(e);
                            continue;
                        } catch (DoNOTTryNextGatewayOrProxyException ee) {
                            // don't try other proxies
                            break;
                        } catch (TryNextGatewayOrProxyException ee) {
                            continue;
                        } catch (TransportException e2) {
                            // throw error on first exception that we do not want to ignore
                            validateProxySuccessOnIOException(e2, getProxySelector(), usedProxy, downloadurl);
                            throw e2;
                        }
                    }
                }
                // More proxies are requested only when the first failure was a failed connection,
                // or when the proxy list was empty and nothing was tried.
                if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                    // only call onNoConnection if we could not connect to the server. unexpected errors should not trigger a new
                    // updateserver discovery
                    while (true) {
                        // The selector is asked again for each round; null means no proxy is left.
                        final HTTPProxy nextProxy = getProxySelector().onNoConnection(proxies, downloadurl);
                        if (nextProxy == null) {
                            // no last Chance left
                            throw new NoConnectionException("Could not Connect to " + downloadurl);
                        }
                        try {
                            return internalDownloadWithProxy(downloadurl, backend, nextProxy, destinationFile, progress);
                        } catch (final IOException e) {
                            usedProxy = backend.getProxy();
                            if (firstIOException == null) {
                                firstIOException = e;
                            }
                            try {
                                // Unlike the first loop, returning normally here also loops back
                                // for another proxy.
                                checkTryNextProxyOrGiveUp(e);
                            } catch (DoNOTTryNextGatewayOrProxyException ee) {
                                // don't try other proxies
                                break;
                            } catch (TryNextGatewayOrProxyException ee) {
                                continue;
                            } catch (TransportException e2) {
                                // throw error on first exception that we do not want to ignore
                                validateProxySuccessOnIOException(e2, getProxySelector(), usedProxy, downloadurl);
                                throw e2;
                            }
                        }
                    }

                }
                // When isProxyAuthRequired holds for the first failure, no credential update
                // resolved it, and it is reported as NoConnectionException rather than a server
                // fault.
                if (isProxyAuthRequired(firstIOException, backend)) {
                    throw new NoConnectionException("Proxy Auth failed", firstIOException);
                }
                // we could not handle the exception, hopefully another protocol below us handles this

                throw firstIOException;
            } catch (IOException e) {
                // throwServerExceptions throws nothing if the Exception is not understood
                throwServerExceptions(e);
                // Every IOException reaching here, including firstIOException thrown above, is
                // offered to throwServerExceptions first; an unrecognised one marks the server
                // offline.
                throw new UpdateServerOfflineException(e);
            }

        }

        /**
         * Tries one download through the given proxy and reports success to the selector. On a
         * proxy authentication failure it asks the selector for updated proxies in rounds until
         * one works, another error occurs, or the selector returns null.
         */
        private String internalDownloadWithProxy(URL downloadurl, HttpBackend backend, HTTPProxy proxy, File destinationFile, ProgressCallback progress) throws TransportException, InterruptedException, IOException, ProxySelectorException {
            try {
                backend.setProxy(proxy);
                String ret = internalActualDownload(backend, proxy, downloadurl, destinationFile, progress);
                getProxySelector().onSuccess(downloadurl, proxy);
                return ret;
            } catch (IOException e) {
                // Thread.interrupted clears the interrupt flag; converting it to
                // InterruptedException keeps a cancelled download from being treated as a network
                // fault.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                HTTPProxy usedProxy = backend.getProxy();
                if (isProxyAuthRequired(e, backend)) {
                    int i = 0;

                    while (true) {
                        i++;
                        // The counter starts at 1 and rises each round, e.g. the third credential
                        // attempt passes 3 together with the current proxy and its authentication
                        // headers.
                        final HTTPProxy proxyAuthProxy = getProxySelector().updateProxyAuth(i, usedProxy, getProxyAuthHeaders(e, backend), downloadurl);
                        if (proxyAuthProxy == null) {
                            break;
                        }

                        try {
                            backend.setProxy(proxyAuthProxy);
                            usedProxy = proxyAuthProxy;
                            String ret = internalActualDownload(backend, proxyAuthProxy, downloadurl, destinationFile, progress);
                            getProxySelector().onSuccess(downloadurl, proxyAuthProxy);
                            return ret;
                        } catch (final IOException e2) {
                            if (!isProxyAuthRequired(e2, backend)) {
                                // An error other than proxy authentication means the credentials
                                // got through, so the proxy may be marked working before the error
                                // propagates.
                                validateProxySuccessOnIOException(e2, getProxySelector(), usedProxy, downloadurl);
                                throw e2;
                            } else {
                                // still proxy auth error, retry with the next proxy auth
                            }
                        }

                    }
                }
                // Reached when no authentication was demanded or the selector gave up; the
                // exception from the first attempt is thrown.
                throw e;
            }
        }

        /**
         * Appends the response body to destinationFile, resuming after its current length, and
         * returns the hex SHA-256 over old and new bytes together.
         */
        private String internalActualDownload(HttpBackend backend, HTTPProxy usedProxy, URL downloadurl, File destinationFile, ProgressCallback progress) throws TransportException, InterruptedException, IOException {
            FileOutputStream out = null;
            try {
                try {
                    // The digest must receive the existing bytes before the new ones, in file
                    // order, for the final hash to match the complete file.
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");

                    if (destinationFile.length() > 0) {
                        // hash the already downloaded part before resuming

                        FileInputStream alreadyDownloaded = null;
                        try {
                            byte[] b = new byte[32 * 1024];
                            int n = 0;
                            alreadyDownloaded = new FileInputStream(destinationFile);

                            // read returns -1 at end of file; zero-length reads add nothing to the
                            // digest.
                            while ((n = alreadyDownloaded.read(b, 0, b.length)) >= 0) {
                                if (n > 0) {
                                    md.update(b, 0, n);
                                }
                            }
                        } catch (Throwable e) {
                            throw new TransportException(e);
                        } finally {
                            try {
                                alreadyDownloaded.close();
                            } catch (Throwable e) {
                                throw new TransportException(e);
                            }
                        }
                    }

                    // Append mode puts the new bytes after the partial content;
                    // destinationFile.length() passed to backend.download is the resume offset,
                    // e.g. 1000 bytes on disk resume at byte 1000.
                    out = new FileOutputStream(destinationFile, true);
                    // The wrapper forwards totals and loaded counts to the caller's callback when
                    // one is given, and onBytesLoaded feeds every received chunk into the same
                    // digest.
                    backend.download(downloadurl, new DownloadProgress() {
                        public void setTotal(long total) {
                            super.setTotal(total);
                            if (progress != null) {
                                progress.updateTotalBytes(total);
                            }
                        }

                        public void increaseLoaded(long increase) {
                            super.increaseLoaded(increase);
                            if (progress != null) {
                                progress.updateLoadedBytes(getLoaded());
                            }
                        }

                        public void setLoaded(long loaded) {
                            super.setLoaded(loaded);
                            if (progress != null) {
                                progress.updateLoadedBytes(loaded);
                            }
                        }

                        public void onBytesLoaded(byte[] b, int len) {
                            if (len > 0) {
                                md.update(b, 0, len);

                            }
                        }
                    }, -1l, out, destinationFile.length());

                    byte[] digest = md.digest();
                    if (backend.getConnection().getResponseMessage() == "unknown HTTP response") {
                        // if no other httpexception was thrown, we can assume that the respose is somehow corrupted
                        throw new IOException("unknown HTTP response");
                    }

                    return HexFormatter.byteArrayToHex(digest);
                } catch (FileNotFoundException e) {
                    // A missing file or missing SHA-256 support is wrapped as TransportException
                    // instead of leaving an IOException.
                    throw new TransportException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new TransportException(e);
                } finally {
                    try {
                        out.close();
                    } catch (Throwable e) {
                    }
                }
            } catch (BasicHTTPException e) {
                // A bad range reply to a resume attempt deletes the partial file and downloads
                // once more from byte zero. The retry cannot recurse again on this branch because
                // the file is then gone. An empty or undeletable file rethrows the error.
                if (destinationFile.exists() && destinationFile.length() > 0 && Exceptions.containsInstanceOf(e, BadRangeResponse.class) && destinationFile.delete()) {
                    // retry download without Resume
                    return internalActualDownload(backend, usedProxy, downloadurl, destinationFile, progress);

                } else {
                    throw e;
                }
            }

        }

    }

}
