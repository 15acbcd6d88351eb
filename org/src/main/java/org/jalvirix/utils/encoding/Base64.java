package org.jalvirix.utils.encoding;

public class Base64 {

    public static byte[] decode(final String s) {
        return java.util.Base64.getDecoder().decode(s);
    }

    /**
     * With lineSeparators the output is split into MIME lines of 76 chars.
     */
    public static String encodeToString(final byte[] data, final boolean lineSeparators) {
        return (lineSeparators ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }
}
