/*
 * Keeps a queue of tracking items as an array in the TrackConfig and sends it to the update
 * server. putNextTrackDataItem adds an item or replaces the one with the same id. runTrack copies
 * the queue under the lock and sends it without holding the lock. On an OK answer it removes the
 * items it sent by id, so items queued during the request stay queued. Each change rewrites the
 * whole array through setItems.
 */
package org.jalvirix.updatesys.client.tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.Track;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.utils.ExtIOException;

/**
 * Queues tracking data in a TrackConfig and sends it to the update server.
 */
public class Tracker {
    private final UpdateClient client;
    private final TrackConfig  config;

    public Tracker(final UpdateClient client, final TrackConfig config) {
        this.client = client;
        this.config = config;
    }

    public boolean isEnabled() {
        // A null setting counts as on; only an explicit FALSE turns tracking off.
        return !Boolean.FALSE.equals(config.getEnabled());
    }

    /**
     * Queues item; an item with the same id is replaced.
     */
    public synchronized void putNextTrackDataItem(final TrackDataItem item) {
        // Works on a copy, so the stored queue changes only when setItems stores the new array.
        final List<TrackDataItem> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(item.getId())) {
                items.set(i, item);
                config.setItems(items.toArray(new TrackDataItem[0]));
                return;
            }
        }
        items.add(item);
        config.setItems(items.toArray(new TrackDataItem[0]));
    }

    /**
     * Sends the queued items; those the server took are dropped from the queue.
     */
    public void runTrack() throws TransportException, InterruptedException, ProxySelectorException, ExtIOException {
        final List<TrackDataItem> sent;
        synchronized (this) {
            sent = getItems();
        }
        // An empty queue or disabled tracking sends nothing, and the queue is kept as it is.
        if (sent.isEmpty() || !isEnabled()) {
            return;
        }
        final String answer = client.request(new Track(sent));
        // Any answer that does not start with OK after trimming leaves the whole queue for the
        // next run.
        if (!answer.trim().startsWith(ResponseStatus.OK.name())) {
            client.getLogger().warning("Track data refused: " + answer);
            return;
        }
        synchronized (this) {
            // Reloads the queue because putNextTrackDataItem may have added items while the
            // request ran; only ids that were sent are removed.
            final List<TrackDataItem> items = getItems();
            for (final TrackDataItem s : sent) {
                // Walks backwards so remove(i) does not shift entries that are still to be
                // checked.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getId().equals(s.getId())) {
                        items.remove(i);
                    }
                }
            }
            config.setItems(items.toArray(new TrackDataItem[0]));
        }
    }

    private List<TrackDataItem> getItems() {
        final TrackDataItem[] items = config.getItems();
        // A null array, as in a fresh config, gives an empty list. Copying into an ArrayList makes
        // the list allow add and remove, which the list from Arrays.asList would not.
        return items == null ? new ArrayList<TrackDataItem>() : new ArrayList<TrackDataItem>(Arrays.asList(items));
    }
}
