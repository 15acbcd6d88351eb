/*
 * Declares how modifiers are registered and how a URL is built for a DataExchange; the build may
 * be interrupted.
 */
package org.jalvirix.updatesys.client;

import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

public interface UrlFactoryInterface {
    void addModifier(UrlModifier urlModifier);

    URL createUrl(DataExchange<?> exchange) throws InterruptedException;
}
