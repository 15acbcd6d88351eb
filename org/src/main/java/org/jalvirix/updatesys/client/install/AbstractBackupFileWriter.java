package org.jalvirix.updatesys.client.install;

import java.io.IOException;

/**
 * Records what an installation moved aside, so it can be reverted.
 */
public abstract class AbstractBackupFileWriter {
    public abstract void write(DeleteFileOrFolderV2 entry) throws IOException;

    public abstract void close() throws IOException;
}
