package org.jalvirix.updatesys.client;

/**
 * Rewrites a request URL before it is sent.
 */
public interface UrlModifier {
    String run(String url) throws Exception;
}
