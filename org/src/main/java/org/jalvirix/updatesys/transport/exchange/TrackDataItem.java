package org.jalvirix.updatesys.transport.exchange;

import java.util.concurrent.atomic.AtomicLong;

import org.jalvirix.storage.Storable;

/**
 * A queued tracking record. A new item gets a unique id; an item given the id of an earlier one
 * replaces it in the queue.
 */
public class TrackDataItem extends TrackDataWrapper {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private Long                    id;

    public TrackDataItem() {
    }

    public TrackDataItem(final Storable data, final TrackDataType type) {
        super(data, type);
        this.id = IDS.incrementAndGet();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }
}
