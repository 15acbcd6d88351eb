package org.jalvirix.updatesys.client;

import org.jalvirix.utils.logging2.LogInterface;

/**
 * For errors that must not stop the current action: they are logged and then dropped.
 */
public class LogAndIgnoreException {

    /**
     * Without a logger the stack trace goes to System.err.
     */
    public static void logTo(final Throwable e, final LogInterface logger) {
        if (logger != null) {
            logger.log(e);
        } else {
            e.printStackTrace();
        }
    }
}
