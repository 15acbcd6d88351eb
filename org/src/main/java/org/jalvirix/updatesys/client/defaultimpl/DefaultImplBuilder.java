/*
 * Supplies the default collaborators of an UpdateClient: an HTTP client, a URL factory bound to
 * that client, a console logger and a default path builder. Each call builds a new instance. The
 * HTTP client is handed the logger the update client returns at the moment createHTTPClient runs.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

public class DefaultImplBuilder implements ImplBuilder {

    @Override
    public HttpClientInterface createHTTPClient(UpdateClient client) {
        return new HttpClientImpl(client.getLogger());
    }

    @Override
    public UrlFactoryInterface createUrlBuilder(UpdateClient client) {
        return new UrlFactoryImpl(client);
    }

    @Override
    public LogInterface createLogger(UpdateClient updateClient) {
        return new ConsoleLogImpl();
    }

    @Override
    public PathBuilder createPathbuilder(UpdateClient updateClient) {
        return new DefaultPathBuilder();
    }

}
