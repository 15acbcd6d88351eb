package org.jalvirix.utils;

import java.io.File;
import java.io.IOException;

public class Files {
    public static abstract class AbstractHandler<T extends Exception> {
        public abstract void onFile(File f) throws T;
    }

    /**
     * Calls the handler for every file and folder below root and for root itself, children before
     * their parent. Symbolic links are reported but not followed.
     */
    public static <T extends Exception> void walkThroughStructureReverse(final AbstractHandler<T> handler, final File root) throws T {
        if (root.isDirectory() && !java.nio.file.Files.isSymbolicLink(root.toPath())) {
            final File[] children = root.listFiles();
            if (children != null) {
                for (final File child : children) {
                    walkThroughStructureReverse(handler, child);
                }
            }
        }
        handler.onFile(root);
    }

    /**
     * The path of file relative to root with '/' separators, "" for root itself, or null if file
     * is not below root.
     */
    public static String getRelativePath(final File root, final File file) {
        final String rootPath = root.getAbsolutePath();
        final String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        final String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!path.startsWith(prefix)) {
            return null;
        }
        return path.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    /**
     * Throws an IOException if anything could not be deleted.
     */
    public static void deleteRecursiv(final File file) throws IOException {
        deleteRecursiv(file, true);
    }

    /**
     * Deletes file and, for a folder, everything in it. With throwException false, whatever cannot
     * be deleted is left in place silently.
     */
    public static void deleteRecursiv(final File file, final boolean throwException) throws IOException {
        walkThroughStructureReverse(new AbstractHandler<IOException>() {
            @Override
            public void onFile(final File f) throws IOException {
                if (!f.delete() && f.exists() && throwException) {
                    throw new IOException("Could not delete " + f);
                }
            }
        }, file);
    }
}
