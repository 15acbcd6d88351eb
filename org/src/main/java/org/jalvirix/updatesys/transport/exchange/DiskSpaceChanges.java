package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Disk space a package changes in one location. The responses carry no such data yet and return
 * null maps.
 */
public class DiskSpaceChanges implements Storable {
}
