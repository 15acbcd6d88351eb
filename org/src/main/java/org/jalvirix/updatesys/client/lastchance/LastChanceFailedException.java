/*
 * Checked exception a last-chance fix throws when it fails, built from a message or from a cause.
 */
package org.jalvirix.updatesys.client.lastchance;

public class LastChanceFailedException extends Exception {
    public LastChanceFailedException(final String message) {
        super(message);
    }

    public LastChanceFailedException(final Throwable cause) {
        super(cause);
    }
}
