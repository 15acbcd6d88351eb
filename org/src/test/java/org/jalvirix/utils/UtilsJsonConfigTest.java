/*
 * Checks that a JsonConfig proxy for Cfg starts from Java defaults when its file is missing and
 * keeps the values it is given. It must also write them, with no save call, so that a separate JVM
 * reading the same file sees them.
 */
package org.jalvirix.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.JsonConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilsJsonConfigTest {
    public interface Cfg extends ConfigInterface {
        String[] getInstalled();

        void setInstalled(String[] installed);

        long getInterval();

        void setInterval(long interval);

        boolean isEnabled();
    }

    @TempDir
    File dir;

    /**
     * Run in a new JVM: prints what a fresh config on args[0] reads.
     */
    public static void main(final String[] args) {
        // If the child JVM reads no installed list, String.join throws on the null array and the
        // exit code is not zero.
        final Cfg cfg = JsonConfig.create(new File(args[0]), Cfg.class);
        System.out.print(String.join(",", cfg.getInstalled()) + ";" + cfg.getInterval());
    }

    @Test
    public void setValueIsReadByANewJvm() throws Exception {
        // The sub folder does not exist yet, so writing the config must also create it.
        final File file = new File(this.dir, "sub/cfg.json");
        final Cfg cfg = JsonConfig.create(file, Cfg.class);
        assertNull(cfg.getInstalled());
        assertEquals(0, cfg.getInterval());
        assertFalse(cfg.isEnabled());
        cfg.setInstalled(new String[] { "a", "b" });
        cfg.setInterval(42);
        assertArrayEquals(new String[] { "a", "b" }, cfg.getInstalled());

        final String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), UtilsJsonConfigTest.class.getName(), file.getPath()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        // The merged stderr becomes the failure message.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals("a,b;42", out);
    }
}
