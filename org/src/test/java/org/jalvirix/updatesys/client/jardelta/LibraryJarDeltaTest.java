/*
 * Tests JarDeltaMerge, which combines a delta jar with a local jar into a result jar, using small
 * zips written by jar(). Entries in the delta replace or add local entries. A delta entry named
 * X.removed holds a mode line (FILE, DIRECTORY or RECURSIVE) and a path, and removes that path
 * from the local entries. The first test checks the merged content, the entry order, a STORED
 * entry and that the delta is deleted after success. The others check the manifest fallback, an
 * unknown mode, and a write failure injected through the client's file system.
 */
package org.jalvirix.updatesys.client.jardelta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.DefaultFileAccessNIOHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.utils.ExtIOException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LibraryJarDeltaTest {
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    @TempDir
    File                        dir;
    private UpdateClient        client;

    @BeforeEach
    void setUp() throws Exception {
        final File setup = new File(dir, "setup.json");
        // The working directory is the temp folder itself, which also holds the jars written by
        // jar().
        Files.write(setup.toPath(), JSonStorage.serializeToJson(Map.of("workingDirectory", dir.getPath(), "applicationIdentifier", "app")).getBytes(StandardCharsets.UTF_8));
        client = new UpdateClient(JsonConfig.create(setup, Setup.class), new DefaultImplBuilder());
    }

    /**
     * Pairs of name and content; a null content makes a folder entry, a ".bin" name a STORED one.
     */
    private File jar(final String name, final String... entries) throws IOException {
        final File f = new File(dir, name);
        final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        try {
            // Steps by two: the name is at i and its content at i + 1.
            for (int i = 0; i < entries.length; i += 2) {
                final ZipEntry e = new ZipEntry(entries[i]);
                final byte[] data = entries[i + 1] == null ? new byte[0] : entries[i + 1].getBytes(StandardCharsets.UTF_8);
                // A STORED entry needs its size and CRC set before putNextEntry, since
                // ZipOutputStream cannot work them out afterwards.
                if (entries[i].endsWith(".bin")) {
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(data);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return f;
    }

    private static String read(final ZipFile zip, final String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void mergeAppliesDeltaAndEachRemovalMode() throws Exception {
        // The local jar holds a manifest and entries to keep, replace and remove. It also has a
        // folder dir/, a folder rec/ with a nested file, recx.txt whose name starts with "rec",
        // and a STORED .bin entry.
        final File local = jar("local.jar", MANIFEST, "local", "keep.txt", "k", "replaced.txt", "old", "file.txt", "f", "dir/", null, "rec/", null, "rec/a/b.txt", "b", "recx.txt", "x", "stored.bin", "stored");
        // The delta's manifest is not its first entry, and its markers use both "\n" and "\r\n"
        // line endings, one with a trailing line break.
        final File delta = jar("delta.jar", "replaced.txt", "new", "new.txt", "n", MANIFEST, "delta", "file.txt.removed", "FILE\nfile.txt", "dir.removed", "DIRECTORY\r\ndir/\r\n", "rec.removed", "RECURSIVE\nrec/");
        final File result = new File(dir, "out/result.jar");
        final List<String> notified = new ArrayList<String>();
        new JarDeltaMerge(delta, local, result, new UpdateNotifyInterface() {
            @Override
            public void onUpdatedJarDiff(final String entryPath) {
                notified.add(entryPath);
            }
        }).mergeJarDelta(client);

        // The delta jar is deleted after a successful merge.
        assertFalse(delta.exists());
        final ZipFile zip = new ZipFile(result);
        try {
            final List<? extends ZipEntry> entries = Collections.list(zip.entries());
            // The manifest comes first in the result even though it was not first in the delta.
            assertEquals(MANIFEST, entries.get(0).getName());
            final Set<String> names = new TreeSet<String>();
            for (final ZipEntry e : entries) {
                names.add(e.getName());
            }
            // Six entries remain. file.txt, dir/, rec/ and rec/a/b.txt are removed, the marker
            // entries are not copied, and recx.txt survives the recursive removal of rec/ because
            // only the folder path matches.
            assertEquals(6, entries.size());
            assertEquals(Set.of(MANIFEST, "replaced.txt", "new.txt", "keep.txt", "recx.txt", "stored.bin"), names);
            assertEquals("delta", read(zip, MANIFEST));
            assertEquals("new", read(zip, "replaced.txt"));
            final ZipEntry stored = zip.getEntry("stored.bin");
            // The STORED method and CRC of the local entry survive the merge.
            assertEquals(ZipEntry.STORED, stored.getMethod());
            final CRC32 crc = new CRC32();
            crc.update("stored".getBytes(StandardCharsets.UTF_8));
            assertEquals(crc.getValue(), stored.getCrc());
        } finally {
            zip.close();
        }
        // The callback gets each delta entry's name, markers included, but no local-only entries;
        // it is compared as a set, so order and repeats do not matter.
        assertEquals(Set.of(MANIFEST, "replaced.txt", "new.txt", "file.txt.removed", "dir.removed", "rec.removed"), new TreeSet<String>(notified));
    }

    @Test
    void manifestFallsBackToLocalAndBadMarkerFails() throws Exception {
        final File local = jar("local.jar", "a.txt", "a", MANIFEST, "local");
        final File result = new File(dir, "result.jar");
        // This delta has no manifest, so the local one is used and still written first.
        new JarDeltaMerge(jar("delta.jar", "b.txt", "b"), local, result).mergeJarDelta(client);
        final ZipFile zip = new ZipFile(result);
        try {
            assertEquals(MANIFEST, zip.entries().nextElement().getName());
            assertEquals("local", read(zip, MANIFEST));
        } finally {
            zip.close();
        }
        // "MOVE" is not a known removal mode, so the merge fails with an IOException.
        assertThrows(IOException.class, () -> new JarDeltaMerge(jar("bad.jar", "x.removed", "MOVE\nx"), local, result).mergeJarDelta(client));
    }

    @Test
    void failedWriteOfTheResultFailsTheMergeAndKeepsTheDelta() throws Exception {
        // Reuses the setup.json from setUp and swaps only the file system, so that every array
        // write to an opened output stream fails as if the disk were full.
        final UpdateClient diskFull = new UpdateClient(JsonConfig.create(new File(dir, "setup.json"), Setup.class), new DefaultImplBuilder()) {
            @Override
            public FileAccessHandler getFileSystem() {
                return new DefaultFileAccessNIOHandler(this) {
                    @Override
                    public FileOutputStream openFileOutputStream(final File file, final boolean append) throws ExtIOException {
                        try {
                            return new FileOutputStream(file, append) {
                                @Override
                                public void write(final byte[] b, final int off, final int len) throws IOException {
                                    throw new IOException("No space left on device");
                                }
                            };
                        } catch (final IOException e) {
                            throw new ExtIOException(e);
                        }
                    }
                };
            }
        };
        final File delta = jar("delta.jar", "b.txt", "b");
        assertThrows(IOException.class, () -> new JarDeltaMerge(delta, jar("local.jar", "a.txt", "a"), new File(dir, "result.jar")).mergeJarDelta(diskFull));
        // A failed merge leaves the delta in place, unlike the successful merge, which deletes it.
        assertTrue(delta.exists());
    }
}
