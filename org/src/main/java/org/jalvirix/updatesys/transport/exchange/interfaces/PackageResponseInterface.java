/*
 * Answer that offers a package. Besides the revision fields, it gives the package's download
 * mirrors, hash, sizes, encryption flag and update flags. It also gives the change log as text or
 * as its own download, and disk space changes per location.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface PackageResponseInterface extends Up2DateResponseInterface {

    Map<String, DiskSpaceChanges> getDiskSpaceChanges();

    String getChangeLogText();

    void setChangeLogText(String txt);

    String getChangeLogHash();

    long getChangeLogSize();

    long getChangeLogContentSize();

    DownloadUrlList getChangeLogUrls();

    List<String> getUpdateFlags();

    long getContentSize();

    String getHash();

    long getSize();

    DownloadUrlList getUrls();

    boolean isEncrypted();
}
