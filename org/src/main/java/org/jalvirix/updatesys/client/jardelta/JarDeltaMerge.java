/*
 * Builds a new jar by merging a delta jar into a local jar and writing the result to a third file.
 * mergeJarDelta drives the run: it writes the manifest first, then copies every diff entry, then
 * copies the local entries that the diff did not replace or mark as removed. The diff pass fills
 * the instance's name sets, and the local pass reads them, so the two copyJarEntries calls must
 * run in that order. Entries whose names end in ".removed" are never copied; in the diff they list
 * files, directories or whole prefixes to drop from the local jar.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.LogAndIgnoreException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.utils.logging2.LogInterface;

public class JarDeltaMerge {
    private final File          diffFile;
    private final File          localFile;
    private final File          resultFile;
    private LogInterface        logger;
    /**
     * Scratch buffer reused by every read loop in the class, including the CRC pass, so one
     * instance should not run two copies at once.
     */
    private final byte[]        buffer            = new byte[32767];
    /**
     * A value of zero or less makes mergeJarDelta write to the file stream unbuffered; the default
     * is 1 MiB.
     */
    private int                 outputBufferSize  = 1024 * 1024;
    /**
     * Names collected from the diff pass and checked during the local pass. Directory names in a
     * zip end with "/", so a folder and a file with the same stem do not collide.
     */
    private final HashSet<String>     removeFile        = new HashSet<String>();
    private final HashSet<String>     removeDirectory   = new HashSet<String>();
    private final HashSet<String>     removeRecursive   = new HashSet<String>();
    private final HashSet<String>     modifiedFiles     = new HashSet<String>();
    private final HashSet<String>     modifiedFolders   = new HashSet<String>();
    private boolean             logUpdates;
    private UpdateNotifyInterface callback;

    public JarDeltaMerge(File diffFile, File localFile, File resultFile) {
        this(diffFile, localFile, resultFile, null);
    }

    public JarDeltaMerge(File diffFile, File localFile, File resultFile, UpdateNotifyInterface notifier) {
        this.diffFile = diffFile;
        this.localFile = localFile;
        this.resultFile = resultFile;
        this.callback = notifier;
    }

    /**
     * Copies each entry of sourceFile into dest and returns how many non-directory entries were
     * written. Directories, the manifest and ".removed" markers are not counted. With sourceIsDiff
     * true it records names and removals; with false it skips any entry the diff replaced or
     * removed. Diff detection below compares with == against diffFile, so logging and the callback
     * fire only for that exact File object.
     */
    public int copyJarEntries(File sourceFile, JarOutputStream dest, boolean sourceIsDiff) throws IOException {
        LogInterface llogger = getLogger();
        int ret = 0;
        ZipFile sourceJar = new ZipFile(sourceFile);
        try {
            Enumeration<? extends ZipEntry> enume = sourceJar.entries();
            entries: while (enume.hasMoreElements()) {
                ZipEntry sourceEntry = enume.nextElement();
                final String path = sourceEntry.getName();
                if (this.logger != null && this.diffFile == sourceFile && isLogUpdates()) {
                    this.logger.info("Update " + path);
                }
                if (this.diffFile == sourceFile && this.callback != null) {
                    callback.onUpdatedJarDiff(path);
                }
                // In the local pass the marker is still parsed but its mode is ignored, and the
                // entry is not copied in either pass.
                if (path.endsWith(".removed")) {
                    // marker entry describing a file or directory that is removed by the delta
                    final InputStream is = sourceJar.getInputStream(sourceEntry);
                    RemovedJarFile removedJarFile;
                    try {
                        removedJarFile = RemovedJarFile.readZipEntry(is);
                    } finally {
                        is.close();
                    }
                    if (sourceIsDiff) {
                        switch (removedJarFile.getMode()) {
                        case FILE:
                            removeFile.add(removedJarFile.getPath());
                            break;

                        case DIRECTORY:
                            removeDirectory.add(removedJarFile.getPath());
                            break;

                        case RECURSIVE:
                            removeRecursive.add(removedJarFile.getPath());
                            break;

                        // An unknown mode aborts the whole merge through the IOException.
                        default:
                            throw new IOException("Unsupported Mode:" + removedJarFile.getMode() + "|Path:" + path);
                        }
                    }
                } else if (!"META-INF/MANIFEST.MF".equals(path)) {
                    if (sourceIsDiff) {
                        if (sourceEntry.isDirectory()) {
                            modifiedFolders.add(sourceEntry.getName());
                        } else {
                            modifiedFiles.add(sourceEntry.getName());
                        }
                    } else {
                        if (sourceEntry.isDirectory()) {
                            // Skipping names the diff already wrote avoids a duplicate-entry
                            // failure in JarOutputStream. For example, if both jars hold
                            // "a/B.class", the diff copy was recorded in modifiedFiles and the
                            // local one is dropped.
                            if (removeDirectory.contains(path) || modifiedFolders.contains(path)) {
                                continue;
                            }
                        } else {
                            if (removeFile.contains(path) || modifiedFiles.contains(path)) {
                                continue;
                            }
                        }
                        // This is a plain string-prefix test: a recursive removal of "lib/" drops
                        // "lib/x.jar" and "lib/sub/", and a removal of "lib" would also drop
                        // "library.txt".
                        for (String purge : removeRecursive) {
                            if (path.startsWith(purge)) {
                                continue entries;
                            }
                        }
                    }
                    // Size, time and extra bytes are carried over. A DEFLATED entry gets its
                    // compressed size and CRC recomputed by the stream as it writes.
                    JarEntry destEntry = new JarEntry(sourceEntry.getName());
                    destEntry.setSize(sourceEntry.getSize());
                    destEntry.setTime(sourceEntry.getTime());
                    destEntry.setExtra(sourceEntry.getExtra());
                    switch (sourceEntry.getMethod()) {
                    // ZipOutputStream requires size, compressed size and CRC before a STORED entry
                    // is put, so a missing CRC must be computed before putNextEntry.
                    case ZipOutputStream.STORED:
                        long crc32 = sourceEntry.getCrc();
                        // ZipEntry reports -1 when the CRC is unknown. The entry is then read once
                        // fully through a CRC32 checksum and opened again below for the copy.
                        if (crc32 == -1) {
                            if (llogger != null) {
                                llogger.warning("Warning! Calculate CRC32 for '" + sourceEntry.getName() + "' in '" + sourceFile.getPath() + "'");
                            }
                            final InputStream is = sourceJar.getInputStream(sourceEntry);
                            try {
                                final CheckedInputStream cis = new CheckedInputStream(is, new CRC32());
                                while (cis.read(buffer) >= 0) {
                                }
                                crc32 = cis.getChecksum().getValue();
                                cis.close();
                            } finally {
                                is.close();
                            }
                        }
                        destEntry.setMethod(ZipOutputStream.STORED);
                        destEntry.setCompressedSize(sourceEntry.getCompressedSize());
                        destEntry.setCrc(crc32);
                        break;

                    default:
                        // Every method other than STORED is rewritten as DEFLATED.
                        destEntry.setMethod(ZipOutputStream.DEFLATED);
                    }
                    dest.putNextEntry(destEntry);
                    if (!destEntry.isDirectory()) {
                        InputStream input = sourceJar.getInputStream(sourceEntry);
                        try {
                            int len = -1;
                            while ((len = input.read(buffer)) != -1) {
                                if (len > 0) {
                                    dest.write(buffer, 0, len);
                                }
                            }
                        } finally {
                            input.close();
                        }
                        ret += 1;
                    }
                    dest.closeEntry();
                }
            }
        } finally {
            sourceJar.close();
        }
        return ret;
    }

    public boolean isLogUpdates() {
        return this.logUpdates;
    }

    public void setLogUpdates(boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    public LogInterface getLogger() {
        return this.logger;
    }

    public int getOutputBufferSize() {
        return this.outputBufferSize;
    }

    /**
     * Runs the whole merge through the client's FileAccessHandler. Any IOException before
     * out.close() leaves a partial result file and keeps the diff. Deleting the diff afterwards is
     * best effort: a failure is logged and ignored.
     */
    public void mergeJarDelta(UpdateClient updateClient) throws IOException {
        LogInterface llogger = getLogger();
        if (llogger != null) {
            llogger.info("Merge Jar " + this.localFile + " + " + this.diffFile + " = " + this.resultFile);
        }
        FileOutputStream stream = null;
        JarOutputStream out = null;
        FileAccessHandler fileSystem = updateClient.getFileSystem();
        try {
            // Any old result is removed and its parent folder is created before the file is opened
            // for writing without append.
            fileSystem.deleteFileIfExists(resultFile);
            fileSystem.mkdirs(resultFile.getParentFile());
            stream = fileSystem.openFileOutputStream(resultFile, false);
            int bufferSize = this.getOutputBufferSize();
            if (bufferSize > 0) {
                out = new JarOutputStream(new BufferedOutputStream(stream, bufferSize));
            } else {
                out = new JarOutputStream(stream);
            }
            // The diff's manifest wins. The local manifest is used only when the diff has none,
            // and if neither jar has one, the result has no manifest.
            if (!writeManifest(out, diffFile)) {
                writeManifest(out, localFile);
            }
            // The diff must be copied first so that its names and removal markers exist before the
            // local jar is filtered.
            int files = copyJarEntries(this.diffFile, out, true);
            if (llogger != null) {
                llogger.info("Merge Jar:apply delta: " + files);
            }
            files = copyJarEntries(this.localFile, out, false);
            if (llogger != null) {
                llogger.info("Merge Jar:copy rest: " + files);
            }
            // Closing the jar stream writes the zip directory; a failure there fails the merge
            // before the diff is deleted.
            out.close();
            try {
                fileSystem.deleteFileIfExists(diffFile);
            } catch (Throwable e) {
                LogAndIgnoreException.logTo(e, llogger);
            }
            if (llogger != null) {
                llogger.info("Merge Jar delete ok");
            }
        } finally {
            try {
                // The removal sets are emptied so a later call on the same instance starts without
                // old removals.
                this.removeDirectory.clear();
                this.removeFile.clear();
                this.removeRecursive.clear();
            } catch (Throwable e) {
            }
            // Closes the streams when the merge failed before out.close() above. The file stream is
            // closed separately in case the jar stream was never created.
            try {
                // If the merge failed before the jar stream was created, out is null. The
                // resulting exception is swallowed here, just like a second close after a
                // successful run.
                out.close();
            } catch (Exception e) {
            }
            if (llogger != null) {
                llogger.info("Merge Jar close 1");
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
            if (llogger != null) {
                llogger.info("Merge Jar close 2");
            }
        }
    }

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

    public void setOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }

    /**
     * Copies the META-INF/MANIFEST.MF entry of sourceJar into dest, always DEFLATED. Returns false
     * without writing anything when the jar has no such entry. Comparing against diffFile with ==
     * decides whether the update is logged and reported to the callback.
     */
    private boolean writeManifest(JarOutputStream dest, final File sourceJar) throws IOException {
        LogInterface llogger = getLogger();
        ZipFile source = new ZipFile(sourceJar);
        try {
            ZipEntry sourceEntry = source.getEntry("META-INF/MANIFEST.MF");
            if (sourceEntry == null) {
                return false;
            }
            if (this.diffFile == sourceJar) {
                if (llogger != null) {
                    llogger.info("Update Manifest: " + sourceJar);
                }
                if (this.callback != null) {
                    this.callback.onUpdatedJarDiff("META-INF/MANIFEST.MF");
                }
            }
            InputStream input = source.getInputStream(sourceEntry);
            try {
                ZipEntry destEntry = new ZipEntry(sourceEntry.getName());
                destEntry.setMethod(ZipOutputStream.DEFLATED);
                destEntry.setSize(sourceEntry.getSize());
                destEntry.setTime(sourceEntry.getTime());
                destEntry.setExtra(sourceEntry.getExtra());
                dest.putNextEntry(destEntry);
                int len;
                // A read may return zero bytes. Only positive counts are written, and the loop
                // ends at -1.
                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        dest.write(buffer, 0, len);
                    }
                }
                dest.closeEntry();
            } finally {
                input.close();
            }
        } finally {
            source.close();
        }
        return true;
    }
}
