/*
 * Answer that tells the client to wait. It has the same change log, flag and disk space getters as
 * the package answer. It adds a check interval and an ETA, but has no package download fields.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface WaitResponseInterface extends Up2DateResponseInterface {

    Map<String, DiskSpaceChanges> getDiskSpaceChanges();

    String getChangeLogText();

    void setChangeLogText(String txt);

    String getChangeLogHash();

    long getChangeLogSize();

    long getChangeLogContentSize();

    DownloadUrlList getChangeLogUrls();

    List<String> getUpdateFlags();

    long getCheckInterval();

    long getEta();
}
