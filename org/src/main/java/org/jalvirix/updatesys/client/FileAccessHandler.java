/*
 * Contract for every file operation the update client performs, with all failures reported as
 * ExtIOException. Callers bracket access to a path with request and release of FileAccessType
 * values, as createHardlink in the NIO handler does for READ on its source and WRITE on its
 * target.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;

public interface FileAccessHandler {
    /**
     * With deleteDest false, an existing dest makes the move fail.
     */
    void moveFile(File src, File dest, boolean deleteDest) throws ExtIOException;

    /**
     * Copy a file.
     *
     * @param srcFile
     * @param destFile
     * @param overwrite
     * @param sync
     * @throws ExtIOException
     */
    void copyFile(File srcFile, File destFile, boolean overwrite, IO.SYNC sync) throws ExtIOException;

    void writeToFile(File file, byte[] content) throws ExtIOException;

    void secureWrite(File file, byte[] content) throws ExtIOException;

    /**
     * Pairs with request for the same path and types; callers release in a finally block so a
     * failed operation does not leave the access held.
     */
    void release(File path, FileAccessType... types) throws ExtIOException;

    void request(File path, FileAccessType... types) throws ExtIOException;

    /**
     * The NIO implementation returns false only when the file did not exist.
     */
    boolean deleteFileIfExists(File path) throws ExtIOException;

    public FileInputStream openFileInputStream(File src) throws ExtIOException;

    public FileOutputStream openFileOutputStream(File file, boolean append)  throws ExtIOException;

    /**
     * Makes dest a hard link to src; the NIO implementation also creates the missing parent
     * directories of dest.
     */
    void createHardlink(File src, File dest) throws ExtIOException;

    public String readFileToString(File file) throws ExtIOException;

    void copyFolderRecursive(final File srcfile, final File dstfile, final boolean simulate, final FileFilter filter, final IO.SYNC sync) throws ExtIOException;

    boolean mkdirs(File f) throws ExtIOException;

}
