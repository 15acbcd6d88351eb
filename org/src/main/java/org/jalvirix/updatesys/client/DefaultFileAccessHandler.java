/*
 * Performs the client's file operations through java.io.File and NIO, guarding the compound ones
 * with per-path locks. request and release form a reentrant lock per absolute path, kept in one
 * shared map. moveFile, deleteFileIfExists, copyFile, writeToFile and readFileToString wrap their
 * work in request/release pairs, while the *Impl helpers do the raw work and expect the caller to
 * hold the locks already. secureWrite builds on writeToFile and moveFile, and copyFolderRecursive
 * walks a tree calling copyFile per file. Opening streams and creating hard links take no lock.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.extioexceptions.CouldNotCreateHardlinkExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotRenameDirectory;
import org.jalvirix.utils.extioexceptions.CouldNotRenameFile;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;

/**
 * File access through java.io.File. request/release lock a path for one thread at a time (the
 * owning thread may request it again); streams are not locked.
 */
public class DefaultFileAccessHandler implements FileAccessHandler {
    /**
     * Lock record for one path: the thread holding it and how many unreleased requests that thread
     * has made, so a nested request by the owner only raises count.
     */
    private static class PathLock {
        private Thread owner;
        private int    count;
    }

    protected final UpdateClient            updateClient;
    private final AccessCallback            callback;
    /**
     * Keyed by File.getAbsolutePath(), which does not resolve ".." or links, so "a/../b" and "b"
     * get separate locks; this map is also the monitor that waiting requesters block on.
     */
    private final HashMap<String, PathLock> locks = new HashMap<String, PathLock>();

    public DefaultFileAccessHandler(final UpdateClient updateClient) {
        this(updateClient, null);
    }

    /**
     * callback may be null; request then skips it.
     */
    public DefaultFileAccessHandler(final UpdateClient updateClient, final AccessCallback callback) {
        this.updateClient = updateClient;
        this.callback = callback;
    }

    @Override
    public void request(final File path, final FileAccessType... types) throws ExtIOException {
        final String key = path.getAbsolutePath();
        synchronized (this.locks) {
            PathLock lock = this.locks.get(key);
            while (lock != null && lock.owner != Thread.currentThread()) {
                try {
                    // wait gives up the monitor so the owner can enter release; the entry is read
                    // again afterwards because notifyAll wakes every waiter and another may have
                    // taken the path first.
                    this.locks.wait();
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag that wait cleared, so callers further up still
                    // see it.
                    Thread.currentThread().interrupt();
                    throw new ExtIOException("Interrupted while waiting for " + path, e);
                }
                lock = this.locks.get(key);
            }
            if (lock == null) {
                lock = new PathLock();
                lock.owner = Thread.currentThread();
                this.locks.put(key, lock);
            }
            // Example: the owner requests twice, count is 2; the first release leaves 1 and the
            // path stays locked.
            lock.count++;
        }
        // The callback runs outside the monitor, after the lock is held, so a slow callback does
        // not hold up requests for other paths.
        if (this.callback != null) {
            this.callback.onAccessRequested(path, types);
        }
    }

    @Override
    public void release(final File path, final FileAccessType... types) throws ExtIOException {
        final String key = path.getAbsolutePath();
        synchronized (this.locks) {
            final PathLock lock = this.locks.get(key);
            // Also throws when a thread that does not own the path releases it, so only the owner
            // can free a lock.
            if (lock == null || lock.owner != Thread.currentThread()) {
                throw new ExtIOException("Released without request: " + path);
            }
            if (--lock.count == 0) {
                this.locks.remove(key);
                // Wakes the waiters of all paths, since they share one monitor; each rechecks its
                // own key.
                this.locks.notifyAll();
            }
        }
    }

    @Override
    public void moveFile(final File src, final File dest, final boolean deleteDest) throws ExtIOException {
        this.request(src, FileAccessType.WRITE);
        try {
            this.request(dest, FileAccessType.WRITE);
            try {
                this.moveImpl(src, dest, deleteDest);
            } finally {
                this.release(dest, FileAccessType.WRITE);
            }
        } finally {
            this.release(src, FileAccessType.WRITE);
        }
    }

