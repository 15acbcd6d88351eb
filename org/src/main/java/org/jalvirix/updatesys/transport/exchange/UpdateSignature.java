/*
 * Creates and checks signatures for one update entry, which is either a file or a directory at a
 * relative path and revision. create writes CRLF-separated lines: a type marker F or D, the
 * revision, and the Base64 signature; file signatures outside V1 mode add a fourth line, V2.
 * verify reads the stored text from the sibling "<absolute path>.updateSignature" file and splits
 * it into lines. It then rebuilds the same signed text and checks it with the public key. The
 * SHA-256 of the file content is computed at most once per instance and then reused.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

public class UpdateSignature {
    /**
     * A fixed UTF-8 charset makes create and verify turn the same signed text into the same bytes.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File           file;
    private final int            revision;
    private final String         path;

    /**
     * This flag only changes how create signs files; verify picks the format from the stored V2
     * marker instead.
     */
    private boolean              compatibilityModeV1 = false;
    /**
     * The digest is either passed to the constructor or filled by the first call to getSHA256.
     */
    private byte[]               fileSHA256          = null;

    public UpdateSignature(final File f, final int revision, String rel) {
        this(f, revision, rel, null);
    }

    public UpdateSignature(final File f, final int revision, String rel, final byte[] fileSHA256) {
        this.file = f;
        this.revision = revision;

        // rel must not be null. One trailing slash is stripped, so "lib/" and "lib" sign the same
        // text; "lib//" becomes "lib/".
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
        this.fileSHA256 = fileSHA256;
    }

    public byte[] create(final PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException, IOException, NoSuchAlgorithmException, InterruptedException {

        // The output repeats the type and revision lines that also open the signed text, so verify
        // can read them back.
        final StringBuilder sb = new StringBuilder();
        if (this.isFile()) {
            sb.append("F\r\n");
        } else {
            sb.append("D\r\n");
        }
        sb.append(this.revision);
        sb.append("\r\n");
        String toSign;
        if (this.isFile()) {
            if (isCompatibilityModeV1()) {
                toSign = "F\r\n" + this.revision + "\r\n" + this.path;
                // In V1 the file content itself goes to AWSign, with the type, revision and path
                // text passed along; no hash line is added.
                final byte[] oldSignature = AWSign.createSign(this.file, privateKey, true, toSign.getBytes(UpdateSignature.UTF8));
                sb.append(Base64.encodeToString(oldSignature, false));
            } else {
                // In V2 only text is signed, and the file content enters through the hex SHA-256
                // added as a fourth line.
                toSign = "F\r\n" + this.revision + "\r\n" + this.path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                final byte[] v2Signature = AWSign.createSign(toSign.getBytes(UpdateSignature.UTF8), privateKey, true);
                sb.append(Base64.encodeToString(v2Signature, false));
                sb.append("\r\n");
                // This is the marker that verify looks for on the fourth line to pick the V2
                // check.
                sb.append("V2");
            }
        } else {
            // A directory signature covers only its type, revision and path, never any content.
            toSign = "D\r\n" + this.revision + "\r\n" + this.path;
            final byte[] pathSignature = AWSign.createSign(toSign.getBytes(UpdateSignature.UTF8), privateKey, true);
            sb.append(Base64.encodeToString(pathSignature, false));

        }

        // For example, a directory at revision 12 yields "D\r\n12\r\n" followed by the Base64
        // signature.
        return sb.toString().getBytes(UpdateSignature.UTF8);
    }

    public InputStream getInputstream() throws IOException {
        return new FileInputStream(this.file);
    }

    /**
     * A digest that is cached or was passed in is returned without checking the file. A directory
     * without a given digest throws WTFException.
     */
    public byte[] getSHA256() throws IOException, InterruptedException {
        if (fileSHA256 != null) {
            return fileSHA256;
        }

        if (!isFile()) {
            throw new WTFException("SHA256 of directory!?");
        }
        InputStream is = this.getInputstream();
        try {

            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final DigestInputStream dis = new DigestInputStream(is, md);

            // The buffer's contents are thrown away; reading only feeds the digest. Interrupts are
            // checked between chunks.
            final byte[] buffer = new byte[32767];
            while (dis.read(buffer) != -1) {
                if (Thread.interrupted()) {
                    dis.close();
                    throw new InterruptedException();
                }
            }
            fileSHA256 = dis.getMessageDigest().digest();
            return fileSHA256;
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Throwable ignore) {
                }
            }
        }

    }

    public boolean isCompatibilityModeV1() {
        return compatibilityModeV1;
    }

    public boolean isFile() {
        return this.file.isFile();
    }

    public String readSignatureString() throws IOException {
        // The stored text is trimmed, so trailing line breaks add no empty lines.
        return IO.readFileToTrimmedString(new File(this.file.getAbsolutePath() + ".updateSignature"));
    }

    public void setCompatibilityModeV1(boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    public void verify(final PublicKey key) throws SignatureViolationException, InterruptedException {
        InputStream is = null;
        try {
            final String[] lines = Regex.getLines(this.readSignatureString());
            // Any first line other than "F" is treated as a directory.
            final boolean isFile = lines[0].equals("F");
            final int signatureRevision = Integer.parseInt(lines[1]);
            final byte[] signature = Base64.decode(lines[2]);
            String toSign;

            // The marker is compared with what is on disk now, so a file signature fails if that
            // path has become a directory.
            if (this.isFile() != isFile) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (this.file == null ? this.path : this.file) + "(File/Folder mismatch)");
            }
            // A signature revision of -1 skips this check. The signed texts are then rebuilt with
            // -1 as it was read.
            if (signatureRevision != -1 && signatureRevision != this.revision) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (this.file == null ? this.path : this.file) + " (Revision Mismatch " + this.revision + "!=" + signatureRevision + ")");

            }
            if (this.isFile()) {

                // The format comes from the stored text, not from compatibilityModeV1.
                if (lines.length >= 4 && "V2".equals(lines[3])) {
                    toSign = "F\r\n" + signatureRevision + "\r\n" + this.path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                    AWSign.verify(toSign.getBytes(UpdateSignature.UTF8), key, signature, true);
                } else {
                    toSign = "F\r\n" + signatureRevision + "\r\n" + this.path;
                    // The stream is kept in is so the finally block can close it.
                    AWSign.verify(is = this.getInputstream(), key, signature, true, toSign.getBytes(UpdateSignature.UTF8));

                }
            } else {
                toSign = "D\r\n" + signatureRevision + "\r\n" + this.path;
                AWSign.verify(toSign.getBytes(UpdateSignature.UTF8), key, signature, true);
            }

        } catch (final IOException e) {
            // A missing signature file or an unreadable file surfaces as a
            // SignatureViolationException.
            throw new SignatureViolationException(e);
        } finally {
            try {
                is.close();
            } catch (final Throwable e) {
            }
        }

    }
}
