package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.fenreto.update.gui.UpdateGui;
import org.fenreto.update.lastchance.HotFixFileAccessHandler;
import org.fenreto.update.lastchance.HttpConnectionImplNullpointer;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.swing.EDTRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.updateserver.UpdateServer;

/**
 * Runs the updater program (SecondLevelLauncher) against the update server stand-in; needs a
 * display (xvfb-run).
 */
public class UpdaterWindowTest {
    @TempDir
    File         dir;

    UpdateServer server;

    File         repo;

    File         work;

    @BeforeEach
    public void setUp() throws Exception {
        repo = new File(dir, "repo");
        work = new File(dir, "work");
        // app: revision 1 is installed, revision 2 changes a.txt, adds sub/b.txt and drops gone.txt
        write(new File(repo, "app/1/a.txt"), "old");
        write(new File(repo, "app/1/gone.txt"), "x");
        write(new File(repo, "app/2/a.txt"), "new");
        write(new File(repo, "app/2/sub/b.txt"), "b");
        write(new File(repo, "upd/1/updater.txt"), "u");
        write(new File(work, "a.txt"), "old");
        write(new File(work, "gone.txt"), "x");
        write(new File(work, "cfg/versioninfo/app/rev"), "1");
        System.setProperty("ROOT", work.getAbsolutePath());
        server = new UpdateServer(repo, 0);
        server.start();
    }

    @AfterEach
    public void tearDown() {
        server.stop();
        System.clearProperty("ROOT");
    }

    @Test
    public void updatesBothReposAndCloses() throws Exception {
        SecondLevelLauncher.main(new String[] { writeSetup() });

        assertEquals("new", read(new File(work, "a.txt")));
        assertEquals("b", read(new File(work, "sub/b.txt")));
        assertEquals("u", read(new File(work, "updater.txt")));
        assertFalse(new File(work, "gone.txt").exists());
        assertEquals("2", read(new File(work, "cfg/versioninfo/app/rev")));
        assertEquals("1", read(new File(work, "cfg/versioninfo/upd/rev")));
        UpdateGui gui = openWindow();
        assertEquals("The update has been installed.", label(gui));
        close(gui);
        // the position is kept for the next start
        assertTrue(read(new File(work, "cfg/org.jalvirix.utils.swing.locator.RememberAbsoluteLocator$LocationStorage.UpdaterFrame.json")).contains("\"valid\" : true"));
    }

    @Test
    public void lockedRepoIsReportedAndTheCloseBoxCloses() throws Exception {
        write(new File(repo, "app/locked"), "");
        SecondLevelLauncher.main(new String[] { writeSetup() });

        assertEquals("old", read(new File(work, "a.txt")));
        final UpdateGui gui = openWindow();
        assertEquals("The update server is busy (repository locked). Try again later.", label(gui));
        // the window's close box runs the button's action too
        new EDTRunner() {
            protected void runInEDT() {
                gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
            }
        };
        assertFalse(gui.isDisplayable());
    }

    @Test
    public void lastChanceSwapsInBothFixesAndTheUpdateGoesThroughThem() throws Exception {
        write(new File(repo, "app/lastchance.txt"), "org.fenreto.update.lastchance.FileAccessHotFix\norg.fenreto.update.lastchance.HttpConnectionImplNullpointer\n");
        SecondLevelLauncher.main(new String[] { writeSetup() });

        for (String name : new String[] { "client", "selfUpdateClient" }) {
            UpdateClient client = (UpdateClient) field(UpdateManager.class, name).get(SecondLevelLauncher.UPDATE_MANAGER);
            assertTrue(client.getHttpClientInterface() instanceof HttpConnectionImplNullpointer.FixHttpClientImpl, name);
            assertTrue(client.getFileSystem() instanceof HotFixFileAccessHandler, name);
        }
        // the fixes came with the first status answers, so the package download used them
        assertEquals("new", read(new File(work, "a.txt")));
        assertEquals("2", read(new File(work, "cfg/versioninfo/app/rev")));
        UpdateGui gui = openWindow();
        assertEquals("The update has been installed.", label(gui));
        close(gui);
    }

    private String writeSetup() throws Exception {
        File setup = new File(dir, "setup.json");
        write(setup, "{\"applicationIdentifier\":\"app\",\"updaterIdentifier\":\"upd\",\"workingDirectory\":" + quote(work.getAbsolutePath()) + ",\"updateServers\":[" + quote(server.getBaseUrl()) + "],\"publicSignatureKey\":" + quote(server.getPublicKeyBase64()) + ",\"packagePollInterval\":100,\"maxDownloadRetriesPerMirror\":2}");
        return setup.getAbsolutePath();
    }

    private static UpdateGui openWindow() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof UpdateGui && f.isDisplayable()) {
                return (UpdateGui) f;
            }
        }
        throw new AssertionError("no update window");
    }

    /**
     * Once the work is done the button reads Close and closes the window.
     */
    private static void close(final UpdateGui gui) {
        new EDTRunner() {
            protected void runInEDT() {
                assertEquals("Close", button(gui).getText());
                button(gui).doClick();
            }
        };
        assertFalse(gui.isDisplayable());
    }

    private static String label(Container c) {
        for (Component child : c.getComponents()) {
            String text = child instanceof JLabel ? ((JLabel) child).getText() : child instanceof Container ? label((Container) child) : null;
            if (text != null && text.length() > 0) {
                return text;
            }
        }
        return null;
    }

    private static JButton button(Container c) {
        for (Component child : c.getComponents()) {
            JButton b = child instanceof JButton ? (JButton) child : child instanceof Container ? button((Container) child) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\") + "\"";
    }

    private static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }
}
