/*
 * Checked exception for a failed signature operation, carrying either a plain message or the
 * wrapped underlying cause.
 */
package org.jalvirix.utils.crypto;

public class SignatureViolationException extends Exception {

    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final Throwable cause) {
        super(cause);
    }
}
