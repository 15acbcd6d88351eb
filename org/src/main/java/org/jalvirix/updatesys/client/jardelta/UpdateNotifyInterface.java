package org.jalvirix.updatesys.client.jardelta;

/**
 * Told about every entry of a jar delta that a merge applies, including META-INF/MANIFEST.MF.
 */
public interface UpdateNotifyInterface {

    void onUpdatedJarDiff(String entryPath);
}
