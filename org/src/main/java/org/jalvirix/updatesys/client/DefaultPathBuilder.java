/*
 * Converts between absolute files and portable relative path strings, and derives per-application
 * storage files under a root directory. Relative paths may begin with ".%" keys, which stand for
 * absolute directories. Keys from the UpdateClient are checked first, then the builder's own keys.
 * The builder keeps two copies of its key list. One is sorted by value length for file-to-path
 * lookups, the other by key length for path-to-file lookups, and addReplacer re-sorts both.
 * fromRelPath confirms each resolved key path by converting it back with toRelPath. The root
 * defaults to the application home, and every storage file is resolved against the root current at
 * call time.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.os.DesktopSupportWindows;

public class DefaultPathBuilder implements PathBuilder {
    private static final String PROGRAM_DATA = ".%ProgramData";

    /**
     * Longest value first, so toRelPath picks the most specific directory. Example: with values
     * "C:\A" and "C:\A\B", the path "C:\A\B\x" is expressed through the "C:\A\B" key.
     */
    protected final List<ReplaceEntry> replacerListSortedOnValueLength = new ArrayList<ReplaceEntry>();

    /**
     * Volatile so that a root set by setRoot is seen by every thread that resolves storage files
     * afterwards.
     */
    private volatile File root;

    protected LogInterface logger;

    /**
     * Longest key first, so fromRelPath tries a longer key before a shorter key that is a prefix
     * of it.
     */
    private final List<ReplaceEntry> replacerListSortedOnKeyLength = new ArrayList<ReplaceEntry>();

    /**
     * @return the logger
     */
    public LogInterface getLogger() {
        return logger;
    }

    @Override
    public File getRoot() {
        return root;
    }

    @Override
    public void setRoot(final File root) {
        if (root == null) {
            throw new NullPointerException("root==null?");
        }
        this.root = root;
    }

    /**
     * Backslashes in the key are turned into slashes before comparing, so "a\b" finds the entry
     * stored as "a/b".
     */
    public ReplaceEntry getReplacerByKey(String key) {
        final String get = cleanReplacerKey(key);
        for (final ReplaceEntry es : replacerListSortedOnValueLength) {
            if (es.getKey().equals(get)) {
                return es;
            }
        }
        return null;
    }

    private String cleanReplacerKey(String key) {
        return key.replace("\\", "/");
    }

    public DefaultPathBuilder(final LogInterface logger) {
        this.logger = logger;

        // The root is set before the replacers, so it is already in place while
        // initDefaultReplacer runs.
        this.root = new File(Application.getHome());
        initDefaultReplacer(logger);

    }

    /**
     * Only Windows gets default keys. Both Program Files spellings map to the same 32-bit
     * directory. A null from either lookup makes addReplacer skip that key.
     */
    protected void initDefaultReplacer(LogInterface logger) {

        if (CrossSystem.isWindows()) {
            addReplacer(PROGRAM_DATA, getProgramData());
            String programFiles32Bit = DesktopSupportWindows.get32BitProgramFiles(logger);
            addReplacer(".%ProgramFiles", programFiles32Bit);
            addReplacer(".%Program Files", programFiles32Bit);
        }
    }

    public DefaultPathBuilder() {
        this(null);
    }

    protected void clearReplacer() {

        replacerListSortedOnValueLength.clear();
        replacerListSortedOnKeyLength.clear();
    }

    /**
     * A null key or value is logged (when a logger exists) and ignored. Entries with the same
     * normalized key are removed first, so adding a key again replaces its value. Both lists are
     * then rebuilt and re-sorted.
     */
    protected void addReplacer(final String key, final String value) {
        if (key == null) {

            if (logger != null) {
                logger.info("addReplacer with key==null?!");
            }
            return;
        } else if (value == null) {
            if (logger != null) {
                logger.info("addReplacer with key=" + key + " and value==null?!");
            }
            return;
        }
        String addKey = cleanReplacerKey(key);
        final ArrayList<ReplaceEntry> toRemove = new ArrayList<ReplaceEntry>();
        for (final ReplaceEntry es : replacerListSortedOnValueLength) {
            if (es.getKey().equals(addKey)) {
                toRemove.add(es);
            }
        }

        replacerListSortedOnValueLength.removeAll(toRemove);
        replacerListSortedOnValueLength.add(new ReplaceEntry(addKey, value));
        if (replacerListSortedOnValueLength.size() > 1) {
            Collections.sort(replacerListSortedOnValueLength, new Comparator<ReplaceEntry>() {

                // Orders two ints ascending, with the same result signs as Integer.compare.
                public int compare(final int x, final int y) {
                    return x < y ? -1 : x == y ? 0 : 1;
                }

                @Override
                public int compare(final ReplaceEntry o1, final ReplaceEntry o2) {
                    // Arguments are swapped (o2 before o1), which gives descending value length.
                    return compare(o2.getValue().length(), o1.getValue().length());
                }
            });

        }

        // Rebuilt from the value-sorted list on every add; Collections.sort is stable, so keys of
        // equal length keep their order by value length.
        replacerListSortedOnKeyLength.clear();
        replacerListSortedOnKeyLength.addAll(replacerListSortedOnValueLength);
        if (replacerListSortedOnKeyLength.size() > 1) {
            Collections.sort(replacerListSortedOnKeyLength, new Comparator<ReplaceEntry>() {

                public int compare(final int x, final int y) {
                    return x < y ? -1 : x == y ? 0 : 1;
                }

                @Override
                public int compare(final ReplaceEntry o1, final ReplaceEntry o2) {
                    return compare(o2.getKey().length(), o1.getKey().length());
                }
            });

        }

    }

    /**
     * A read-only view of the live list, so later addReplacer calls show through it.
     */
    public List<ReplaceEntry> getReplacerList() {
        return Collections.unmodifiableList(replacerListSortedOnValueLength);
    }

    /**
     * Client keys are matched in the client's own order, first match wins; builder keys are
     * matched longest first. An unmatched path starting with ".%" throws; any other path is
     * resolved against the working directory. Example: ".%ProgramData/x.txt" with value
     * "C:\ProgramData" becomes "C:\ProgramData/x.txt".
     */
    @Override
    public File fromRelPath(final UpdateClient updateClient, String relPath) {

        // Backslashes are normalized before matching because keys are stored with slashes.
        relPath = relPath.replaceAll("\\\\", "/");

        for (final ReplaceEntry es : updateClient.getClientReplacer()) {
            if (relPath.startsWith(es.getKey())) {

                return fromRelPathHandleEntry(updateClient, relPath, es);
            }
        }

        for (final ReplaceEntry es : replacerListSortedOnKeyLength) {
            if (relPath.startsWith(es.getKey())) {
                return fromRelPathHandleEntry(updateClient, relPath, es);

            }
        }
        if (relPath.startsWith(".%")) {
            throw new WTFException("Unresolveable Relative Path: " + relPath);
        }
        return new File(updateClient.getWorkingDirectory(), relPath);
    }

    /**
     * Appends the remainder after the key to the key's value and requires an absolute result, so a
     * key whose value is relative is rejected here.
     */
    protected File fromRelPathHandleEntry(final UpdateClient updateClient, String relPath, ReplaceEntry es) {
        final StringBuilder sb = new StringBuilder();

        sb.append(es.getValue());
        sb.append(relPath.substring(es.getKey().length()));
        final File ret = new File(sb.toString());
        if (!ret.isAbsolute()) {
            throw new WTFException("Path is not absolute: " + ret);
        }

        // Check
        final String reverse = toRelPath(updateClient, ret);
        // A key that shares its value with another key, such as ".%Program Files" with
        // ".%ProgramFiles", reverses to the key that toRelPath picks for that value.
        if (!StringUtils.equals(reverse, relPath) && !StringUtils.equals(reverse, toRelPath(updateClient, new File(es.getValue())) + relPath.substring(es.getKey().length()))) {
            // this should never happen and means the path construction between relPaths and path are not unique anymore.
            throw new WTFException("Bad Relative Path (.%-links) Setup! ReplacerKey:" + es.getKey() + "|relPath:" + relPath + "|path:" + ret + "|reverse:" + reverse);
        }
        // Reached only when the round trip gave back the same relative path, or the same remainder
        // behind the key chosen for this value.
        return ret;

    }

    /**
     * Returns the ProgramData folder, or null if none could be found.
     *
     * @param logger
     */
    public static String getProgramData(LogInterface logger) {
        // Tries the PROGRAMDATA and then the ALLUSERSPROFILE environment variables, then
        // "c:\ProgramData", then a ProgramData folder on each file-system root. A candidate is
        // accepted only if it exists. Returns null if none does, else the path with trailing
        // separators removed.
        String ret = null;

        try {
            String[] pathes = new String[] { "PROGRAMDATA", "ALLUSERSPROFILE" };
            SEARCHPATHES: for (final String name : pathes) {

                // The whole environment is scanned so that the variable name matches regardless of
                // case.
                for (final Map.Entry<String, String> es : System.getenv().entrySet()) {
                    if (StringUtils.equalsIgnoreCase(es.getKey(), name) && StringUtils.isNotEmpty(es.getValue())) {
                        final File testProgramFiles = new File(es.getValue());
                        if (testProgramFiles.exists()) {
                            ret = es.getValue();
                            break SEARCHPATHES;
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            if (logger != null) {
                logger.log(e);
            }
        }
        if (StringUtils.isEmpty(ret)) {
            /**
             * that value might not be right
             */
            ret = "c:\\ProgramData";
            if (!new File(ret).exists()) {

                ret = null;

            }
        }

        if (StringUtils.isEmpty(ret)) {
            // ret is cleared after each miss, so a root without ProgramData does not leave a
            // missing path as the result.
            for (final File path : File.listRoots()) {
                ret = new File(path, "ProgramData").getAbsolutePath();

                if (new File(ret).exists()) {
                    break;
                }
                ret = null;

            }
        }

        if (ret == null) {
            return ret;
        }

        // Trailing separators are stripped so that value plus remainder in fromRelPathHandleEntry
        // makes no doubled separator. Example: "C:\ProgramData\" becomes "C:\ProgramData".
        while (ret.endsWith("/") || ret.endsWith("\\")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    @Override
    public File getBackupFile(UpdateClient updateClient) {

        return getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/revertlistV2.txt");
    }

    /**
     * Every per-application file lives under this base relative to the root, in a folder named by
     * the application identifier; subclasses can move all of them by overriding it.
     */
    protected String getStorageBase() {
        return "cfg/versioninfo/";
    }

    @Override
    public File getFailedCleanupsFile(UpdateClient updateClient) {

        return getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/failedCleanupsV2.txt");
    }

    @Override
    public File getFilelist(UpdateClient updateClient) {

        return getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/filelist.txt");
    }

    @Override
    public String getOptionalConfigPath(UpdateClient updateClient) {

        return getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/extensions";
    }

    @Override
    public File getRepoStorageResource(UpdateClient updateClient, String path) {
        // An empty path yields the application's storage folder itself.
        if (StringUtils.isEmpty(path)) {
            return (getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/"));
        }
        return (getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/" + path));
    }

    /**
     * Used for the default ".%ProgramData" key. Unlike the static variant it reads only
     * PROGRAMDATA and then falls back to paths derived from APPDATA before trying
     * "c:\ProgramData".
     */
    protected String getProgramData() {
        String ret = null;
        try {
            SEARCHPATHES: for (final String name : new String[] { "PROGRAMDATA" }) {

                for (final Map.Entry<String, String> es : System.getenv().entrySet()) {
                    if (StringUtils.equalsIgnoreCase(es.getKey(), name) && StringUtils.isNotEmpty(es.getValue())) {
                        final File testProgramFiles = new File(es.getValue());
                        if (testProgramFiles.exists()) {
                            ret = es.getValue();
                            break SEARCHPATHES;
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            if (logger != null) {
                logger.log(e);
            }
        }

        if (StringUtils.isEmpty(ret)) {

            /**
             * Fallback: take the drive of APPDATA and try "<drive>\Users\All Users".
             */

            String appdata = System.getenv("APPDATA");
            if (appdata != null) {
                // Keeps everything up to and including the first backslash. Example:
                // "C:\Users\bob\AppData\Roaming" gives "C:\", so the candidate is "C:\Users\All
                // Users". With no backslash the result is empty and this fallback is skipped.
                appdata = appdata.substring(0, appdata.indexOf("\\") + 1);
                if (StringUtils.isNotEmpty(appdata)) {
                    ret = appdata + "Users\\All Users";
                    if (new File(ret).exists()) {
                        try {
                            // Canonicalizing resolves links in the path; if that fails, the
                            // existing path is kept and the error logged.
                            ret = new File(ret).getCanonicalPath();

                        } catch (final Throwable e) {

                            if (logger != null) {
                                logger.log(e);
                            }

                        }
                    } else {
                        ret = null;
                    }

                }
            }
        }
        if (StringUtils.isEmpty(ret)) {

            /**
             * Fallback: replace the user name in APPDATA with "All Users".
             */

            String appdata = System.getenv("APPDATA");
            String username = System.getenv("USERNAME");
            if (appdata != null && username != null && StringUtils.containsIgnoreCase(appdata, username)) {
                // Example: "C:\Users\bob\AppData\Roaming" with USERNAME "bob" becomes
                // "C:\Users\All Users\AppData\Roaming", and it is kept only if that directory
                // exists.
                ret = appdata.replace("\\" + username + "\\", "\\All Users\\");
                if (!new File(ret).exists()) {

                    ret = null;

                }
            }

        }
        if (StringUtils.isEmpty(ret)) {
            /**
             * that value might not be right
             */
            ret = "c:\\ProgramData";
            if (!new File(ret).exists()) {

                ret = null;

            }
        }

        if (ret == null) {
            return ret;
        }

        // Same trailing-separator stripping as the static variant, for the same reason.
        while (ret.endsWith("/") || ret.endsWith("\\")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    @Override
    public File getRevisionFile(UpdateClient updateClient) {
        return getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/rev");
    }

    @Override
    public File getServerOptionsFilePath(UpdateClient updateClient) {
        return getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/serverOptions.json");
    }

    @Override
    public File getTmpFolder(UpdateClient updateClient) {
        // The temporary folder is shared across applications, unlike the identifier-based storage
        // files.
        return getResource("tmp/update/");
    }

    @Override
    public File getUIDFile(UpdateClient updateClient) {
        return getResource("cfg/uid");
    }

    /**
     * Resolves against the root at call time, so a setRoot moves every derived file.
     */
    private File getResource(String path) {
        return new File(getRoot(), path);
    }

    @Override
    public String toRelPath(final UpdateClient updateClient, final File f) {
        if (!f.isAbsolute()) {
            throw new WTFException("File must be absolute: " + f.getAbsolutePath());
        }
        String path = f.getAbsolutePath();
        for (final ReplaceEntry es : updateClient.getClientReplacer()) {

            if (path.startsWith(es.getValue())) {
                final StringBuilder sb = new StringBuilder();

                sb.append(es.getKey());
                sb.append(path.substring(es.getValue().length()));

                return sb.toString().replaceAll("\\\\", "/");
            }
        }
        for (final ReplaceEntry es : replacerListSortedOnValueLength) {

            if (path.startsWith(es.getValue())) {
                final StringBuilder sb = new StringBuilder();

                sb.append(es.getKey());
                sb.append(path.substring(es.getValue().length()));

                return sb.toString().replaceAll("\\\\", "/");
            }
        }

        // With no value matching, the path is expressed relative to the working directory, the
        // inverse of fromRelPath's last step.
        return Files.getRelativePath(updateClient.getWorkingDirectory(), f);

    }

    @Override
    public File getPingFile(UpdateClient updateClient) {

        return getResource("cfg/ping");
    }
}
