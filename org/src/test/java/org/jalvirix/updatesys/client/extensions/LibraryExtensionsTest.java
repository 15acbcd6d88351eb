/*
 * Tests ExtensionManager and the client's file system helper. The UpdateClient is built from a
 * setup.json in a temp folder, and the ROOT system property points at a temp home folder.
 * manager() creates a freshly initialised manager, so building a second one shows what the first
 * stored. Server options are JSON strings parsed into ServerOptions. validateServerOption decides
 * whether a file with those options is allowed on this system, and runInstallation moves excluded
 * files aside and records each move in a backup file.
 */
package org.jalvirix.updatesys.client.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.extioexceptions.CouldNotCreateHardlinkExtIOException;
import org.jalvirix.utils.os.CrossSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LibraryExtensionsTest {
    @TempDir
    File                 dir;
    private File         wd;
    private UpdateClient client;

    @BeforeEach
    void setUp() throws Exception {
        // Cleared again in tearDown, since a system property outlives the test that set it.
        System.setProperty("ROOT", new File(dir, "home").getPath());
        wd = new File(dir, "wd");
        wd.mkdirs();
        final File setup = new File(dir, "setup.json");
        write(setup, JSonStorage.serializeToJson(Map.of("workingDirectory", wd.getPath(), "applicationIdentifier", "app")));
        client = new UpdateClient(JsonConfig.create(setup, Setup.class), new DefaultImplBuilder());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("ROOT");
    }

    private static void write(final File f, final String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private ExtensionManager manager() throws Exception {
        final ExtensionManager em = new ExtensionManager(client);
        em.init();
        return em;
    }

    private static ServerOptions so(final String json) {
        return JSonStorage.restoreFromString(json, UpdateClient.TYPE_SERVEROPTIONS);
    }

    @Test
    void requestsPersistAndPointlessOnesAreIgnored() throws Exception {
        final ExtensionManager em = manager();
        // The name is given with a capital letter, but the checks below find it as "done", so
        // names are expected to be lower-cased.
        em.requestInstallation("Done");
        // Marks the pending requests as carried out, which moves "done" into the installed set.
        em.setRequestsDone();
        em.requestInstallation("done"); // installed already
        em.requestInstallation("new");
        em.requestUninstallation("new"); // only requested: accepted
        // An uninstall request for an installed extension is accepted.
        em.requestUninstallation("done");
        em.requestUninstallation("unknown"); // neither installed nor requested
        // A second manager sees the stored state. "done" is installed, "new" is still requested
        // for installation, and both uninstall requests are kept, while the one for "unknown" was
        // dropped.
        final ExtensionManager again = manager();
        assertEquals(Set.of("done"), again.getInstalled());
        assertEquals(Set.of("new"), again.getRequestedInstalls());
        assertEquals(Set.of("new", "done"), again.getRequestedUninstalls());
    }

    @Test
    void eachFlagExcludesOnlyItsOwnSystem() throws Exception {
        final ExtensionManager em = manager();
        final boolean jvm64 = Application.is64BitJvm();
        final boolean os64 = CrossSystem.is64BitOperatingSystem();
        // Maps each flag to whether it describes the running system, so the loop works the same on
        // any machine.
        final Map<String, Boolean> thisSystem = Map.of("jvm64Bit", jvm64, "jvm32Bit", !jvm64, "os64Bit", os64, "os32Bit", !os64, "windows", CrossSystem.isWindows(), "linux", CrossSystem.isLinux(), "mac", CrossSystem.isMac(), "bsd", CrossSystem.isBSD());
        for (final Map.Entry<String, Boolean> e : thisSystem.entrySet()) {
            // A "FALSE" flag excludes a file exactly when the flag describes this system, and
            // "TRUE" never excludes. Example: on a 64-bit JVM, jvm64Bit FALSE is rejected while
            // jvm32Bit FALSE passes.
            assertEquals(!e.getValue(), em.validateServerOption(so("{\"" + e.getKey() + "\":\"FALSE\"}")), e.getKey());
            assertTrue(em.validateServerOption(so("{\"" + e.getKey() + "\":\"TRUE\"}")), e.getKey());
        }
        // arch is compared with the lower-cased name of this system's architecture family; a name
        // that matches no family excludes the file.
        assertTrue(em.validateServerOption(so("{\"arch\":\"" + CrossSystem.getARCHFamily().name().toLowerCase(Locale.ENGLISH) + "\"}")));
        assertFalse(em.validateServerOption(so("{\"arch\":\"none\"}")));
    }

    @Test
    void parentsCountWhenInstalledOrRequestedAndNotLeaving() throws Exception {
        final ExtensionManager em = manager();
        em.requestInstallation("a");
        em.requestInstallation("b");
        // a and b become installed, c is only requested, and b then gets an uninstall request.
        em.setRequestsDone();
        em.requestInstallation("c");
        em.requestUninstallation("b");
        // A parent counts when it is installed (a) or requested (c), but not when it is due to be
        // uninstalled (b) or unknown (x).
        assertTrue(em.validateServerOption(so("{\"parentIDList\":[\"a\"]}")));
        assertTrue(em.validateServerOption(so("{\"parentIDList\":[\"c\"]}")));
        assertFalse(em.validateServerOption(so("{\"parentIDList\":[\"b\"]}")));
        assertFalse(em.validateServerOption(so("{\"parentIDList\":[\"x\"]}")));
        // One matching parent is enough, and the match ignores case: "A" counts for the installed
        // "a".
        assertTrue(em.validateServerOption(so("{\"parentIDList\":[\"x\",\"A\"]}")));
    }

    @Test
    void runInstallationMovesExcludedFilesAside() throws Exception {
        // jvm.txt.0.updRemoved already exists, so moving jvm.txt aside is expected to take the
        // next number, 1.
        for (final String name : new String[] { "keep.txt", "jvm.txt", "jvm.txt.0.updRemoved", "orphan.txt", "free.txt" }) {
            write(new File(wd, name), name);
        }
        final Map<String, String> options = new HashMap<String, String>();
        // keep.txt depends on ext, which is requested below, so it stays; free.txt has no entry at
        // all; orphan.txt depends on an extension that is never present; bad.txt holds broken JSON
        // and has no file.
        options.put("keep.txt", "{\"parentIDList\":[\"ext\"]}");
        options.put("jvm.txt", Application.is64BitJvm() ? "{\"jvm64Bit\":\"FALSE\"}" : "{\"jvm32Bit\":\"FALSE\"}");
        options.put("orphan.txt", "{\"parentIDList\":[\"absent\"]}");
        options.put("bad.txt", "{oops");
        final ExtensionManager em = manager();
        em.requestInstallation("ext");
        final ServerOptionsManager som = new ServerOptionsManager(client, options);
        // The manager writes each move into this file as one JSON line of a DeleteFileOrFolderV2.
        final File backup = client.getPathBuilder().getBackupFile(client);
        em.runInstallation(som, backup);

        assertTrue(new File(wd, "keep.txt").isFile());
        assertTrue(new File(wd, "free.txt").isFile());
        assertFalse(new File(wd, "jvm.txt").exists());
        assertEquals("jvm.txt", new String(Files.readAllBytes(new File(wd, "jvm.txt.1.updRemoved").toPath()), StandardCharsets.UTF_8));
        // orphan.txt has no earlier copy, so it takes number 0.
        assertTrue(new File(wd, "orphan.txt.0.updRemoved").isFile());
        final Set<String> moves = new HashSet<String>();
        for (final String line : Files.readAllLines(backup.toPath())) {
            final DeleteFileOrFolderV2 d = JSonStorage.restoreFromString(line, new TypeRef<DeleteFileOrFolderV2>(DeleteFileOrFolderV2.class) {
            });
            moves.add(d.getOriginalRelPath() + ">" + d.getRenamedRelPath());
        }
        assertEquals(Set.of("jvm.txt>jvm.txt.1.updRemoved", "orphan.txt>orphan.txt.0.updRemoved"), moves);
        // The run carries out the pending install request and leaves no requests behind.
        assertEquals(Set.of("ext"), em.getInstalled());
        assertTrue(em.getRequestedInstalls().isEmpty() && em.getRequestedUninstalls().isEmpty());

        // the bad entry was dropped and the rest saved; the saved map is the base of the next diff
        final File stored = client.getPathBuilder().getServerOptionsFilePath(client);
        final Map<String, String> saved = JSonStorage.restoreFromString(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8), new TypeRef<TreeMap<String, String>>(null) {
        });
        // The broken entry is gone, while the entries of files that were moved aside are still
        // saved.
        assertEquals(Set.of("keep.txt", "jvm.txt", "orphan.txt"), saved.keySet());
        options.remove("bad.txt");
        options.remove("jvm.txt");
        options.put("orphan.txt", "{}");
        options.put("free.txt", "{}");
        // The new manager compares against the saved map. free.txt is new, orphan.txt counts as
        // new because its value changed, jvm.txt is removed, and keep.txt is unchanged.
        final ServerOptionsManager next = new ServerOptionsManager(client, options);
        assertEquals(Set.of("free.txt", "orphan.txt"), next.getNewEntries().keySet());
        assertEquals(Set.of("jvm.txt"), next.getRemovedEntries().keySet());
    }

    @Test
    void hardLinkSharesTheContentAndRefusesAnExistingDestination() throws Exception {
        final File src = new File(wd, "a.jar");
        final File link = new File(wd, "links/a.jar");
        write(src, "one");
        // The links folder does not exist yet; the call is expected to create it.
        client.getFileSystem().createHardlink(src, link);
        // Files.write truncates and rewrites the same file, so the link showing "two" proves it
        // shares the content with src and is not a copy.
        write(src, "two");
        assertEquals("two", new String(Files.readAllBytes(link.toPath()), StandardCharsets.UTF_8));
        // A second link onto an existing destination fails instead of replacing it.
        assertThrows(CouldNotCreateHardlinkExtIOException.class, () -> client.getFileSystem().createHardlink(src, link));
    }
}
