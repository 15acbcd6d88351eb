package org.jalvirix.updatesys.client.tracker;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;

/**
 * The tracking data not yet sent, and whether tracking is on (it is unless enabled is false).
 */
public interface TrackConfig extends ConfigInterface {
    TrackDataItem[] getItems();

    void setItems(TrackDataItem[] items);

    Boolean getEnabled();

    void setEnabled(Boolean enabled);
}
