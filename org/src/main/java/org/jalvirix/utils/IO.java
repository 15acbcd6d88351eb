package org.jalvirix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;

public class IO {
    /**
     * DATA forces the copied bytes to the disk before copyFile returns.
     */
    public static enum SYNC {
        NONE,
        DATA
    }

    /**
     * Reads the stream to its end as UTF-8; the stream is not closed.
     */
    public static String readInputStreamToString(final InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String readFileToTrimmedString(final File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Replaces an existing dest.
     */
    public static void copyFile(final File src, final File dest) throws IOException {
        copyFile(src, dest, SYNC.NONE);
    }

    public static void copyFile(final File src, final File dest, final SYNC sync) throws IOException {
        java.nio.file.Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (sync == SYNC.DATA) {
            final FileOutputStream fos = new FileOutputStream(dest, true);
            try {
                fos.getFD().sync();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Copies the content of src into dest. An existing file in dest is replaced when overwrite is
     * true, else an IOException is thrown.
     */
    public static void copyFolderRecursive(final File src, final File dest, final boolean overwrite) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Could not create " + dest);
        }
        final File[] children = src.listFiles();
        if (children == null) {
            throw new IOException("Could not list " + src);
        }
        for (final File f : children) {
            final File target = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyFolderRecursive(f, target, overwrite);
            } else if (target.exists() && !overwrite) {
                throw new IOException("Already exists: " + target);
            } else {
                copyFile(f, target);
            }
        }
    }
}
