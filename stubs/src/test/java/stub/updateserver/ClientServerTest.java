/*
 * Runs the update client against an in-process UpdateServer that is started once for the class
 * over a temporary repository folder. Each test writes numbered revision folders and marker files
 * into it with put, under its own application name. client builds an UpdateClient from a generated
 * JSON Setup that points at that server, sends its traffic log entries to the Tracker field and
 * records progress step IDs in steps. extract and update then chain the check, package creation,
 * download, extraction and installation.
 */
package stub.updateserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.updatesys.client.tracker.TrackConfig;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataType;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.utils.Hash;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update client against the update server stand-in, in process.
 */
public class ClientServerTest {
    /**
     * JUnit shares one static temporary folder among all tests of the class, so the repository and
     * the server outlive each test.
     */
    @TempDir
    static File                 repo;
    /**
     * A fresh folder per test, so each test's working directory and setup files start empty.
     */
    @TempDir
    File                        home;
    static UpdateServer         server;
    static Object[]             lastChanceParameters;
    final List<Object>          steps = new ArrayList<Object>();
    Tracker                     tracker;

    public static class Fix implements LastChanceInterface {
        @Override
        public void runInternal(Object... parameters) {
            lastChanceParameters = parameters;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new UpdateServer(repo, 0);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void put(String path, String content) throws IOException {
        final File f = new File(repo, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A client whose Setup is a JSON file, which records its progress steps and tracks its traffic
     * like the web installer does.
     */
    UpdateClient client(String app) throws Exception {
        final File setup = new File(home, app + "-setup.json");
        Files.write(setup.toPath(), ("{\"workingDirectory\":\"" + new File(home, "work").getAbsolutePath() + "\",\"updateServers\":[\"" + server.getBaseUrl() + "\"],\"publicSignatureKey\":\"" + server.getPublicKeyBase64() + "\",\"packagePollInterval\":100,\"maxDownloadRetriesPerMirror\":2,\"applicationIdentifier\":\"" + app + "\"}").getBytes(StandardCharsets.UTF_8));
        final UpdateClient client = new UpdateClient(JsonConfig.create(setup, Setup.class), new DefaultImplBuilder()) {
            @Override
            protected Long writeTrafficLog(TrafficLog entry, TrafficLog.STATUS status, Long replaceID) {
                final TrackDataItem item = new TrackDataItem(entry.status(status.name()), TrackDataType.TRAFFIC_LOG);
                if (replaceID != null) {
                    item.setId(replaceID);
                }
                // The tracker field is read when an entry is written, so entries go to the tracker
                // of the latest client call.
                tracker.putNextTrackDataItem(item);
                return item.getId();
            }
        };
        client.getPathBuilder().setRoot(home);
        tracker = new Tracker(client, JsonConfig.create(new File(home, app + "-track.json"), TrackConfig.class));
        client.setModuleProgress(new ModuleProgress() {
            @Override
            public void setStepID(Object stepIdentifier) {
                super.setStepID(stepIdentifier);
                steps.add(stepIdentifier);
            }
        });
        return client;
    }

    File extract(UpdateClient client) throws Exception {
        client.runUpdateCheck();
        client.createPackage();
        return client.runPackageExtraction(client.runPackageDownload());
    }

    void update(UpdateClient client) throws Exception {
        client.runPackageInstallation(extract(client), true);
        client.writeRevisionFile();
    }

    @Test
    void installThenUpdate() throws Exception {
        put("app/1/a.txt", "one");
        put("app/1/lib/b.txt", "b");
        put("app/1/old.txt", "old");
        put("app/1/gone/g.txt", "g");
        put("app/1/kind", "a file that becomes a folder");
        final File work = new File(home, "work");
        UpdateClient client = client("app");
        update(client);
        assertEquals("one", read(new File(work, "a.txt")));
        assertEquals("old", read(new File(work, "old.txt")));
        assertEquals(1, client.readRevision().getId());

        put("app/2/a.txt", "two");
        put("app/2/lib/b.txt", "b");
        put("app/2/kind/inner.txt", "inner");
        steps.clear();
        client = client("app");
        client.runUpdateCheck();
        assertTrue(client.isUpdateAvailable());
        update(client);
        assertEquals("two", read(new File(work, "a.txt")));
        assertEquals("inner", read(new File(work, "kind/inner.txt")));
        assertFalse(new File(work, "old.txt").exists() || new File(work, "gone").exists());
        assertEquals("2", read(client.getRevisionFile()).trim());
        final String filelist = read(client.getPathBuilder().getFilelist(client));
        assertTrue(filelist.startsWith("SHA256"));
        assertTrue(filelist.contains("F;" + Hash.getSHA256(new File(work, "a.txt")) + ";"));
        assertTrue(filelist.contains("D;lib"));
        assertFalse(filelist.contains("old.txt"));
        final String revert = read(client.getPathBuilder().getBackupFile(client));
        assertTrue(revert.contains("\"originalRelPath\":\"a.txt\"") && revert.contains("\"originalRelPath\":\"old.txt\""), revert);
        assertFalse(new File(work, "a.txt.0.updRemoved").exists());
        assertEquals(List.of(UpdateClient.Module.DOWNLOAD, UpdateClient.Module.EXTRACTION, UpdateClient.Module.CLEANUP), steps);
        assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("rev=1&")));

        client.runUpdateCheck();
        assertFalse(client.isUpdateAvailable());
    }

    @Test
    void alteredFileMovesNothing() throws Exception {
        put("alt/1/x.txt", "x");
        put("alt/1/d/y.txt", "y");
        final UpdateClient client = client("alt");
        final File extracted = extract(client);
        Files.write(new File(extracted, "x.txt").toPath(), "evil".getBytes(StandardCharsets.UTF_8));
        assertThrows(InstallException.class, () -> client.runPackageInstallation(extracted, true));
        assertFalse(new File(home, "work").exists());
    }

    @Test
    void lockedRepository() throws Exception {
        put("locked/1/x.txt", "x");
        put("locked/locked", "");
        assertThrows(ServerLockedException.class, () -> client("locked").runUpdateCheck());
    }

    @Test
    void failedBuild() throws Exception {
        put("broken/1/.broken", "");
        final UpdateClient client = client("broken");
        assertThrows(PackageCreateException.class, () -> {
            client.runUpdateCheck();
            client.createPackage();
        });
    }

    @Test
    void lastChanceRunsNamedClass() throws Exception {
        put("lc/1/x.txt", "x");
        put("lc/lastchance.txt", Fix.class.getName());
        final UpdateClient client = client("lc");
        assertThrows(LastChanceException.class, () -> client.runUpdateCheck());
        assertSame(client, lastChanceParameters[0]);
        client.runUpdateCheck();
        assertTrue(client.isUpdateAvailable());
    }

    @Test
    void trackedTrafficLogReachesTrackLog() throws Exception {
        put("tr/1/x.txt", "x");
        final UpdateClient client = client("tr");
        client.runUpdateCheck();
        client.createPackage();
        client.runPackageDownload();
        tracker.runTrack();
        final String log = read(new File(repo, "track.log"));
        assertTrue(log.contains("download/tr/") && log.contains("\\\"status\\\":\\\"OK\\\"") && !log.contains("CONNECTING"), log);
        tracker.runTrack();
        assertEquals(log, read(new File(repo, "track.log")));
    }
}
