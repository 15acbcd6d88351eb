/*
 * Hands out one console logger, created when the class loads, so each call returns the same shared
 * instance.
 */
package org.jalvirix.utils.logging2.extmanager;

import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

public class LoggerFactory {
    private static final LogInterface DEFAULT = new ConsoleLogImpl();

    public static LogInterface getDefaultLogger() {
        return DEFAULT;
    }
}
