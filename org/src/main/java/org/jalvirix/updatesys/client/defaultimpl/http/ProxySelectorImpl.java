/*
 * getProxies builds a host's list on its first request and keeps it; onSuccess records a working
 * proxy for its host and for every host, and moves it to the front of that host's kept list. The
 * success sets feed only lists built later, so proxies that worked elsewhere are tried early for
 * new hosts. All three collections are guarded by the cache's monitor. onNoConnection and
 * updateProxyAuth return the proxy a ProxyDialog gives, or null when asking is off, which
 * HttpClientImpl takes as giving up.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.ProxyDialog;

import com.github.markusbernhardt.proxy.ProxySearch;

/**
 * Offers for a host the proxies that worked for it (the latest first), then those that worked for
 * other hosts, then a direct connection, then the system's proxies as Proxy Vole finds them. The
 * list of a host is kept in the cache, so Proxy Vole is asked once per host. With asking enabled,
 * the user is asked for a proxy when nothing connected or a proxy wants credentials.
 */
public class ProxySelectorImpl implements ProxySelectorInterface {

    private final LogInterface                    logger;
    /**
     * Once a host has an entry, it is never rebuilt: later successes on other hosts do not join
     * it, only onSuccess for that host changes it.
     */
    private final HashMap<String, List<HTTPProxy>> cache;
    private final HashMap<String, Set<HTTPProxy>>  successCache;
    private final HashSet<HTTPProxy>               allSuccessCache;
    /**
     * Off by default, so no dialog is shown until setAskUserForProxyEnabled(true).
     */
    private boolean                               askUserForProxyEnabled = false;
    private ProxySelector                         proxyVoleSelector;
    /**
     * Set before the search runs, so a search that threw is not tried again and proxyVoleSelector
     * stays null.
     */
    private boolean                               proxyVoleInitialized   = false;

    public ProxySelectorImpl(LogInterface logger) {
        this.logger = logger;
        cache = createCache();
        successCache = createSuccessCache();
        allSuccessCache = createAllSuccessCache();
    }

    /**
     * host -> the proxies offered for it, in order
     */
    protected HashMap<String, List<HTTPProxy>> createCache() {
        return new HashMap<String, List<HTTPProxy>>();
    }

    /**
     * host -> the proxies that worked for it
     */
    protected HashMap<String, Set<HTTPProxy>> createSuccessCache() {
        return new HashMap<String, Set<HTTPProxy>>();
    }

    /**
     * the proxies that worked for any host
     */
    protected HashSet<HTTPProxy> createAllSuccessCache() {
        return new HashSet<HTTPProxy>();
    }

    public void setAskUserForProxyEnabled(boolean askUserForProxyEnabled) {
        this.askUserForProxyEnabled = askUserForProxyEnabled;
    }

    @Override
    public List<HTTPProxy> getProxies(URL url) {
        // The same lock guards successCache and allSuccessCache, and onSuccess takes it too.
        synchronized (cache) {
            List<HTTPProxy> ret = cache.get(url.getHost());
            if (ret == null) {
                // Keeps insertion order and drops duplicates, e.g. a proxy that worked for this
                // host and for others appears once, at its first place.
                final LinkedHashSet<HTTPProxy> set = new LinkedHashSet<HTTPProxy>();
                final Set<HTTPProxy> worked = successCache.get(url.getHost());
                if (worked != null) {
                    set.addAll(worked);
                }
                set.addAll(allSuccessCache);
                // Added here because addProxyVoleList skips DIRECT entries, so the direct
                // connection appears exactly once.
                set.add(HTTPProxy.NONE);
                // Runs under the cache lock, which keeps the one-time flag consistent; the first
                // lookup of system settings blocks other callers until it ends.
                initProxyVoleSelector();
                addProxyVoleList(url, set);
                cache.put(url.getHost(), ret = new ArrayList<HTTPProxy>(set));
            }
            // A copy, so a caller iterating it, as download does, is not disturbed when onSuccess
            // reorders the kept list.
            return new ArrayList<HTTPProxy>(ret);
        }
    }

