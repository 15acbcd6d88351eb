/*
 * Holds the server's answer that a package is ready: target revision, package hash and sizes,
 * encryption flag, download URLs, and an optional changelog download. It can be built from values
 * or parsed from the response lines, and getFields puts the same values back in the same order for
 * ServerResponse.getBytes to write. The changelog fields are set as a group by setChangeLog, and
 * the changelog text arrives separately through setChangeLogText.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;

public class PackageResponse extends ServerResponse implements PackageResponseInterface {

    private final int           destRevision;
    private final String        packageHash;
    private final long          packageSize;
    private final long          packageContentSize;
    private final boolean       packageEncrypted;

    /**
     * Not final, unlike the other package fields, because the parsing constructor assigns it only
     * after reading the optional changelog line.
     */
    private DownloadUrlList     packageUrls;

    /**
     * The four changelog fields are always assigned together by setChangeLog: all set when the
     * changelog has URLs, otherwise null and -1.
     */
    private String              changeLogHash   = null;
    private long                changeLogSize   = -1;
    private long                changeLogContentSize      = -1;
    private DownloadUrlList     changeLogURLs   = null;
    private String changelogText;

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return null;
    }

    @Override
    public String getChangeLogText() {
        return changelogText;
    }

    /**
     * Creates a response with no changelog; call setChangeLog afterwards to add one.
     */
    public PackageResponse(int destRevision, String hash, long size, long contentSize, boolean encrypted, DownloadUrlList urls) {
        super(ResponseStatus.URL);
        this.destRevision = destRevision;
        packageHash = hash;
        packageSize = size;
        packageContentSize=contentSize;
        packageEncrypted = encrypted;
        packageUrls = urls;
    }

    /**
     * lines[0] is the status line and is skipped. For example,
     * {"URL","42","abc","100","80","1","m1"} gives revision 42, hash "abc", size 100, content size
     * 80, no changelog, encrypted true, and URLs parsed from index 6 to the end. A line that is
     * too short or a non-numeric number field throws.
     */
    public PackageResponse(String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.URL);
        destRevision = Integer.parseInt(lines[1]);
        packageHash = lines[2];
        packageSize = Long.parseLong(lines[3]);
        packageContentSize = Long.parseLong(lines[4]);

        int parseIndex = 5;
        // Index 5 is either the encryption flag or a changelog line. Any value other than exactly
        // "0" or "1" is taken as a changelog line, and the flag then moves to index 6.
        if (!"0".equals(lines[parseIndex]) && !"1".equals(lines[parseIndex])) {
            String[] changeLogInfos = lines[parseIndex++].split(";");
            // The changelog line has the form hash;size;contentSize;url;url... Fewer than three
            // parts throws. With exactly three parts the URL list is empty, and setChangeLog then
            // drops the changelog.
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));
        }

        packageEncrypted = "1".equals(lines[parseIndex++]);
        // Every line after the flag is treated as a package URL.
        packageUrls = DownloadUrlList.parse(Arrays.copyOfRange(lines, parseIndex++, lines.length));
    }

    @Override
    public long getChangeLogContentSize() {
        return changeLogContentSize;
    }

    @Override
    public String getChangeLogHash() {
        return changeLogHash;
    }

    @Override
    public long getChangeLogSize() {
        return changeLogSize;
    }

    @Override
    public DownloadUrlList getChangeLogUrls() {
        return changeLogURLs;
    }

    @Override
    public long getContentSize() {
        return packageContentSize;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        // The changelog goes in as one ';'-joined value, between content size and the encryption
        // flag, so that the parsing constructor finds it at index 5. It is left out whenever
        // setChangeLog stored no URLs.
        if (changeLogURLs != null && changeLogURLs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(changeLogHash);
            sb.append(";");
            sb.append(changeLogSize);
            sb.append(";");
            sb.append(changeLogContentSize);
            for (final DownloadMirror u : changeLogURLs) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(u.toString());
            }
            return new Object[] { destRevision, packageHash, packageSize,packageContentSize, sb.toString(), packageEncrypted, packageUrls };
        }
        return new Object[] { destRevision, packageHash, packageSize,packageContentSize, packageEncrypted, packageUrls };
    }

    @Override
    public String getHash() {
        return packageHash;
    }

    @Override
    public long getSize() {
        return packageSize;
    }

    @Override
    public DownloadUrlList getUrls() {
        return packageUrls;
    }

    @Override
    public boolean isEncrypted() {
        return packageEncrypted;
    }

    /**
     * The changelog is kept only when urls is non-null and non-empty. Otherwise every changelog
     * field is reset, so a stale changelog cannot remain.
     */
    public void setChangeLog(String hash, long size,long contentSize, DownloadUrlList urls) {

        if (urls != null && urls.size() > 0) {
            changeLogURLs = urls;
            changeLogHash = hash;
            changeLogSize = size;
            changeLogContentSize = contentSize;
        } else {
            changeLogURLs = null;
            changeLogHash = null;
            changeLogSize = -1;
            changeLogContentSize=-1;
        }
    }

    @Override
    public void setChangeLogText(String txt) {
         this.changelogText=txt;

    }

    @Override
    public String getPong() {
        return null;
    }

    @Override
    public List<String> getUpdateFlags() {
        return null;
    }


    @Override
    public String getRevisionName() {
        return null;
    }

    @Override
    public Revision _getRevision() {
      
        return new Revision(getDestRevision(), getRevisionName());
    }
}
