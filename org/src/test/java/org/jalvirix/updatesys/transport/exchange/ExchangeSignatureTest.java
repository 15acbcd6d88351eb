/*
 * Signature tests against one RSA key pair shared by the class. UpdateSignature.create signs a
 * file for a revision and a relative path, and the result is stored beside the file with the
 * suffix .updateSignature. A new UpdateSignature with the same file, revision and path must then
 * verify, while any other revision, path or file content must throw SignatureViolationException.
 * RemovedFile signatures get the same checks after a round trip through their text form.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class ExchangeSignatureTest {
    private static KeyPair keys;
    @TempDir
    File                   dir;

    @BeforeAll
    public static void keys() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    public void updateSignatureVerifiesOnlyTheSignedFileRevisionAndPath(final boolean legacy) throws Exception {
        final File f = new File(this.dir, "lib.jar");
        Files.write(f.toPath(), "content".getBytes(StandardCharsets.UTF_8));
        final UpdateSignature us = new UpdateSignature(f, 5, "lib/lib.jar");
        us.setCompatibilityModeV1(legacy);
        Files.write(new File(f.getPath() + ".updateSignature").toPath(), us.create(keys.getPrivate()));
        // verify gets no signature bytes, so it must find the file written beside lib.jar. The
        // trailing slash on the path must not break the match.
        new UpdateSignature(f, 5, "lib/lib.jar/").verify(keys.getPublic());
        assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 6, "lib/lib.jar").verify(keys.getPublic()));
        assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 5, "lib/other.jar").verify(keys.getPublic()));
        // a signature of revision -1 holds for any revision
        final UpdateSignature any = new UpdateSignature(f, -1, "lib/lib.jar");
        any.setCompatibilityModeV1(legacy);
        Files.write(new File(f.getPath() + ".updateSignature").toPath(), any.create(keys.getPrivate()));
        new UpdateSignature(f, 7, "lib/lib.jar").verify(keys.getPublic());
        // The -1 signature is still on disk, so changing the file's bytes must make verification
        // fail; the content is signed too.
        Files.write(f.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 5, "lib/lib.jar").verify(keys.getPublic()));
    }

    @Test
    public void removedFileVerifiesOnlyTheSignedRevisionAndPath() throws Exception {
        final RemovedFile created = new RemovedFile(true, 9, "old/x.txt");
        // The bytes from create are decoded as UTF-8 text and parsed again, so the text form must
        // keep the revision, the path and the signature.
        final RemovedFile read = new RemovedFile(new String(created.create(keys.getPrivate()), StandardCharsets.UTF_8));
        read.verify(9, "old/x.txt", keys.getPublic());
        assertThrows(SignatureViolationException.class, () -> read.verify(8, "old/x.txt", keys.getPublic()));
        assertThrows(SignatureViolationException.class, () -> read.verify(9, "old/y.txt", keys.getPublic()));
    }
}
