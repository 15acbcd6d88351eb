/*
 * Request that carries the queued tracking items; getDataUrlParameter supplies the data URL
 * parameter.
 */
package org.jalvirix.updatesys.transport;

import java.util.List;

import org.jalvirix.updatesys.transport.exchange.TrackDataItem;

/**
 * Sends queued tracking data; the server answers OK.
 */
public class Track extends DataExchange<String> {
    private final List<TrackDataItem> data;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public Track(final List<TrackDataItem> data) {
        this.data = data;
    }

    public List<TrackDataItem> getDataUrlParameter() {
        return data;
    }
}
