package org.jalvirix.updatesys.client.http;

import java.net.URL;
import java.util.List;

import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public interface ProxySelectorInterface {

    /**
     * The proxies to try for url, in order.
     */
    List<HTTPProxy> getProxies(URL url) throws TransportException, InterruptedException, ProxySelectorException;

    /**
     * A request to url got through proxy.
     */
    void onSuccess(URL url, HTTPProxy proxy);

    /**
     * None of tried connected. Returns the next proxy to try, or null to give up.
     */
    HTTPProxy onNoConnection(List<HTTPProxy> tried, URL url) throws TransportException, InterruptedException, ProxySelectorException;

    /**
     * usedProxy asked for authentication (407). attempt counts 1, 2, ...; proxyAuthenticateHeaders
     * may be null. Returns the proxy with new credentials, or null to give up.
     */
    HTTPProxy updateProxyAuth(int attempt, HTTPProxy usedProxy, List<String> proxyAuthenticateHeaders, URL url) throws TransportException, InterruptedException, ProxySelectorException;
}
