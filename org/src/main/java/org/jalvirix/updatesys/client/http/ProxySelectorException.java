package org.jalvirix.updatesys.client.http;

/**
 * A proxy selector could not give proxies.
 */
public class ProxySelectorException extends Exception {

    public ProxySelectorException(String message) {
        super(message);
    }
}
