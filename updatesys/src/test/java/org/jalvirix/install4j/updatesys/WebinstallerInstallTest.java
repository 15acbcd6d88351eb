/*
 * Drives Webinstaller end to end against an in-process UpdateServer, with StubContext as the
 * installer context. startServer runs once for the class. It fills a repo with an updater repo and
 * an app repo, starts the server and points the updatesys.server property at it. It also moves
 * java.io.tmpdir under the temp dir, and stopServer restores it. Each test gets a fresh
 * Webinstaller from installer() and its own content folder. The server's request list, track.log
 * and Webinstaller.PROXY_CACHE are shared by all tests, which is why the reinstall test slices the
 * request list by index and the proxy test clears the cache.
 */
package org.jalvirix.install4j.updatesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.install4j.StubContext;
import stub.updateserver.UpdateServer;

/**
 * Installs and uninstalls through the install4j stand-in against the in-process update server,
 * with an updater repo and an application repo.
 */
class WebinstallerInstallTest {
	@TempDir
	static Path dir;
	private static UpdateServer server;
	private static String tmpdir;

	@BeforeAll
	static void startServer() throws Exception {
		write(new File(dir.toFile(), "repo/updater/1/lib/Updater.jar"), "updater");
		write(new File(dir.toFile(), "repo/app/1/bin/App.jar"), "app");
		write(new File(dir.toFile(), "repo/app/1/data/readme.txt"), "readme");
		server = new UpdateServer(new File(dir.toFile(), "repo"), 0);
		server.start();
		// read once by Webinstaller's static initializer, so set before it is loaded
		System.setProperty("updatesys.server", server.getBaseUrl());
		tmpdir = System.getProperty("java.io.tmpdir");
		// The previous value is kept in tmpdir so stopServer can put it back; until then anything
		// created through java.io.tmpdir lands under the JUnit temp dir.
		System.setProperty("java.io.tmpdir", dir.resolve("jtmp").toString());
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	void installThenUninstallRemovesOnlyUnchangedFiles() throws Exception {
		File content = dir.resolve("content").toFile();
		final List<String> details = new ArrayList<String>();
		// Records every detail message so the test can check that progress was reported per
		// folder.
		StubContext context = new StubContext(content, true) {
			@Override
			public void setDetailMessage(String message) {
				super.setDetailMessage(message);
				details.add(message);
			}
		};
		assertTrue(installer().install(context));
		// write() appends a newline to each file, so "updater\n" shows the installed file matches
		// the repo file byte for byte.
		assertEquals("updater\n", read(new File(content, "lib/Updater.jar")));
		assertEquals("app\n", read(new File(content, "bin/App.jar")));
		assertEquals("1", read(new File(content, "update/versioninfo/app/rev")).trim());
		assertEquals("1", read(new File(content, "update/versioninfo/updater/rev")).trim());
		assertTrue(read(new File(content, "update/versioninfo/app/filelist.txt")).contains(";bin/App.jar"));
		assertTrue(new File(content, "cfg/uid").isFile());
		assertNotNull(context.getVariable("proxy"));
		assertTrue(details.contains("Installing files in bin"), details.toString());
		String track = read(dir.resolve("repo/track.log").toFile());
		assertTrue(track.contains("download/updater/") && track.contains("download/app/"), track);

		// The user edits readme.txt and adds logs and tmp; uninstall must delete what the install
		// put down but keep a file whose content no longer matches the installed one.
		write(new File(content, "data/readme.txt"), "changed by the user");
		write(new File(content, "logs/install.log"), "log");
		write(new File(content, "tmp/x"), "x");
		Webinstaller uninstaller = installer();
		// With the keep-settings question turned off, cfg is removed as well, unlike the
		// unattended case in the next test where cfg/uid survives.
		uninstaller.setAskTOKeepSettingsOnUninstall(false);
		assertTrue(uninstaller.uninstall(new StubContext(content, true)));
		for (String gone : new String[] { "lib", "bin", "update", "logs", "tmp", "cfg" }) {
			assertFalse(new File(content, gone).exists(), gone);
		}
		assertEquals("changed by the user\n", read(new File(content, "data/readme.txt")));
	}

	@Test
	void secondInstallIsReportedAsReinstallAndKeepsSettingsWhenUnattended() throws Exception {
		File content = dir.resolve("again").toFile();
		// The request list grows over the whole class, so these indices split it into the requests
		// of the first install and those of the second.
		int before = server.getRequests().size();
		assertTrue(installer().install(new StubContext(content, true)));
		int between = server.getRequests().size();
		assertTrue(installer().install(new StubContext(content, true)));
		List<String> requests = server.getRequests();
		assertStatusRequests(requests.subList(before, between), "reinstall=0");
		assertStatusRequests(requests.subList(between, requests.size()), "reinstall=1");

		// unattended install put the dialog into silent mode: the keep-settings question answers yes
		assertTrue(installer().uninstall(new StubContext(content, true)));
		assertTrue(new File(content, "cfg/uid").isFile());
		assertFalse(new File(content, "bin").exists());
	}

	@Test
	void importedProxyListIsOfferedToTheSelector() throws Exception {
		// Binding port 0 and closing the socket yields a local port that was just free, so the
		// imported proxy is not expected to answer.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HTTPProxy imported = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", closed.getLocalPort(), null, null);
		StubContext context = new StubContext(dir.resolve("proxied").toFile(), true);
		context.setVariable("proxylist", new ArrayList<HTTPProxyStorable>(Collections.singletonList(HTTPProxy.getStorable(imported))));
		// Cleared so an entry left by an earlier install cannot satisfy the check below; the cache
		// is keyed by the proxy host.
		Webinstaller.PROXY_CACHE.clear();
		assertTrue(installer().install(context));
		assertTrue(Webinstaller.PROXY_CACHE.get("127.0.0.1").contains(imported));
	}

	@Test
	void lockedRepoIsInstalledAfterTheCountdown() throws Exception {
		write(new File(dir.toFile(), "repo/busy/1/bin/Busy.jar"), "busy");
		final File locked = new File(dir.toFile(), "repo/busy/locked");
		write(locked, "");
		File content = dir.resolve("busy").toFile();
		// Deleting the lock file when the busy message appears lets the retry after the countdown
		// find the repo unlocked.
		StubContext context = new StubContext(content, true) {
			@Override
			public void setStatusMessage(String message) {
				super.setStatusMessage(message);
				if (message.equals(getMessage("webinstaller_busy"))) {
					locked.delete();
				}
			}
		};
		Webinstaller wi = installer();
		wi.setAppID("busy");
		// With no updater ID, only the busy repo is installed.
		wi.setUpdaterID(null);
		assertTrue(wi.install(context));
		assertFalse(locked.exists());
		assertEquals("busy\n", read(new File(content, "bin/Busy.jar")));
	}

	/**
	 * Every status request in the slice must carry the flag between '&' separators, e.g.
	 * "...&reinstall=1&..." passes while "reinstall=10" or a trailing "reinstall=1" does not;
	 * fewer than two status requests fails the check.
	 */
	private static void assertStatusRequests(List<String> requests, String flag) {
		int status = 0;
		for (String r : requests) {
			if (r.contains("/status?")) {
				status++;
				assertTrue(r.contains("&" + flag + "&"), r);
			}
		}
		assertTrue(status >= 2, requests.toString());
	}

	/**
	 * The IDs match the repo folders written in startServer, and the server's public key lets the
	 * installer check what the server signs.
	 */
	private static Webinstaller installer() {
		Webinstaller wi = new Webinstaller();
		wi.setAppID("app");
		wi.setUpdaterID("updater");
		wi.setPublicKey(server.getPublicKeyBase64());
		return wi;
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Unlike the rev checks, which trim, callers compare the raw text, newline included.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
