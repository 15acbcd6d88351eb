/*
 * IOException subtype built from a message, a cause or both; it adds no state of its own.
 */
package org.jalvirix.utils;

import java.io.IOException;

public class ExtIOException extends IOException {

    public ExtIOException(final String message) {
        super(message);
    }

    public ExtIOException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ExtIOException(final Throwable cause) {
        super(cause);
    }
}
