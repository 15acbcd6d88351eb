/*
 * Server answer with status WAIT. It carries a target revision, a check interval, an ETA, and
 * optional changelog data: a hash, two sizes and a mirror list. It is built either from values or
 * from split response lines. getFields returns the values in the order the line constructor reads
 * them from lines[1] on, with the changelog packed into one semicolon-separated fourth element.
 * setChangeLog keeps a separate backup of the mirrors, so resetChangeLogUrls can restore the list
 * after it has been replaced.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

public class WaitResponse extends ServerResponse implements WaitResponseInterface {
    private final int  destRevision;
    private final long checkInterval;
    private final long eta;
    /**
     * A null hash, sizes of -1 and null URLs mean no changelog; setChangeLog goes back to these
     * when it gets no URLs.
     */
    private String     changeLogHash       = null;
    private long       changeLogSize       = -1;
    private long       changeLogContentSize  = -1;
    private DownloadUrlList changelogURLs  = null;
    /**
     * This list is never replaced, only cleared and refilled by setChangeLog.
     */
    private final DownloadUrlList changelogURLsBackup = new DownloadUrlList();
    private String     pong                = null;

    @Override
    public String getPong() {
        return this.pong;
    }

    public void setPong(final String pong) {
        this.pong = pong;
    }

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return null;
    }

    private String changelogText;

    @Override
    public String getChangeLogText() {
        return changelogText;
    }

    public WaitResponse(final int destRevision, final long checkInterval, final long eta) {
        super(ResponseStatus.WAIT);
        this.destRevision = destRevision;
        this.checkInterval = checkInterval;

        this.eta = eta;
    }

    /**
     * lines[0] is not read here. lines[1] to lines[3] must parse as numbers, or a
     * NumberFormatException propagates.
     */
    public WaitResponse(final String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.WAIT);
        this.destRevision = Integer.parseInt(lines[1]);
        this.checkInterval = Long.parseLong(lines[2]);
        this.eta = Long.parseLong(lines[3]);
        // An optional fifth line such as "h;100;250;m1;m2" gives hash h, size 100 and content size
        // 250, and the rest go to DownloadUrlList.parse.
        if (lines.length >= 5) {
            final String[] changeLogInfos = lines[4].split(";");
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));
        }
    }

    @Override
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }

    @Override
    public long getChangeLogContentSize() {
        return this.changeLogContentSize;
    }

    @Override
    public String getChangeLogHash() {
        return this.changeLogHash;
    }

    @Override
    public long getChangeLogSize() {
        return this.changeLogSize;
    }

    @Override
    public DownloadUrlList getChangeLogUrls() {
        return this.changelogURLs;
    }

    @Override
    public long getCheckInterval() {
        return this.checkInterval;
    }

    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    @Override
    public long getEta() {
        // A stored ETA of exactly 5000 is reported here as -1, but getFields still sends the raw
        // value.
        if (this.eta == 5 * 1000l) {
            return -1;
        }
        return this.eta;
    }

    @Override
    public Object[] getFields() {

        // The changelog element is only written when mirrors exist, which keeps the line
        // constructor's optional fifth line in step.
        if (this.changelogURLs != null && this.changelogURLs.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.changeLogHash);
            sb.append(";");
            sb.append(this.changeLogSize);
            sb.append(";");
            sb.append(this.changeLogContentSize);

            for (final DownloadMirror changeLogMirror : changelogURLs) {
                // The builder already holds the hash and sizes, so every mirror gets a leading
                // ";", as in "h;100;250;m1;m2".
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(changeLogMirror.toString());
            }

            return new Object[] { this.destRevision, this.checkInterval, this.eta, sb.toString() };
        }
        return new Object[] { this.destRevision, this.checkInterval, this.eta };
    }

    public void resetChangeLogUrls() {
        // The backup is copied into a new list, so later changes to the restored list do not touch
        // it. An empty backup leaves the current list unchanged.
        final DownloadUrlList tmp = new DownloadUrlList();
        tmp.addAll(changelogURLsBackup);
        if (tmp.size() > 0) {
            changelogURLs = tmp;
        }
    }

    public void setChangeLog(final String hash, final long size, final long contentSize, final DownloadUrlList urls) {
        // The backup is cleared first, so a call without URLs also empties it, and a later reset
        // then changes nothing.
        this.changelogURLsBackup.clear();
        if (urls != null && urls.size() > 0) {
            // The given list is kept as it is; only the backup is a separate copy.
            changelogURLs = urls;
            this.changelogURLsBackup.addAll(this.changelogURLs);
            this.changeLogHash = hash;
            this.changeLogSize = size;
            this.changeLogContentSize = contentSize;
        } else {
            this.changelogURLs = null;
            this.changeLogHash = null;
            this.changeLogSize = -1;
            this.changeLogContentSize = -1;
        }
    }

    @Override
    public void setChangeLogText(String txt) {
        this.changelogText = txt;

    }

    @Override
    public List<String> getUpdateFlags() {
        return null;
    }

    @Override
    public String getRevisionName() {

        return null;
    }

}
