package org.jalvirix.utils.formatter;

import java.util.HexFormat;

public class HexFormatter {

    /**
     * Lowercase hex, two chars per byte.
     */
    public static String byteArrayToHex(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
