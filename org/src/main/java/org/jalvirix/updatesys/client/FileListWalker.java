package org.jalvirix.updatesys.client;

/**
 * Receives the entries of a FileList in file order.
 */
public interface FileListWalker {
    /**
     * @param percent
     *            the index of this file divided by the number of files, 0..1
     */
    void fileStep(String hash, String path, long timestamp, double percent);

    void folderStep(String path);
}
