package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * Notified by DefaultFileAccessHandler whenever access to a path has been granted.
 */
public interface AccessCallback {
    void onAccessRequested(File path, FileAccessType... types);
}
