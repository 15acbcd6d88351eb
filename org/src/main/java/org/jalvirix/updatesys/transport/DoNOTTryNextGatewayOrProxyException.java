package org.jalvirix.updatesys.transport;

/**
 * Thrown by HttpClientImpl.checkTryNextProxyOrGiveUp: no further proxy should be tried.
 */
public class DoNOTTryNextGatewayOrProxyException extends TransportException {

    public DoNOTTryNextGatewayOrProxyException(Throwable cause) {
        super(cause);
    }
}
