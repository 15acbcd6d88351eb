/*
 * Declares where the update client keeps its files and how package-relative paths map to local
 * files. UpdateClient converts paths through fromRelPath and toRelPath and finds its revision,
 * filelist, backup, temp, uid and ping files here; all but the root accessors take that client as
 * argument.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * Where the client keeps its files, and how files map to the relative paths packages use.
 */
public interface PathBuilder {
    File getRoot();

    void setRoot(File root);

    File fromRelPath(UpdateClient updateClient, String relPath);

    String toRelPath(UpdateClient updateClient, File file);

    File getBackupFile(UpdateClient updateClient);

    File getFailedCleanupsFile(UpdateClient updateClient);

    File getFilelist(UpdateClient updateClient);

    String getOptionalConfigPath(UpdateClient updateClient);

    File getRepoStorageResource(UpdateClient updateClient, String path);

    File getRevisionFile(UpdateClient updateClient);

    File getServerOptionsFilePath(UpdateClient updateClient);

    File getTmpFolder(UpdateClient updateClient);

    File getUIDFile(UpdateClient updateClient);

    File getPingFile(UpdateClient updateClient);
}
