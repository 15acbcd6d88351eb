/*
 * Turns a byte count into a short human-readable size using binary units from B up to EiB.
 */
package org.jalvirix.utils.formatter;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

    /**
     * Binary units with two decimals, e.g. 1536 gives "1.50 KiB"; below 1024 plain bytes.
     */
    public static String formatBytes(final long bytes) {
        // Negative counts also land here and print as plain bytes, e.g. -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // Divides by 1024 while the value stays at least 1024, stopping at EiB; e.g. 1048576 goes
        // B, KiB, MiB and prints "1.00 MiB", and Long.MAX_VALUE prints about "8.00 EiB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ENGLISH keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ENGLISH, "%.2f %s", value, UNITS[unit]);
    }
}