    @Override
    public void onSuccess(URL url, HTTPProxy proxy) {
        synchronized (cache) {
            Set<HTTPProxy> worked = successCache.get(url.getHost());
            if (worked == null) {
                successCache.put(url.getHost(), worked = new HashSet<HTTPProxy>());
            }
            worked.add(proxy);
            allSuccessCache.add(proxy);
            List<HTTPProxy> list = cache.get(url.getHost());
            if (list == null) {
                // If onSuccess comes before any getProxies for the host, the kept list holds only
                // this proxy, and getProxies returns just that, without NONE or system proxies.
                cache.put(url.getHost(), list = new ArrayList<HTTPProxy>());
            }
            list.remove(proxy);
            // Remove then insert moves the proxy to the front without a duplicate, e.g. [NONE, P]
            // becomes [P, NONE] after P succeeds.
            list.add(0, proxy);
        }
    }

    @Override
    public HTTPProxy onNoConnection(List<HTTPProxy> tried, URL url) {
        if (!askUserForProxyEnabled) { return null; }
        // The dialog gets the first proxy of the tried list, or null when that list is empty.
        return Dialog.getInstance().showProxyDialog(createDialogForNoConnection(url, tried.isEmpty() ? null : tried.get(0)));
    }

    @Override
    public HTTPProxy updateProxyAuth(int attempt, HTTPProxy usedProxy, List<String> proxyAuthenticateHeaders, URL url) {
        if (!askUserForProxyEnabled) { return null; }
        // HttpClientImpl retries with the returned proxy, and each further 407 leads here again.
        return Dialog.getInstance().showProxyDialog(createDialogForProxyAuthMissing(usedProxy, url));
    }

    protected ProxyDialog createDialogForNoConnection(URL url, HTTPProxy used) {
        final ProxyDialog ret = new ProxyDialog(used, _getTranslationProxyDialogNoConnection(url));
        ret.setTitle(_getTranslationProxyDialogTitleNoConnection(url));
        return ret;
    }

    protected ProxyDialog createDialogForProxyAuthMissing(HTTPProxy usedProxy, URL url) {
        final ProxyDialog ret = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
        ret.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));
        return ret;
    }

    public String _getTranslationProxyDialogNoConnection(URL url) {
        return "Could not connect to " + url.getHost() + ". If you need a proxy server, please enter it.";
    }

    public String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return "No connection";
    }

    public String _getTranslationProxyDialogAuthRequired(URL url) {
        return "The proxy server needs a user name and password to connect to " + url.getHost() + ".";
    }

    public String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return "Proxy authentication required";
    }

    /**
     * Looks up the system's proxy settings once (Proxy Vole).
     */
    protected void initProxyVoleSelector() {
        if (proxyVoleInitialized) { return; }
        proxyVoleInitialized = true;
        try {
            // Catching Throwable means any failure, library errors included, is only logged and
            // leaves system proxies out of every list.
            proxyVoleSelector = ProxySearch.getDefaultProxySearch().getProxySelector();
        } catch (Throwable e) {
            logger.log(e);
        }
    }

    /**
     * Adds the proxies the system's settings name for url.
     */
    protected void addProxyVoleList(URL url, Set<HTTPProxy> resultSet) {
        if (proxyVoleSelector == null) { return; }
        try {
            // select needs a URI; a URL that cannot be converted throws, is logged below, and adds
            // no system proxies.
            for (Proxy p : proxyVoleSelector.select(url.toURI())) {
                // Entries without an InetSocketAddress give no host and port, so they are skipped.
                if (p.type() != Proxy.Type.DIRECT && p.address() instanceof InetSocketAddress) {
                    final InetSocketAddress a = (InetSocketAddress) p.address();
                    // Every non-SOCKS type becomes an HTTP proxy; getHostString takes the host as
                    // given, without a reverse lookup.
                    resultSet.add(new HTTPProxy(p.type() == Proxy.Type.SOCKS ? HTTPProxy.TYPE.SOCKS : HTTPProxy.TYPE.HTTP, a.getHostString(), a.getPort(), null, null));
                }
            }
        } catch (Throwable e) {
            logger.log(e);
        }
    }
}
