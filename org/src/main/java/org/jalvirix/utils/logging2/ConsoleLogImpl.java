package org.jalvirix.utils.logging2;

/**
 * Info goes to System.out, warnings and exceptions to System.err.
 */
public class ConsoleLogImpl implements LogInterface {

    @Override
    public void info(final String msg) {
        System.out.println(msg);
    }

    @Override
    public void warning(final String msg) {
        System.err.println(msg);
    }

    @Override
    public void log(final Throwable e) {
        e.printStackTrace();
    }
}
