/*
 * Checked exception wrapping either a cause or a message for a failed action.
 */
package org.jalvirix.updatesys.client;

public class FailedActionException extends Exception {
    public FailedActionException(final Throwable e) {
        super(e);
    }

    public FailedActionException(final String string) {
        super(string);
    }
}
