package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalvirix.utils.Hash;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The list of files and folders an installation wrote (filelist.txt). The first line is "SHA256"
 * when entries carry hashes; then "F;&lt;sha256&gt;;&lt;lastModified&gt;;&lt;relPath&gt;" per file and
 * "D;&lt;relPath&gt;" per folder.
 */
public class FileList {
    public static final String   HEADER_SHA256 = "SHA256";

    private final LogInterface   logger;
    private final List<String[]> entries       = new ArrayList<String[]>();
    private boolean              hashSupport   = false;
    private int                  fileCount     = 0;

    /**
     * Reads the whole file at once; lines that are neither a file nor a folder entry are logged
     * and skipped.
     */
    public FileList(final UpdateClient updateClient, final File filelistTxt, final LogInterface logger) throws IOException {
        this.logger = logger;
        final String[] lines = Regex.getLines(new String(Files.readAllBytes(filelistTxt.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            if (i == 0 && HEADER_SHA256.equals(line.trim())) {
                this.hashSupport = true;
            } else if (line.startsWith("F;")) {
                final String[] e = line.split(";", 4);
                if (e.length == 4) {
                    this.entries.add(e);
                    this.fileCount++;
                } else {
                    this.logInvalid(line);
                }
            } else if (line.startsWith("D;")) {
                this.entries.add(line.split(";", 2));
            } else if (line.trim().length() > 0) {
                this.logInvalid(line);
            }
        }
    }

    private void logInvalid(final String line) {
        if (this.logger != null) {
            this.logger.warning("Invalid filelist entry: " + line);
        }
    }

    public boolean isHashSupportEnabled() {
        return this.hashSupport;
    }

    /**
     * Reports the entries in file order. A file's percent is its index among the files divided by
     * the number of files.
     */
    public void walk(final FileListWalker walker) throws IOException {
        int index = 0;
        for (final String[] e : this.entries) {
            if ("D".equals(e[0])) {
                walker.folderStep(e[1]);
            } else {
                final long timestamp;
                try {
                    timestamp = Long.parseLong(e[2]);
                } catch (final NumberFormatException nfe) {
                    throw new IOException("Invalid timestamp in filelist entry: " + e[3], nfe);
                }
                walker.fileStep(e[1], e[3], timestamp, (double) index++ / this.fileCount);
            }
        }
    }

    /**
     * Writes a filelist: the SHA256 header, then one line per entry (relative path → local file or
     * folder), in the map's order.
     */
    public static void write(final File filelistTxt, final Map<String, File> entries) throws IOException {
        final StringBuilder sb = new StringBuilder(HEADER_SHA256).append("\n");
        for (final Map.Entry<String, File> e : entries.entrySet()) {
            final File f = e.getValue();
            if (f.isDirectory()) {
                sb.append("D;").append(e.getKey()).append("\n");
            } else {
                sb.append("F;").append(Hash.getSHA256(f)).append(";").append(f.lastModified()).append(";").append(e.getKey()).append("\n");
            }
        }
        Files.write(filelistTxt.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
