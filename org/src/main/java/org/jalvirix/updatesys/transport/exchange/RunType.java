package org.jalvirix.updatesys.transport.exchange;

/**
 * How the client runs; toString() is sent as the rt URL parameter.
 */
public enum RunType {
    NORMAL
}
