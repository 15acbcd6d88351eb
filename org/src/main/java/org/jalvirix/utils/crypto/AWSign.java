/*
 * Produces and checks RSA signatures over a byte array, or over a stream's content followed by
 * optional extra bytes. Each public method takes a fresh Signature from getSignature, initialises
 * it for signing or verifying, and feeds it data either directly or through update. It then signs,
 * or hands the result to check. A GeneralSecurityException from the provider, such as an unknown
 * algorithm, an unsuitable key or a malformed signature, is rewrapped as
 * SignatureViolationException, so callers deal with one checked type for crypto failures.
 */
package org.jalvirix.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * RSA signatures: SHA256withRSA when sha256 is true, SHA1withRSA when false. The stream forms sign
 * the content followed by the extra bytes.
 */
public class AWSign {

    /**
     * A new instance per call keeps the state of one sign or verify from leaking into another; an
     * unavailable algorithm surfaces as SignatureViolationException.
     */
    private static Signature getSignature(final boolean sha256) throws SignatureViolationException {
        try {
            return Signature.getInstance(sha256 ? "SHA256withRSA" : "SHA1withRSA");
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static byte[] createSign(final byte[] data, final PrivateKey key, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = getSignature(sha256);
            sig.initSign(key);
            sig.update(data);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static byte[] createSign(final File f, final PrivateKey key, final boolean sha256, final byte[] extra) throws SignatureViolationException, IOException, InterruptedException {
        // Opened before the try, so a missing file fails as a plain IOException with nothing to
        // close; once open, finally closes it on every path.
        final InputStream is = new FileInputStream(f);
        try {
            final Signature sig = getSignature(sha256);
            sig.initSign(key);
            // The file bytes are signed first and extra after them, so a verifier must append the
            // same extra bytes in the same place or the check fails.
            update(sig, is, extra);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        } finally {
            is.close();
        }
    }

    public static void verify(final byte[] data, final PublicKey key, final byte[] signature, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = getSignature(sha256);
            sig.initVerify(key);
            sig.update(data);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * The stream is read to its end but not closed.
     */
    public static void verify(final InputStream is, final PublicKey key, final byte[] signature, final boolean sha256, final byte[] extra) throws SignatureViolationException, IOException, InterruptedException {
        try {
            final Signature sig = getSignature(sha256);
            sig.initVerify(key);
            update(sig, is, extra);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Reads in 32767-byte chunks until read returns -1; a null extra means only the stream content
     * is fed.
     */
    private static void update(final Signature sig, final InputStream is, final byte[] extra) throws IOException, InterruptedException, GeneralSecurityException {
        final byte[] buffer = new byte[32767];
        int read;
        while ((read = is.read(buffer)) >= 0) {
            // Checked after each read, so cancellation takes effect between chunks;
            // Thread.interrupted clears the flag and the thrown exception carries the signal
            // instead.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            sig.update(buffer, 0, read);
        }
        if (extra != null) {
            sig.update(extra);
        }
    }

    private static void check(final Signature sig, final byte[] signature) throws GeneralSecurityException, SignatureViolationException {
        // A plain mismatch returns false rather than throwing, so it is turned into an exception
        // here; verify paths therefore either return normally or throw.
        if (!sig.verify(signature)) {
            throw new SignatureViolationException("Signature mismatch");
        }
    }
}
