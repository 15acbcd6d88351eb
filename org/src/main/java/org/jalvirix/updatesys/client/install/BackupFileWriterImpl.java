package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;

/**
 * Writes the revert list: one JSON object per line. Each entry is flushed at once, so it is on
 * disk before the move it records.
 */
public class BackupFileWriterImpl extends AbstractBackupFileWriter {
    private final OutputStream out;

    public BackupFileWriterImpl(final UpdateClient updateClient, final File backupFile, final boolean append) throws IOException {
        updateClient.getFileSystem().mkdirs(backupFile.getParentFile());
        this.out = updateClient.getFileSystem().openFileOutputStream(backupFile, append);
    }

    @Override
    public synchronized void write(final DeleteFileOrFolderV2 entry) throws IOException {
        this.out.write((JSonStorage.serializeToJson(entry) + "\n").getBytes(StandardCharsets.UTF_8));
        this.out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        this.out.close();
    }
}
