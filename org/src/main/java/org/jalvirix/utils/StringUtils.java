package org.jalvirix.utils;

import java.util.Locale;

/**
 * Every method accepts null.
 */
public class StringUtils {

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(final String s, final String search) {
        if (s == null || search == null) {
            return false;
        }
        return s.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    /**
     * Appends filler to s until it is at least length chars long. A longer s is returned as is.
     */
    public static String fillPost(final String s, final String filler, final int length) {
        final StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < length && filler.length() > 0) {
            sb.append(filler);
        }
        return sb.toString();
    }
}
