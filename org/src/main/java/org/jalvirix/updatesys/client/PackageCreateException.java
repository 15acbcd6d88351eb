package org.jalvirix.updatesys.client;

/**
 * The server could not build the update package.
 */
public class PackageCreateException extends Exception {
    public PackageCreateException(final String message) {
        super(message);
    }

    public PackageCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
