/*
 * Behaves like the default file access handler, except that it first calls the inherited mkdirs on
 * the parent directory of the target file. It does this for every copy, write, secure write, move
 * or output stream open, so these can write into folders that do not exist yet.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileOutputStream;

import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;

public class HotFixFileAccessHandler extends DefaultFileAccessHandler {

    public HotFixFileAccessHandler(UpdateClient updateClient) {
        super(updateClient);

    }

    @Override
    public void copyFile(File src, File dest, boolean deleteDest, IO.SYNC sync) throws ExtIOException {
        // Only the destination's parent is prepared; src is passed through unchanged.
        mkdirs(dest.getParentFile());

        super.copyFile(src, dest, deleteDest, sync);
    }

    @Override
    public void writeToFile(File file, byte[] content) throws ExtIOException {
        mkdirs(file.getParentFile());

        super.writeToFile(file, content);

    }

    @Override
    public void secureWrite(File file, byte[] data) throws ExtIOException {
        mkdirs(file.getParentFile());

        super.secureWrite(file, data);

    }

    @Override
    public void moveFile(File src, File dst, boolean deleteDest) throws ExtIOException {
        mkdirs(dst.getParentFile());
        super.moveFile(src, dst, deleteDest);
    }

    @Override
    public FileOutputStream openFileOutputStream(File dest, boolean append) throws ExtIOException {
        mkdirs(dest.getParentFile());

        return super.openFileOutputStream(dest, append);

    }

}
