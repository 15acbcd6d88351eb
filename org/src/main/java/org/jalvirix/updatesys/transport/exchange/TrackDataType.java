package org.jalvirix.updatesys.transport.exchange;

/**
 * Kind of data carried by a TrackDataWrapper.
 */
public enum TrackDataType {
    INSTALL_DONE,
    TRAFFIC_LOG
}
