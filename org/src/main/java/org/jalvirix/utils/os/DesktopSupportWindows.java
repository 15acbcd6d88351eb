/*
 * Finds the 32-bit Program Files folder from the environment, trying the two variable names in
 * order.
 */
package org.jalvirix.utils.os;

import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;

public class DesktopSupportWindows {

    /**
     * The environment variable ProgramFiles(x86), else ProgramFiles, else null.
     */
    public static String get32BitProgramFiles(final LogInterface logger) {
        try {
            for (final String name : new String[] { "ProgramFiles(x86)", "ProgramFiles" }) {
                final String value = System.getenv(name);
                // Skips variables that are unset as well as ones set to an empty value.
                if (StringUtils.isNotEmpty(value)) {
                    return value;
                }
            }
        } catch (final SecurityException e) {
            // If reading the environment is denied, the exception is logged only when a logger is
            // given, and null is returned.
            if (logger != null) {
                logger.log(e);
            }
        }
        return null;
    }
}
