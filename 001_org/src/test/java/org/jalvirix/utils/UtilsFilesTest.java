package org.jalvirix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilsFilesTest {
    @TempDir
    File dir;

    private File write(final String rel, final String content) throws IOException {
        final File f = new File(this.dir, rel);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void walkVisitsChildrenBeforeParentsAndDeleteRemovesTheTree() throws Exception {
        this.write("src/a/b/f.txt", "1");
        final File src = new File(this.dir, "src");
        final List<String> order = new ArrayList<String>();
        Files.walkThroughStructureReverse(new Files.AbstractHandler<RuntimeException>() {
            @Override
            public void onFile(final File f) {
                order.add(Files.getRelativePath(src, f));
            }
        }, src);
        assertEquals("[a/b/f.txt, a/b, a, ]", order.toString());
        assertNull(Files.getRelativePath(src, this.dir));
        Files.deleteRecursiv(src);
        assertFalse(src.exists());
    }

    @Test
    public void copyFolderCopiesContentAndOverwritesOnlyWhenAllowed() throws Exception {
        this.write("src/sub/f.txt", "new");
        final File old = this.write("dest/sub/f.txt", "old");
        final File src = new File(this.dir, "src");
        final File dest = new File(this.dir, "dest");
        assertThrows(IOException.class, () -> IO.copyFolderRecursive(src, dest, false));
        assertEquals("old", IO.readFileToTrimmedString(old));
        IO.copyFolderRecursive(src, dest, true);
        assertEquals("new", IO.readFileToTrimmedString(old));
    }
}
