/*
 * Signs and checks a record that a file or directory was removed at a given revision. create signs
 * the text flag, revision and path with a private key and returns the flag, revision and Base64
 * signature as CRLF-separated UTF-8. The String and File constructors read that form back, and
 * verify checks the signature against a revision and path the caller supplies.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

/**
 * @description Elements of this type are used to verify filesystem changes.
 *              They are signed with a private key and verified with the
 *              matching public key
 *
 */
public class RemovedFile {
    private static final Charset UTF8   = Charset.forName("UTF-8");
    private final boolean        file;
    private final int            revision;
    private String               path;
    private byte[]               signature;

    /**
     * One trailing slash is stripped, so "a/b/" and "a/b" sign the same. Only one is removed:
     * "a//" becomes "a/".
     */
    public RemovedFile(boolean isFile, final int revision, String rel) {
        this.file = isFile;
        this.revision = revision;
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
    }

    public RemovedFile(final File f) throws IOException {
        this(IO.readFileToTrimmedString(f));

    }

    /**
     * Expects three lines: "F" or another flag, the revision, and the Base64 signature. The path
     * is not part of this text and stays unset.
     */
    public RemovedFile(final String signatureString) {
        try {
            String[] lines = Regex.getLines(signatureString);
            this.file = lines[0].equals("F");
            this.revision = Integer.parseInt(lines[1]);
            this.signature = Base64.decode(lines[2]);
        } catch (final RuntimeException e) {
            throw e;
        }
    }

    public byte[] create(final PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException {
        // "F" when the file flag is true and "D" otherwise, joined to the revision and path by
        // CRLF. verify must rebuild exactly this text, or the check fails.
        String toSign = (this.file ? "F" : "D") + "\r\n" + this.revision + "\r\n" + this.path;
        this.signature = AWSign.createSign(toSign.getBytes(RemovedFile.UTF8), privateKey, true);
        final StringBuilder sb = new StringBuilder();
        sb.append(this.isFile() ? "F" : "D");
        sb.append("\r\n");
        sb.append(this.revision);
        sb.append("\r\n");
        // The path is signed but not written out, so whoever verifies must already know it.
        sb.append(Base64.encodeToString(this.signature, false));
        return sb.toString().getBytes(RemovedFile.UTF8);
    }

    public boolean isFile() {
        return this.file;
    }

    /**
     * Uses the revision and path passed in, not the stored revision, together with the stored flag
     * and signature. A record parsed by the String constructor can therefore be checked against
     * any path the caller expects.
     */
    public void verify(final int setRevision, final String setPath, final PublicKey publicKey) throws UnsupportedEncodingException, SignatureViolationException {
        String toSign = (this.isFile() ? "F" : "D") + "\r\n" + setRevision + "\r\n" + setPath;
        AWSign.verify(toSign.getBytes(RemovedFile.UTF8), publicKey, this.signature, true);
    }

}
