package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;

/**
 * A "*.removed" entry of a jar delta: UTF-8 text of two lines, the mode and the path. A DIRECTORY
 * path ends with "/"; a RECURSIVE path removes every entry that starts with it.
 */
public class RemovedJarFile {

    public static enum Mode {
        FILE,
        DIRECTORY,
        RECURSIVE
    }

    private final Mode   mode;
    private final String path;

    private RemovedJarFile(final Mode mode, final String path) {
        this.mode = mode;
        this.path = path;
    }

    /**
     * Reads the entry; the stream is not closed.
     */
    public static RemovedJarFile readZipEntry(final InputStream is) throws IOException {
        final String[] lines = Regex.getLines(IO.readInputStreamToString(is));
        if (lines.length < 2) {
            throw new IOException("Bad removed entry: " + lines.length + " lines");
        }
        try {
            return new RemovedJarFile(Mode.valueOf(lines[0].trim()), lines[1]);
        } catch (final IllegalArgumentException e) {
            throw new IOException("Bad removed entry mode: " + lines[0], e);
        }
    }

    public Mode getMode() {
        return this.mode;
    }

    public String getPath() {
        return this.path;
    }
}
