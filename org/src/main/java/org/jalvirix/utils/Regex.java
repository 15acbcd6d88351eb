package org.jalvirix.utils;

public class Regex {

    /**
     * Splits at CRLF, CR or LF. Trailing empty lines are dropped; null gives an empty array.
     */
    public static String[] getLines(final String s) {
        if (s == null) {
            return new String[0];
        }
        return s.split("\r\n|\r|\n");
    }
}
