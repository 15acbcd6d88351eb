package org.jalvirix.updatesys.client.http;

public interface ProgressCallback {

    void updateTotalBytes(long total);

    /**
     * @param loaded
     *            bytes of the whole file, including a part loaded before a resume
     */
    void updateLoadedBytes(long loaded);
}
