package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Creates the parts of an UpdateClient. The client asks for the logger first, so the others may
 * use it.
 */
public interface ImplBuilder {
    HttpClientInterface createHTTPClient(UpdateClient client);

    UrlFactoryInterface createUrlBuilder(UpdateClient client);

    LogInterface createLogger(UpdateClient updateClient);

    PathBuilder createPathbuilder(UpdateClient updateClient);
}
