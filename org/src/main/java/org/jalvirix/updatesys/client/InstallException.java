package org.jalvirix.updatesys.client;

public class InstallException extends Exception {
    public InstallException(final String message) {
        super(message);
    }

    public InstallException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns e itself if it is an InstallException, else a wrapper around it.
     */
    public static InstallException create(final Exception e) {
        if (e instanceof InstallException) {
            return (InstallException) e;
        }
        return new InstallException(e.getMessage(), e);
    }
}
