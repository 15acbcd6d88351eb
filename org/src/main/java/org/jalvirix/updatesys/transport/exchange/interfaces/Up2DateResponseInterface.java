/*
 * Answer about a revision: its number, Revision object and name, plus a pong text.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.Revision;

public interface Up2DateResponseInterface extends ServerResponseInterface {

    String getPong();

    int getDestRevision();

    Revision _getRevision();

    String getRevisionName();
}
