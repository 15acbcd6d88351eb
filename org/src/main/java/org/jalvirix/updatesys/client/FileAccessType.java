package org.jalvirix.updatesys.client;

/**
 * The kind of access a FileAccessHandler request asks for.
 */
public enum FileAccessType {
    READ,
    WRITE
}
