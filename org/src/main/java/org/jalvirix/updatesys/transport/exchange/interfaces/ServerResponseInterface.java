/*
 * Common base of server answers, exposing only their ResponseStatus.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.ResponseStatus;

public interface ServerResponseInterface {

    ResponseStatus getStatus();
}
