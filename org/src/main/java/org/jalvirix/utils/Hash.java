/*
 * Computes MD5 of strings and SHA-256 of files and returns them as hex text through HexFormatter.
 * Both go through digest(), which makes a new MessageDigest on each call, so calls share no digest
 * state and need no locking.
 */
package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * Lowercase hex digests.
 */
public class Hash {

    /**
     * MD5 of the UTF-8 bytes of s.
     */
    public static String getMD5(final String s) {
        // Hashing the UTF-8 bytes gives the same result whatever the platform's default charset
        // is.
        return HexFormatter.byteArrayToHex(digest("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SHA-256 of the file's content, or null if it cannot be read.
     */
    public static String getSHA256(final File file) {
        final MessageDigest md = digest("SHA-256");
        try {
            update(md, file);
        } catch (final IOException e) {
            // Any read failure, including a missing file, gives null instead of an exception, so
            // callers must check for null.
            return null;
        }
        return HexFormatter.byteArrayToHex(md.digest());
    }

    /**
     * Feeds the file's content into md.
     */
    public static void update(final MessageDigest md, final File file) throws IOException {
        final InputStream is = new FileInputStream(file);
        try {
            // Feeds only the bytes actually read into md, so a short last chunk is hashed
            // correctly; the loop ends when read returns -1.
            final byte[] buffer = new byte[32767];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                md.update(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read throws.
            is.close();
        }
    }

    private static MessageDigest digest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must support MD5 and SHA-256, so this is not expected; the
            // checked exception is wrapped in an unchecked WTFException.
            throw new WTFException(e);
        }
    }
}
