/*
 * Tests ModuleProgress step arithmetic and FileList parsing. The progress test uses a subclass
 * that records getValue after each one-argument setStepValue, so it can see which calls go through
 * that method. The file list test writes a small list to a temp folder and records everything walk
 * reports.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ClientProgressAndFileListTest {

    @Test
    public void stepsAreClippedLockedAndFilledThroughSetStepValue() {
        final List<Double> forwarded = new ArrayList<Double>();
        // Only the one-argument setStepValue is overridden, so the recorded list shows whether
        // fillStep reaches its result through it.
        final ModuleProgress p = new ModuleProgress() {
            @Override
            public void setStepValue(double value) {
                super.setStepValue(value);
                forwarded.add(getValue());
            }
        };
        p.setStepVolume(0.1);
        // 5 of 10 is half of a step of volume 0.1, so the value becomes 0.05.
        p.setStepValue(5, 10);
        assertEquals(0.05, p.getValue(), 1e-9);
        p.fillStep();
        assertEquals(0.1, forwarded.get(forwarded.size() - 1), 1e-9);
        p.setStepVolume(1);
        // fillStep left the value at 0.1; the new volume of 1 starts a new step, and half of it
        // adds 0.5, giving 0.55.
        p.setStepValue(0.5);
        assertEquals(0.55, p.getValue(), 1e-9);
        p.setStepVolumeLocked(true);
        // With the volume locked, the change to 0.2 is ignored and neither the step nor the value
        // moves.
        p.setStepVolume(0.2);
        assertEquals(0.55, p.getValue(), 1e-9);
        p.fillStep();
        // Filling the locked step of 1 that started at 0.1 would reach 1.1; the expected 1.0 shows
        // the total is clipped at 1.
        assertEquals(1.0, p.getValue(), 1e-9);
        p.reset();
        assertEquals(0.0, p.getValue(), 1e-9);
    }

    @Test
    public void fileListReportsEntriesInOrderWithFilePercent(@TempDir File dir) throws Exception {
        final File txt = new File(dir, "filelist.txt");
        // The first line names the hash algorithm. "D;" lines are folders and
        // "F;hash;timestamp;path" lines are files; "lib/a;b.jar" shows that the path keeps any
        // further semicolons. The "broken" line is expected to be skipped.
        Files.write(txt.toPath(), "SHA256\r\nD;lib\r\nF;ab12;17;lib/a;b.jar\r\nbroken\r\nF;cd34;18;x.txt\r\n".getBytes(StandardCharsets.UTF_8));
        final FileList list = new FileList(null, txt, null);
        final List<String> seen = new ArrayList<String>();
        list.walk(new FileListWalker() {
            public void fileStep(String hash, String path, long timestamp, double percent) {
                seen.add(hash + " " + path + " " + timestamp + " " + percent);
            }

            public void folderStep(String path) {
                seen.add("D " + path);
            }
        });
        assertTrue(list.isHashSupportEnabled());
        // The percent is the share of file entries reported before this one, 0 of 2 and then 1 of
        // 2; folders are not counted.
        assertEquals("[D lib, ab12 lib/a;b.jar 17 0.0, cd34 x.txt 18 0.5]", seen.toString());
        Files.write(txt.toPath(), "F;;17;x.txt\n".getBytes(StandardCharsets.UTF_8));
        // A list with no algorithm line and an empty hash field turns hash support off.
        assertFalse(new FileList(null, txt, null).isHashSupportEnabled());
    }
}
