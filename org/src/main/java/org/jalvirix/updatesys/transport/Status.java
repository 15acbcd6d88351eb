package org.jalvirix.updatesys.transport;

import org.jalvirix.updatesys.transport.exchange.ServerResponse;

/**
 * Asks for the newest revision; the answer is OK, WAIT, URL, ERROR or LASTCHANCE.
 */
public class Status extends DataExchange<ServerResponse> {
    private final int rev;

    public Status(final int rev) {
        this.rev = rev;
    }

    public String getRevUrlParameter() {
        return String.valueOf(rev);
    }
}