    /**
     * Renames src to dest; a file that cannot be renamed (e.g. across file systems) is copied and
     * then deleted. An existing dest is deleted first only if deleteDest is set.
     */
    protected void moveImpl(final File src, final File dest, final boolean deleteDest) throws ExtIOException {
        // Steps run in this order: missing src, occupied dest, rename, then the copy fallback.
        if (!src.exists()) {
            throw new FileNotFoundExtIOException(UpdTrans.I().getErrorCannotMoveNonExistingFile(), null, src);
        }
        final boolean isDir = src.isDirectory();
        final String msg = UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest);
        if (dest.exists()) {
            if (!deleteDest) {
                throw isDir ? new CouldNotRenameDirectory(msg, null, dest, src) : new CouldNotRenameFile(msg, null, dest, src);
            }
            // File.delete fails on a non-empty folder, so a non-empty folder at dest makes this
            // throw.
            this.deleteFileIfExistsImpl(dest);
        }
        // Creates the parent folders so a rename into a new location can succeed; mkdirs returns
        // false for a null parent.
        this.mkdirs(dest.getParentFile());
        if (src.renameTo(dest)) {
            return;
        }
        // Folders have no copy fallback, so a folder that cannot be renamed fails here.
        if (isDir) {
            throw new CouldNotRenameDirectory(msg, null, dest, src);
        }
        try {
            // Files.copy without options fails if dest exists; dest was cleared above, so only a
            // file appearing meanwhile makes this fail.
            Files.copy(src.toPath(), dest.toPath());
        } catch (final IOException e) {
            throw new CouldNotRenameFile(msg, e, dest, src);
        }
        // src is deleted only after the copy succeeded; if this delete fails both copies remain
        // and an exception is thrown.
        this.deleteFileIfExistsImpl(src);
    }

    @Override
    public boolean deleteFileIfExists(final File path) throws ExtIOException {
        this.request(path, FileAccessType.WRITE);
        try {
            return this.deleteFileIfExistsImpl(path);
        } finally {
            this.release(path, FileAccessType.WRITE);
        }
    }

    /**
     * @return false if the file did not exist
     */
    protected boolean deleteFileIfExistsImpl(final File file) throws ExtIOException {
        if (!file.exists()) {
            return false;
        }
        // A failed delete still counts as done when the file is gone anyway, for example removed
        // by another process meanwhile.
        if (!file.delete() && file.exists()) {
            throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(file), null, file);
        }
        return true;
    }

    /**
     * Without overwrite, an existing destination is an error.
     */
    @Override
    public void copyFile(final File srcFile, final File destFile, final boolean overwrite, final IO.SYNC sync) throws ExtIOException {
        this.request(srcFile, FileAccessType.READ);
        try {
            this.request(destFile, FileAccessType.WRITE);
            try {
                // The existence check runs while dest is locked, so no other caller of this
                // handler can create it between check and copy.
                if (!overwrite && destFile.exists()) {
                    throw new ExtIOException("Could not copy " + srcFile + " to " + destFile + ": the destination exists");
                }
                IO.copyFile(srcFile, destFile, sync);
            } catch (final ExtIOException e) {
                // Passes ExtIOException on unchanged so only other IOExceptions get the generic
                // wrapper.
                throw e;
            } catch (final IOException e) {
                throw new ExtIOException("Could not copy " + srcFile + " to " + destFile, e);
            } finally {
                this.release(destFile, FileAccessType.WRITE);
            }
        } finally {
            this.release(srcFile, FileAccessType.READ);
        }
    }

    @Override
    public void writeToFile(final File file, final byte[] content) throws ExtIOException {
        this.request(file, FileAccessType.WRITE);
        try {
            // Files.write with default options creates the file or truncates an existing one.
            Files.write(file.toPath(), content);
        } catch (final IOException e) {
            throw new ExtIOException("Could not write " + file, e);
        } finally {
            this.release(file, FileAccessType.WRITE);
        }
    }

    /**
     * Writes a temporary file beside file and moves it over file, so file is never half written.
     */
    @Override
    public void secureWrite(final File file, final byte[] content) throws ExtIOException {
        // The temporary name is the absolute path plus ".secureWrite", in the same folder, so the
        // move is usually a plain rename.
        final File tmp = new File(file.getAbsolutePath() + ".secureWrite");
        try {
            this.writeToFile(tmp, content);
            // deleteDest true replaces an existing file; writeToFile and moveFile each take and
            // free their own locks.
            this.moveFile(tmp, file, true);
        } finally {
            // After a successful move tmp no longer exists; after a failure this removes the
            // leftover.
            tmp.delete();
        }
    }

    @Override
    public FileInputStream openFileInputStream(final File src) throws ExtIOException {
        try {
            // Returns an unlocked stream that the caller must close.
            return new FileInputStream(src);
        } catch (final FileNotFoundException e) {
            throw new FileNotFoundExtIOException(e.getMessage(), e, src);
        }
    }

    @Override
    public FileOutputStream openFileOutputStream(final File file, final boolean append) throws ExtIOException {
        try {
            return new FileOutputStream(file, append);
        } catch (final FileNotFoundException e) {
            throw new ExtIOException("Could not write " + file, e);
        }
    }

    @Override
    public void createHardlink(final File src, final File dest) throws ExtIOException {
        try {
            // createLink takes the new link first, so dest becomes a second name for src's
            // existing data.
            Files.createLink(dest.toPath(), src.toPath());
        } catch (final IOException | UnsupportedOperationException e) {
            throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
        }
    }

    @Override
    public String readFileToString(final File file) throws ExtIOException {
        this.request(file, FileAccessType.READ);
        try {
            // Bytes are decoded as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new ExtIOException("Could not read " + file, e);
        } finally {
            this.release(file, FileAccessType.READ);
        }
    }

    /**
     * Copies the files and folders below srcfile that filter accepts (all if it is null) into
     * dstfile, overwriting files. With simulate nothing is written; it only checks that every
     * source is readable and every existing destination writable.
     */
    @Override
    public void copyFolderRecursive(final File srcfile, final File dstfile, final boolean simulate, final FileFilter filter, final IO.SYNC sync) throws ExtIOException {
        // listFiles returns null when srcfile is not a folder or cannot be read. The filter
        // applies at each level, so a rejected folder is skipped with all its content.
        final File[] children = srcfile.listFiles(filter);
        if (children == null) {
            throw new FileNotFoundExtIOException("Not a readable folder: " + srcfile, null, srcfile);
        }
        if (simulate) {
            // In simulate mode a missing dstfile passes, since a real run would create it.
            if (dstfile.exists() && (!dstfile.isDirectory() || !dstfile.canWrite())) {
                throw new ExtIOException("Cannot write to " + dstfile);
            }
        } else {
            this.mkdirs(dstfile);
        }
        for (final File f : children) {
            final File dest = new File(dstfile, f.getName());
            if (f.isDirectory()) {
                this.copyFolderRecursive(f, dest, simulate, filter, sync);
            } else if (!simulate) {
                this.copyFile(f, dest, true, sync);
            } else if (!f.canRead() || dest.exists() && (dest.isDirectory() || !dest.canWrite())) {
                throw new ExtIOException("Cannot copy " + f + " to " + dest);
            }
        }
    }

    /**
     * @return true if the folder was created, false if f is null or already a folder
     */
    @Override
    public boolean mkdirs(final File f) throws ExtIOException {
        // Null is accepted because callers pass getParentFile(), which is null for a path without
        // parent.
        if (f == null || f.isDirectory()) {
            return false;
        }
        // mkdirs returns false when someone else created the folder meanwhile; that case still
        // returns true.
        if (!f.mkdirs() && !f.isDirectory()) {
            throw new ExtIOException("Could not create folder " + f);
        }
        return true;
    }
}
