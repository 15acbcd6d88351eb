/*
 * Moves, deletes and hard-links files with java.nio.file.Files, replacing the move and delete
 * steps of DefaultFileAccessHandler and adding hard-link creation. Every NIO IOException is
 * wrapped in an ExtIOException subtype carrying the affected files. Moves on Windows get one
 * delayed retry after an AccessDeniedException. Deletes fall back through a writable-flag retry
 * and then File.delete.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotCreateHardlinkExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotDeleteFileExtIOException;
import org.jalvirix.utils.extioexceptions.CouldNotRenameDirectory;
import org.jalvirix.utils.extioexceptions.CouldNotRenameFile;
import org.jalvirix.utils.extioexceptions.FileNotFoundExtIOException;
import org.jalvirix.utils.os.CrossSystem;

public class DefaultFileAccessNIOHandler extends DefaultFileAccessHandler {
    public DefaultFileAccessNIOHandler(final UpdateClient updateClient) {
        super(updateClient);
    }

    public DefaultFileAccessNIOHandler(final UpdateClient updateClient, final AccessCallback callback) {
        super(updateClient, callback);
    }

    /**
     * The parent directory of dest is created first. With deleteDest an existing dest is replaced;
     * without it, an existing dest makes the move fail and surface as CouldNotRenameFile or
     * CouldNotRenameDirectory.
     */
    @Override
    protected void moveImpl(File src, File dest, boolean deleteDest) throws ExtIOException {
        // Fails early with a file-specific error instead of letting Files.move throw
        // NoSuchFileException.
        if (!src.exists()) {
            throw new FileNotFoundExtIOException(UpdTrans.I().getErrorCannotMoveNonExistingFile(), null, src);
        }
        // Read before the move, because once src has moved src.isDirectory() can no longer tell
        // which exception type to raise.
        boolean isDir = src.isDirectory();
        mkdirs(dest.getParentFile());
        final Path srcPath = src.toPath();
        final Path destPath = dest.toPath();
        try {
            try {
                if (deleteDest) {
                    Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(srcPath, destPath);
                }
            } catch (AccessDeniedException e) {
                // Only Windows gets a second attempt after a 500 ms pause; on other systems the
                // AccessDeniedException goes straight to the outer handler.
                if (CrossSystem.isWindows()) {
                    // On Windows, wait briefly and retry the move once
                    try {
                        System.out.println("Apply workaround for java.nio.file.Files.move(" + srcPath.toString() + "," + destPath.toString());
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        // Raise original Exception
                        throw e;
                    }
                    // If src disappeared during the pause, no retry is made and the method returns
                    // without an exception.
                    if (src.exists()) {
                        // Retry after short Wait.
                        if (deleteDest) {
                            Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            Files.move(srcPath, destPath);
                        }
                    }
                } else {
                    throw e;
                }
            }
        } catch (IOException e) {
            if (isDir) {
                throw new CouldNotRenameDirectory(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), e, dest, src);
            } else {
                throw new CouldNotRenameFile(UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dest), e, dest, src);
            }
        }
    }

    /**
     * Returns false only when the file did not exist. On an IOException it clears the read-only
     * state and tries once more; if that fails too, File.delete is the last attempt. Example: a
     * read-only file makes the first deleteIfExists throw, setWritable(true) succeeds and the
     * second call returns true.
     */
    @Override
    protected boolean deleteFileIfExistsImpl(File file) throws ExtIOException {
        try {
            try {
                return Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                if (file.setWritable(true)) {
                    return Files.deleteIfExists(file.toPath());
                } else {
                    throw e;
                }
            }
        } catch (IOException e) {
            // Throws only if File.delete fails and the file still exists; a file that vanished
            // meanwhile counts as deleted.
            if (!file.delete() && file.exists()) {
                throw new CouldNotDeleteFileExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(file), e, file);
            }
        }
        return true;
    }

    /**
     * Takes a READ access on src and a WRITE access on dest, and releases them in reverse order
     * through the nested finally blocks, even when the link cannot be made.
     */
    @Override
    public void createHardlink(File src, File dest) throws ExtIOException {
        request(src, FileAccessType.READ);
        try {
            request(dest, FileAccessType.WRITE);
            try {
                final Path srcPath = src.toPath();
                final Path destPath = dest.toPath();
                mkdirs(dest.getParentFile());
                try {
                    // Files.createLink takes the new link first and the existing file second, so
                    // dest becomes a second name for the data of src.
                    Files.createLink(destPath, srcPath);
                } catch (IOException e) {
                    throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
                } catch (UnsupportedOperationException e) {
                    throw new CouldNotCreateHardlinkExtIOException(null, e, src, dest);
                }
            } finally {
                release(dest, FileAccessType.WRITE);
            }
        } finally {
            release(src, FileAccessType.READ);
        }
    }
}
