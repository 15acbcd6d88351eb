/*
 * Minimal logging contract: informational text, warning text, and throwables to record.
 */
package org.jalvirix.utils.logging2;

public interface LogInterface {

    void info(String msg);

    void warning(String msg);

    void log(Throwable e);
}
