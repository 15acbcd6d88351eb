package org.jalvirix.utils.formatter;

public class TimeFormatter {

    /**
     * E.g. 3723000 gives "1h 02m 03s", 63000 gives "1m 03s" and 3000 gives "3s". No flags are
     * defined; pass 0.
     */
    public static String formatMilliSeconds(final long ms, final int flags) {
        final long seconds = Math.max(0, ms) / 1000;
        final long h = seconds / 3600;
        final long m = seconds / 60 % 60;
        final long s = seconds % 60;
        if (h > 0) {
            return String.format("%dh %02dm %02ds", h, m, s);
        } else if (m > 0) {
            return String.format("%dm %02ds", m, s);
        }
        return s + "s";
    }
}
