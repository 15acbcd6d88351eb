package org.jalvirix.updatesys.transport;

/**
 * Thrown by HttpClientImpl.checkTryNextProxyOrGiveUp: the next proxy should be tried.
 */
public class TryNextGatewayOrProxyException extends TransportException {

    public TryNextGatewayOrProxyException(Throwable cause) {
        super(cause);
    }
}
